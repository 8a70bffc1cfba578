package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;

import com.fenranex.aconyx.mc.R;

import java.util.ArrayList;

import android.widget.ArrayAdapter;

/**
 * Names of the recipients of a broadcast, one per row of the given row layout, whose
 * department_name text view shows the name.
 */
public class MCBroadcastDetailAdapter extends ArrayAdapter<String> {

    public MCBroadcastDetailAdapter(Activity activity, int rowLayout, ArrayList<String> names) {
        super(activity, rowLayout, R.id.department_name, names != null ? names : new ArrayList<String>());
    }
}
