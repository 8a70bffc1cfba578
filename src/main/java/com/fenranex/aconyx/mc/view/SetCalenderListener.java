package com.fenranex.aconyx.mc.view;

/**
 * Takes the day (any time of it, in milliseconds) the on-call schedule list is to show next.
 */
public interface SetCalenderListener {

    void setCalenderListener(long timeInMillis);
}
