package com.fenranex.aconyx.mc;

import android.content.Context;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

/**
 * Generic exception handler class to handle unhandled exceptions
 */
public class GenericExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Context mContext;

	public GenericExceptionHandler(Context context) {
		mContext = context;
	}


	/**
	 * This handler only logs the throwable. Nothing is rethrown or passed to another handler.
	 */
	@Override
	public void uncaughtException(final Thread t, final Throwable e) {

		LogAdapter.trace("Uncaught error: ", e);
		e.printStackTrace();
	}

}
