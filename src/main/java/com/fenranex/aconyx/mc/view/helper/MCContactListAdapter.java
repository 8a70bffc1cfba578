package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;

import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.telemedicine.VideoVisitSession;

import java.util.ArrayList;

/**
 * The contact list adapter of the physician list: the rows of MCContactListTabAdapter for a video
 * visit session, outside any dialog.
 */
public class MCContactListAdapter extends MCContactListTabAdapter {

    public MCContactListAdapter(Activity activity, ArrayList<Address> data, int contactType,
            VideoVisitSession vvSession) {
        super(activity, data, contactType, vvSession, null);
    }
}
