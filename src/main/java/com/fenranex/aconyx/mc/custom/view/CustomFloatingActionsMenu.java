/*
 * Subclass of the library's FloatingActionsMenu that adds no behaviour of its own; each of its
 * three constructors passes the context, layout attributes and default style straight to the
 * superclass.
 */
package com.fenranex.aconyx.mc.custom.view;

import android.content.Context;
import android.util.AttributeSet;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

/**
 * The floating action menu of the home and patient screens.
 */
public class CustomFloatingActionsMenu extends FloatingActionsMenu {

    public CustomFloatingActionsMenu(Context context) {
        super(context);
    }

    public CustomFloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
