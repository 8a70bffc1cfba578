package com.fenranex.aconyx.mc.controller;

/**
 * Listener registered with MCController by a screen that shows the presence status of contacts;
 * called back on each auto-refresh tick (every contact refresh interval) to refresh that status.
 */
public abstract class AutoRefreshListener {

    public abstract void refreshContactStatus();
}
