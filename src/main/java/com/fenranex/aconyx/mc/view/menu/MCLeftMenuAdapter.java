package com.fenranex.aconyx.mc.view.menu;

import android.content.Context;

import java.util.ArrayList;

/**
 * The left menu list of the tablet containers: the same entries and highlight as the home menu.
 */
public class MCLeftMenuAdapter extends MCHomeMenuAdapter {

    public MCLeftMenuAdapter(Context context, ArrayList<Object> items) {
        super(context, items);
    }
}
