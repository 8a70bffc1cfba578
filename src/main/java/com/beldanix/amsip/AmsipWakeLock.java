/*
 * Keeps the CPU awake around SIP transactions by mapping state codes passed to callback_sip_state
 * onto two partial wake locks, one for incoming and one for outgoing traffic.
 * configureAmsipWakeLock must run first, because its stored Context supplies the PowerManager. The
 * locks are only created on the first state callback, so acquireOutgoingWakeLock does nothing
 * before then. All state is static and shared by every caller.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.os.PowerManager;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

public class AmsipWakeLock {

    private final static String mTag = "AmsipWakeLock";
    private static Context mContext;
    private static PowerManager mPowerManager;
    private static PowerManager.WakeLock mIncomingWakeLock;
    private static PowerManager.WakeLock mOutgoingWakeLock;

    /**
     * Codes 0 and 1 drive the incoming lock and codes 2 and 3 the outgoing one; any other value
     * only creates the locks.
     */
    private static final int STATE_NO_ACTIVE_INCOMING_TRANSATION = 0;
    private static final int STATE_ACTIVE_INCOMING_TRANSATION_PENDING = 1;

    private static final int STATE_NO_ACTIVE_OUTGOING_TRANSATION = 2;
    private static final int STATE_ACTIVE_OUTGOING_TRANSATION_PENDING = 3;

    private static final String AMSIP_WAKELOCK_INCOMING_TRANSACTION = "com.beldanix.PENDING_INCOMING_TRANSACTION";
    private static final String AMSIP_WAKELOCK_OUTGOING_TRANSACTION = "com.beldanix.PENDING_OUTGOING_TRANSACTION";

    public AmsipWakeLock() {
    }

    /**
     * Only stores the context for later lookup of the power service; always returns 0.
     */
    public static int configureAmsipWakeLock(Context context) {
        mContext = context;

        return 0;
    }

    /**
     * Holds the outgoing lock for 1000 ms, after which the timeout frees it; returns 0 whether or
     * not the lock exists yet.
     */
    public static int acquireOutgoingWakeLock(int callback_id) {
        if (mOutgoingWakeLock != null) {
            mOutgoingWakeLock.acquire(1000);
        }
        return 0;
    }

    public static int callback_sip_state(int state) {

        try {
            if (mPowerManager == null) {
                // Needs configureAmsipWakeLock to have stored a context; only SecurityException is
                // caught below.
                mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            }

            if (mPowerManager != null) {
                if (mIncomingWakeLock == null) {
                    mIncomingWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AMSIP_WAKELOCK_INCOMING_TRANSACTION);
                    if (mIncomingWakeLock != null) {
                        // With reference counting off, repeated acquires do not stack, and one
                        // release frees the lock.
                        mIncomingWakeLock.setReferenceCounted(false);
                    }
                }
            }

            if (mPowerManager != null) {
                if (mOutgoingWakeLock == null) {
                    mOutgoingWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AMSIP_WAKELOCK_OUTGOING_TRANSACTION);
                    if (mOutgoingWakeLock != null) {
                        mOutgoingWakeLock.setReferenceCounted(false);
                    }
                }
            }


            switch (state) {
                case STATE_NO_ACTIVE_INCOMING_TRANSATION: {
                    LogAdapter.info(mTag, "mIncomingWakeLock -> STATE_NO_ACTIVE_INCOMING_TRANSATION");
                    if (mIncomingWakeLock != null) {
                        mIncomingWakeLock.release();
                    }
                }
                break;

                case STATE_ACTIVE_INCOMING_TRANSATION_PENDING: {
                    LogAdapter.info(mTag, "mIncomingWakeLock -> STATE_ACTIVE_INCOMING_TRANSATION_PENDING");
                    if (mIncomingWakeLock != null) {
                        // No timeout, so the CPU stays awake until state 0 arrives.
                        mIncomingWakeLock.acquire();
                    }
                }
                break;

                case STATE_NO_ACTIVE_OUTGOING_TRANSATION: {
                    LogAdapter.info(mTag, "mOutgoingWakeLock -> STATE_NO_ACTIVE_OUTGOING_TRANSATION");
                    if (mOutgoingWakeLock != null) {
                        // Even when nothing is outgoing, the lock is held for one more second and
                        // then left to expire rather than released.
                        mOutgoingWakeLock.acquire(1000);
                    }
                }
                break;

                case STATE_ACTIVE_OUTGOING_TRANSATION_PENDING: {
                    LogAdapter.info(mTag, "mOutgoingWakeLock -> STATE_ACTIVE_OUTGOING_TRANSATION_PENDING");
                    if (mOutgoingWakeLock != null) {
                        // A pending outgoing transaction keeps the CPU awake for up to 32000 ms.
                        mOutgoingWakeLock.acquire(32000);
                    }
                }
                break;
            }
        } catch (SecurityException es) {
            // Without the wake-lock permission the error is logged and the method still returns 0.
            LogAdapter.error(mTag, "SecurityException occured // wake_lock support is not granted...", es);
        }

        return 0;
    }

}
