/*
 * Shows and hides a floating chat head during a native call by starting ChatHeadService and
 * binding to it. showChatHead starts the service with an extra marking the meeting as the user's
 * own, then binds; when the connection arrives the service is minimized. removeChatHead stops the
 * service and unbinds only if the earlier bind was accepted.
 */
package com.fenranex.aconyx.mc.controller;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenranex.aconyx.mc.service.ChatHeadService;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

public class MMCNativeCallBinder implements MMCNativeCallListener{
	private static final String TAG = "MMCNativeCallReciver";
	public static final String IS_MY_MEETING="isMyMeeting";
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to ChatHeadService, cast the IBinder and get the ChatHeadService instance
			LogAdapter.debug(TAG,"onServiceConnected: service Binded");
			ChatHeadService.LocalBinder binder = (ChatHeadService.LocalBinder) service;
			chatHeadService = binder.getService();
			bound = true;
			chatHeadService.minimize();

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			LogAdapter.debug(TAG,"onServiceDisconnected: ");
			// Only the bound flag is cleared, bindRequested stays set, so removeChatHead still
			// unbinds after a disconnect.
			bound = false;
		}
	};
	private Context actContext;
	private Intent intent;
	private boolean bound;
	private boolean bindRequested;
	private ChatHeadService chatHeadService;
	private NotificationManager mNotificationManager;
	
	public MMCNativeCallBinder(Context actContext) {
		this.actContext=actContext;
		intent = new Intent(this.actContext, ChatHeadService.class);
		intent.putExtra(IS_MY_MEETING, true);
		
	}

	@Override
	public void showChatHead() {
		LogAdapter.debug(TAG,"Show Chead head called");
		try {
			actContext.startService(intent);
			// bindService reports whether the bind was accepted; removeChatHead relies on this
			// flag because unbinding a connection that was never bound throws.
			bindRequested = actContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}catch (Exception e) {
			e.printStackTrace();
		}


	}

	@Override
	public void removeChatHead() {
		LogAdapter.debug(TAG,"Remove Chead head called");
		actContext.stopService(intent);
		if (bindRequested) {
			actContext.unbindService(mConnection);
			bindRequested = false;
			bound = false;
		}
	}
	

}
