package com.fenranex.aconyx.mc.view.fragments;

/**
 * Lets a dialog hand its result back to the screen that opened it, e.g. the date picked in the
 * sign-up form's date of birth dialog, already formatted for display.
 */
public interface DialogInteractionListener {
    void onDialogInteraction(String value);
}
