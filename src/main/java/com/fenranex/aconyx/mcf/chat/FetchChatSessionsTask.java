/*
 * Background task that refreshes the chat sessions, one per remote user with their latest message,
 * from the chat server. doInBackground sends the app user's request template and lets
 * ChatSessionParser store a session per user in the controller's chat map; onPostExecute then asks
 * an open chat home screen to repopulate. A static last-refresh time, shared by every instance,
 * throttles the fetch unless the caller forces it.
 */
package com.fenranex.aconyx.mcf.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.XMLReaderUtil;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.network.NetworkResponse;

import org.xml.sax.SAXException;

public class FetchChatSessionsTask extends AsyncTask<String, Void, NetworkResponse> {
	
	private final static String TAG = "FetchChatSessionsTask";

	private Context context = null;
	private final static int  CONNECTION_TIMEOUT = 5000; //5 secs
	private boolean forceRefresh;

	/**
	 * Shared by all instances and volatile so a value written on one background thread is seen by
	 * the next task; zero means no fetch yet, so the first fetch always runs.
	 */
	private static volatile long mLastChatSessionRefreshTimeMS = 0;
	
	public FetchChatSessionsTask(Context ctx, boolean forceRefresh) {
	
		context = ctx;
		this.forceRefresh = forceRefresh;
	
	}

	@Override
	protected NetworkResponse doInBackground(String... params) {
		
		NetworkResponse response = new NetworkResponse();
		response.setSuccessResponse(false);
		
		// Unforced calls within 15000 ms of the last attempt return at once with success false;
		// e.g. a call 9000 ms after the last refresh is skipped, one at 16000 ms goes ahead.
		if(!forceRefresh && System.currentTimeMillis() - mLastChatSessionRefreshTimeMS < 15000){
			LogAdapter.debug(TAG, "Last updated time not before 5 secs thus not fetching chat session list");
			response.setResponse("Last updated time :: "+(System.currentTimeMillis() - mLastChatSessionRefreshTimeMS));
			return response;
		}
		LogAdapter.debug(TAG, "Updating chat sessions as last session update was "+(System.currentTimeMillis() - mLastChatSessionRefreshTimeMS)+"secs ago");
		
		
		String reqXml = XMLReaderUtil.readXmlfromAsset(context,
					"Chat_Session_Req.xml");
	
			
		reqXml = replaceUserName(reqXml);
		try {
			String resString = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
					"http://"+ MCController.getInstance().getSipChatServer()+ "/CIM/cim/service/v1/latestUserChat",
							reqXml ,2);
			Xml.parse(resString, new ChatSessionParser());
			response.setSuccessResponse(true);
		} catch (NetworkException e) {
			response.setResponse(e.getNwErrorCode().getValue());
			response.setSuccessResponse(false);
			LogAdapter.error(TAG, e
					.getNwErrorCode().getValue());
		} catch (SAXException e) {
			LogAdapter.error(TAG,
					"PARSE_EXCEPTION");
			response.setResponse("PARSE_EXCEPTION");
			response.setSuccessResponse(false);
		}
		// Set after both success and caught failures, so a failed fetch also starts the 15000 ms
		// window.
		mLastChatSessionRefreshTimeMS = System.currentTimeMillis();
		return response;
	}
	
	private String replaceUserName(String reqXml){
		reqXml  = reqXml.replace("##AconyxUsername##", MobileCare.getAppUser().getUserId());
		return reqXml;
	}

	@Override
	protected void onPostExecute(NetworkResponse response) {

		super.onPostExecute(response);
		if(response.isSuccessResponse()){
			if (MCChatHomeScreen.instance != null) {
				// ChatHomeScreen is running. Update!
				LogAdapter.debug(TAG, "Updating chat home screen after populating chat sessions.");
				MCChatHomeScreen.instance.populateChatSessions();
			}
		}else{
			LogAdapter.error(TAG, response.getResponse());
		}
	}

}
