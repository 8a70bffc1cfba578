/*
 * Background task that fetches one remote user's chat history into that user's cached chat
 * session. doInBackground fills a request template with both user names, posts it to the chat
 * server and lets ChatHistoryParser fill the session when the document ends; it then refreshes the
 * contact's status and details, and onPostExecute asks an open chat screen to redraw.
 */
package com.fenranex.aconyx.mcf.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.XMLReaderUtil;
import com.fenranex.aconyx.mc.view.MCChatScreen;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.network.NetworkResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public class FetchChatHistoryTask extends AsyncTask<String, Void, NetworkResponse> {
	
	private final static String TAG = "SPFetchChatHistoryTask";

	private Context context = null;
	private final static int  CONNECTION_TIMEOUT = 5000; //5 secs
	private String remoteUserName;
	private String  myUserName;
	public FetchChatHistoryTask(Context ctx) {
		context = ctx;
		// The app user's id is read at construction, so the request names the user signed in when
		// the task was created.
		myUserName = MobileCare.getAppUser().getUserId();
	
	}

	@Override
	protected NetworkResponse doInBackground(String... params) {
		
		NetworkResponse response = new NetworkResponse();
		response.setSuccessResponse(false);
		String reqXml = null;

		try {
			reqXml = XMLReaderUtil.readXmlfromAsset(context,
					"Chat_History_req.xml");
			
			// params[0] must be the remote user's name; it fills the template and is the key
			// ChatHistoryParser looks up in the chat map.
			remoteUserName = params[0];
			
			reqXml = replaceChatUsersName (reqXml);
		} catch (Exception e) {
			LogAdapter.trace("SPFetchChatHistoryTask.doInBackground", e);
		}

		try {
			String resString = new NetworkAdapter(CONNECTION_TIMEOUT).executeXMLRequest(
					"http://"+ MCController.getInstance().getSipChatServer()+ "/CIM/cim/service/v2/userChatHistory",
							reqXml ,2);
			Xml.parse(resString, new ChatHistoryParser(params[0]));
			
			response.setSuccessResponse(true);
			// refreshContactStatus takes a list, so the one remote name is wrapped; with a null
			// name the recipient refresh below is skipped.
			ArrayList<String> tmp = new ArrayList<String>();
			tmp.add(remoteUserName);
			
			LogAdapter.debug(TAG, "Contact status update for :: "+tmp+" after fetching its chat list");
			MCController.getInstance().refreshContactStatus(true,tmp);
			
			if(tmp.size() > 0 && tmp.get(0) != null){
				// The recipient contact is refreshed only when a session already exists under the
				// id returned here for the remote user.
				String remoteUserId = MCController.getInstance().getUserFromMultipleDomainUser(remoteUserName);       			
       			
				if(MCController.getInstance().getChatHashMap().containsKey(remoteUserId)){
					ChatSession cs = MCController.getInstance().getChatHashMap().get(remoteUserId);
					Contact rs = cs.getRecipient();
					ChatUtil.setContactFromDBUser(rs, remoteUserId);
				}
			}
				
			
		} catch (NetworkException e) {
			response.setResponse(e.getNwErrorCode().getValue());
			response.setSuccessResponse(false);
			LogAdapter.error("SPFetchChatHistoryTask.doInBackground", e
					.getNwErrorCode().getValue());
			
		} catch (SAXException e) {
			LogAdapter.error("SPFetchChatHistoryTask.doInBackground",
					"PARSE_EXCEPTION");
			response.setResponse("PARSE_EXCEPTION");
			response.setSuccessResponse(false);
		}catch (IOException e) {
			LogAdapter.trace("IOException while refreshing contact",e);
		} catch (AddressbookException e) {
			LogAdapter.trace("AddressbookException while refreshing contact",e);
		}
		return response;
	}

	private String replaceChatUsersName (String reqXml){
		reqXml  = reqXml.replace("##AconyxUsername##", myUserName);
		reqXml = reqXml.replace("##RemoteChatUser##", remoteUserName);
		return reqXml;
	}
	
	@Override
	protected void onPostExecute(NetworkResponse response) {

		super.onPostExecute(response);
		// The list is redrawn only on success and only while a chat screen instance exists;
		// failures are just logged.
		if(response.isSuccessResponse()){
			if (MCChatScreen.instance != null) {
				// Chat Screen is running. Update!
				LogAdapter.debug(TAG, "Updating chat screen after populating chat messages for user :: "+remoteUserName);
				MCChatScreen.instance.updateChatList(remoteUserName);
			}
		}else{
			LogAdapter.error(TAG, response.getResponse());
		}
	}

	

}
