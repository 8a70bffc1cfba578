package com.fenranex.aconyx.mc.controller;

/**
 * Listener registered with MCController by a screen that shows the presence status of contacts;
 * called back when the status of the contacts has been refreshed.
 */
public abstract class AutoRefreshListener {

    public abstract void refreshContactStatus();
}
