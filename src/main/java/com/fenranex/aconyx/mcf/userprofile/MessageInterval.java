package com.fenranex.aconyx.mcf.userprofile;

/**
 * One choice of the message alert interval: its id (the value saved in the sound profile), the
 * interval label and a line describing it.
 */
public class MessageInterval {

    private final int mId;
    private final String mInterval;
    private final String mIntervalDescription;

    public MessageInterval(int id, String interval, String intervalDescription) {
        mId = id;
        mInterval = interval;
        mIntervalDescription = intervalDescription;
    }

    public int getId() {
        return mId;
    }

    public String getInterval() {
        return mInterval;
    }

    public String getIntervalDescription() {
        return mIntervalDescription;
    }
}
