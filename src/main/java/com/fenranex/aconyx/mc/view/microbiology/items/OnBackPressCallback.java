/*
 * Callback with one method that answers a back press with a boolean.
 */
package com.fenranex.aconyx.mc.view.microbiology.items;

public interface OnBackPressCallback {
    boolean onBackPress();
}
