package com.fenranex.aconyx.mcf.screenshare;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.Formatter;
import java.util.Locale;

/**
 * An elapsed-time counter with no view. While running, it splits the time since base into hours,
 * minutes and seconds every second and hands them to a listener. It never formats text itself.
 */
public class Chronometer {
    /**
     * A callback that notifies when the chronometer has incremented on its own.
     */
    public interface OnChronometerTickListener {
    	
        void onChronometerTick(long hours, long minutes, long seconds);
    }

    /**
     * Format string of hh:mm:ss
     */
    private static final String sElapsedFormatHMMSS = "%1$d:%2$02d:%3$02d";
    
    /**
     * Format string of mm:ss
     */
    private static final String sElapsedFormatMMSS = "%1$02d:%2$02d";

    /**
     * Puts a line break before the colon; e.g. 1 and 5 give "1\n:05".
     */
    private static final String sElapsedFormatMSS = "%1$d\n:%2$02d";


    private static final int TICK_WHAT = 2;
    
    private Object[] mFormatterArgs = new Object[1];
    private StringBuilder mRecycle = new StringBuilder(8);
    
    private Locale mFormatterLocale;
	private Formatter mFormatter;
	private StringBuilder mFormatBuilder;
	
    private long mBase;
    private String mFormat;
    private boolean mStarted;
    private boolean mRunning;
    private OnChronometerTickListener mOnChronometerTickListener;
    
    
    /**
     * Each tick reposts itself one second later, so the loop lasts until mRunning is false or
     * TICK_WHAT is removed. The no-arg Handler binds to the creating thread's Looper.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message m) {
            if (mRunning) {
                updateText(SystemClock.elapsedRealtime());
                Message m1 = Message.obtain(mHandler, TICK_WHAT);
                mHandler.sendMessageDelayed(m1, 1000);
            }
        }
    };
    private long hours;
    private long minutes;
    private long seconds;
    
    private Chronometer(){
        setFormat(null);
        init();
    }
    
    /**
     * Must be called on a thread with a Looper, because the Handler field is built with the
     * instance.
     */
    public static Chronometer createInstance() {
        Chronometer chronometer = new Chronometer();
        return chronometer;
    }

    private void init() {
        mBase = SystemClock.elapsedRealtime();
        updateText(mBase);
    }

    /**
     * Fires at once with the last computed values, so a new listener doesn't wait up to a second.
     */
    public void setOnChronometerTickListener(OnChronometerTickListener listener) {
        mOnChronometerTickListener = listener;
        if (mOnChronometerTickListener != null) {
            mOnChronometerTickListener.onChronometerTick(hours, minutes, seconds);
        }
    }

    public void setFormat(String format) {
        mFormat = format;
        if (format != null && mFormatBuilder == null) 
        {
			mFormatBuilder = new StringBuilder(format.length() * 2);
		}
    }

    public String getFormat() {
        return mFormat;
    }

    /**
     * The base is in SystemClock.elapsedRealtime milliseconds.
     */
    public void setBase(long base) {
        mBase = base;
        updateText(SystemClock.elapsedRealtime());
    }
    
    public long getBase() {
        return mBase;
    }

    public void start() {
        mStarted = true;
        updateRunning();
    }

    /**
     * Also drops the listener, so after a later start() no one is notified until a listener is set
     * again.
     */
    public void stop() {
        mStarted = false;
        updateRunning();
        mOnChronometerTickListener = null;
    }

    /**
     * Resets base to current time. Stops chronometer.
     */
    public void reset() {
        // setBase runs while the listener is still attached, so it receives a 0:0:0 tick before
        // stop() drops it.
        setBase(SystemClock.elapsedRealtime());
        stop();
    }

    public void setStarted(boolean f) {
        mStarted = f;
        updateRunning();
    }

    // report the seconds elapsed since base
    private synchronized void updateText(long now) {
    	
        // Integer division truncates to whole seconds. A time before base gives a negative count,
        // which skips both splits and is passed on as negative seconds.
        long seconds = (now - mBase) / 1000;
        dispatchChronometerTick(seconds);
    }
    
    private void dispatchChronometerTick(long elapsedSeconds) {
        hours = 0;
        minutes = 0;
        seconds = 0;

        // Example: 3725 s gives 1 h, 2 min, 5 s.
        if (elapsedSeconds >= 3600) {
            hours = elapsedSeconds / 3600;
            elapsedSeconds -= hours * 3600;
        }

        if (elapsedSeconds >= 60) {
            minutes = elapsedSeconds / 60;
            elapsedSeconds -= minutes * 60;
        }
        seconds = elapsedSeconds;

    	if(mOnChronometerTickListener != null)
    		mOnChronometerTickListener.onChronometerTick(hours, minutes, seconds);
    }

    /**
     * Formats the given hours, minutes and seconds into a suitable String for
     * display.
     * <p>
     * If the {@code hours} field is greater than 0, the format is
     * H:MM:SS otherwise the format is MM:SS.
     * </p>
     *
     * @param builder a {@link StringBuilder} for formatting the String. If
     *            {@code null} a new one will be created.
     * @param hours the hours field formatted into the string if greater than 0.
     * @param minutes the minutes field formatted into the string.
     * @param seconds the seconds field formatted into the string.
     * @return a formatted string.
     */
    public static String formatElapsedTime(StringBuilder builder, long hours, long minutes, long seconds) {
        if (builder == null) {
            builder = new StringBuilder(8);
        } else {
            // A passed builder is cleared and reused, so its earlier contents are lost.
            builder.setLength(0);
        }
        
        String text;
        Formatter formatter = new java.util.Formatter(builder, Locale.getDefault()); 
        if (hours > 0) {
            text = formatter.format(sElapsedFormatHMMSS, hours, minutes, seconds).toString();
        } else {
            text = formatter.format(sElapsedFormatMMSS, minutes, seconds).toString();
        }
        return text;
    }
    
    /**
     * Formats the given two fields into a String for display, with the
     * second field on a new line after a colon and padded to two digits.
     *
     * @param builder a {@link StringBuilder} for formatting the String. If
     *            {@code null} a new one will be created.
     * @param hours the first field formatted into the string.
     * @param minutes the second field formatted into the string.
     * @return a formatted string.
     */
    public static String formatElapsedTime(StringBuilder builder, long hours, long minutes) {
        if (builder == null) {
            builder = new StringBuilder(8);
        } else {
            builder.setLength(0);
        }
        
        String text;
        Formatter formatter = new java.util.Formatter(builder, Locale.getDefault()); 
        text = formatter.format(sElapsedFormatMSS, hours, minutes).toString();
        return text;
    }

    private void updateRunning() {
        
    	// Acts only on a change of state, so repeated start() calls don't queue extra tick
    	// messages.
    	if(mStarted != mRunning)
        {
            if(mStarted)
            {
                // The first update happens at once, then one per second.
                updateText(SystemClock.elapsedRealtime());
                Message message = Message.obtain(mHandler, TICK_WHAT);
                mHandler.sendMessageDelayed(message, 1000);
            } else
            {
                mHandler.removeMessages(TICK_WHAT);
            }
            mRunning = mStarted;
        }
    }

    public boolean isRunning() {
        return mRunning;
    }
}
