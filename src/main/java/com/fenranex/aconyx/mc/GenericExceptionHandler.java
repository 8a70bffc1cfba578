package com.fenranex.aconyx.mc;

import android.content.Context;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

/**
 * Generic exception handler class to handle unhandled exceptions
 */
public class GenericExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Context mContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public GenericExceptionHandler(Context context) {
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}


	/**
	 * This handler logs the throwable, then passes it to the previous default handler, or ends the process if there is none.
	 */
	@Override
	public void uncaughtException(final Thread t, final Throwable e) {

		LogAdapter.trace("Uncaught error: ", e);
		e.printStackTrace();
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(t, e);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

}
