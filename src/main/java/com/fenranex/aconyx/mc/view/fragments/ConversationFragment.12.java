package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCContactDetail;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one message thread and keeps it current. Fetching, paging, recall, delete and read
 * acknowledgement run as background tasks, and listener updates are applied on the UI thread.
 */
public class ConversationFragment extends Fragment
		implements View.OnClickListener, OnAttachmentSelectListener, MCConversationAdapter.OnCompleteMessageSelectListener, 
		AdapterView.OnItemLongClickListener {

	/**
	 * Layout for loading older messages, hidden once the thread is fully loaded.
	 */
	private FrameLayout loadLayout;

	/**
	 * Background tasks rebuild this list through updateMessageListFromDatabase while the UI-thread
	 * listeners below lock on it. It stays final so every party locks the same object.
	 */
	private final ArrayList<Message> mConversationList = new ArrayList<Message>();

	private ListView mConversationListView;
	
	private Activity actContext;
	private String mThreadId;
	private String mPatientId;
	
	private MessageListeners.OnMessageSendListener mMessageSentCallback;
	
	private MessageListeners.OnMessageListRefreshListener mMessageListRefresh;

	private ActionMode actionMode;


	/**
	 * Last visible row saved before a reload, so the list can return to it; -1 until first set.
	 */
	private int curSelIndex = -1;
	private TextView mMoreConversations;
	private FrameLayout layoutGallery;
	private ProgressBar mLoadMoreProgress;

	/**
	 * Offset of the next page to fetch. A value of 0 or less is recomputed from the list size.
	 */
	private int rangeStart;
	int unseenCount =0;

	/**
	 * Task to recall a message.
	 *
	 */
	public class RecallMessageTask extends
			AsyncTask<String, Void, Boolean> {
		
		private MCCustomProgressDialog recallMessageDialog;
		private boolean isDialogVisible=true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// recall message in progress, dont start new one as yet
			if(recallMessageDialog != null && recallMessageDialog.isShowing()){
				// ignore the recall message dialog box request.
				return ;
			}

			recallMessageDialog = new MCCustomProgressDialog(actContext, false,R.string.msg_progress_recall);
			
			// If the dialog fails to show, the error is only printed and the recall still runs.
			try {
				recallMessageDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			
			try {
				
				try {
					// The recall starts about one second after the task runs. An interrupt only
					// cuts the wait short; the recall still goes ahead.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// exception occured
					e.printStackTrace();
				}

				result = MCController.getInstance().recallMessage(params[0]);
				
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("RecallMessageTask", e);
			} catch (IOException e) {
				LogAdapter.trace("RecallMessageTask", e);
			} catch (NetworkException e) {
				LogAdapter.trace("RecallMessageTask", e);
				if(e.getErrorCode()==104){
					// On network error code 104 the progress dialog is not dismissed in
					// onPostExecute.
					isDialogVisible =false;
				}
			}
			// The list is reloaded off the UI thread, so onPostExecute redraws from fresh data.
			// This happens only when the recall succeeded.
			if (result) {
				try {
					updateMessageListFromDatabase();
				} catch (UnavailableStorageException e) {
					LogAdapter
					.trace("RecallMessageTask", e);
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// dismiss the recall message dialog box
			if(isDialogVisible){
				if(recallMessageDialog != null && recallMessageDialog.isShowing()){
					recallMessageDialog.dismiss();
				}
			}
			if (result) {
				LogAdapter.debug("ConversationFragment", "recall Conversation");
				showConversationsList();
				if (mMessageSentCallback != null) {
					mMessageSentCallback.onMessageListUpdate(false);
				}
			} else {
				// unable to recall message
				Toast.makeText(actContext, R.string.err_msg_recall, Toast.LENGTH_SHORT).show();
			}
		}
	}	// Recall Message Task
	
	/**
	 * Task to delete messages from thread.
	 *
	 */
	public class DeleteMessageTask extends AsyncTask<ArrayList<Message>, Void, Boolean> {

		private MCCustomProgressDialog deleteMessageDialog ;
		private boolean isDialogVisible=true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// delete message in progress, dont start new one as yet
			if(deleteMessageDialog != null && deleteMessageDialog.isShowing()){
				// ignore the delete message dialog box request.
				return ;
			}

			deleteMessageDialog = new MCCustomProgressDialog(actContext, false,R.string.msg_progress_delete);
			deleteMessageDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(ArrayList<Message> ... msgs) {
			boolean result = false;
			
			try {
				ArrayList<Message> msgList = msgs[0];
				
				// Ids keep the order of the selected messages. An empty selection sends an empty
				// array.
				String []  msgIds = new String[msgList.size()];
				
				for (int i = 0; i < msgList.size(); i++) {
					msgIds[i] = msgList.get(i).getId();
				}
				
				result = MCController.getInstance().deleteMessage(msgIds);
				
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("DeleteMessageTask", e);			} catch (IOException e) {
				LogAdapter.trace("DeleteMessageTask", e);			} catch (NetworkException e) {
				LogAdapter.trace("DeleteMessageTask", e);
				if(e.getErrorCode()==104){
					isDialogVisible=false;
				}
			}
			
			if (result) {
				try {
					updateMessageListFromDatabase();
				} catch (UnavailableStorageException e) {
					LogAdapter
							.trace("DeleteMessageTask", e);
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// The action mode ends whether or not the delete succeeded.
			if(actionMode != null){
				actionMode.finish();
			}
			// dismiss the delete message dialog box
			if(isDialogVisible){
				if(deleteMessageDialog != null && deleteMessageDialog.isShowing()){
					deleteMessageDialog.dismiss();
				}
			}
			if (result) {
				showConversationsList();
				
				if (mMessageSentCallback != null) {
					mMessageSentCallback.onMessageListUpdate(false);
				}
			} else {
				// unable to delete message
				Toast.makeText(actContext, R.string.err_msg_delete, Toast.LENGTH_SHORT).show();
			}
		}
	}	// Delete Message Task

	/**
	 * Task to retrieve conversations from server.
	 *
	 */
	public class PopulateConversationTask extends
			AsyncTask<Integer, Void, Void> {
		int errorCode = 0;
		String errorMessage = null;
		
		@Override
		protected Void doInBackground(Integer... params) {	
			
			try {					 							
				
				// reload params in controller class
				MCController.getInstance().reloadUserConfigParams();
				
				ArrayList<Message> pmsgs = MCController.getInstance().
									fetchThreadConversations(mThreadId, 1);
				// The thread is marked 0 before the result is known. It becomes 1 only once the
				// thread is found fully loaded, and that happens on the UI thread.
				MCUtil.threadMap.put(mThreadId,0);
				if(pmsgs!=null){
					int msgSize = pmsgs.size();
					boolean isThreadFullyUpdated = false;
					if(msgSize>0){
						// Later fetches continue after the first page, so the offset is the size
						// of that page.
						rangeStart = pmsgs.size();
						// A page of fewer than 20, or an empty page, means the thread is fully
						// loaded. For example, 7 messages set rangeStart to 7 and hide loadLayout,
						// while 20 leave it visible.
						if(msgSize<20){
							isThreadFullyUpdated= true;
						}
					}else {
						isThreadFullyUpdated = true;
					}
					if(isThreadFullyUpdated){
						// View changes from doInBackground must be posted to the UI thread.
						actContext.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								MCUtil.threadMap.put(mThreadId,1);
								loadLayout.setVisibility(View.GONE);
							}
						});
					}
				}
										
			} catch (NetworkException e) {
				LogAdapter.trace("PopulateConversationTask", e);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("PopulateConversationTask", e);
			} catch (IOException e) {
				LogAdapter.trace("PopulateConversationTask", e);
			}			
			
			// The database reload runs even when the server fetch failed, so stored messages still
			// appear.
			try {		
				updateMessageListFromDatabase();			
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("PopulateConversationTask", e);
			}		

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (MCController.getInstance().canPickFromGallery()) {
				layoutGallery.setVisibility(View.VISIBLE);
			}
			if(errorCode>0){
				Toast.makeText(actContext, "2131886225\n" +actContext.getString(R.string.errorCode) + " "+errorCode, Toast.LENGTH_LONG).show();
			}else {
				// Unread messages are acknowledged only when no error code was recorded.
				acknowledgeUnreadConversations();

				if (!mConversationList.isEmpty()) {
					LogAdapter.debug("ConversationFragment","Populate Conversation");
					showConversationsList();
					// The patient record preview is shown only for a non-empty list with a patient
					// id.
					if (mPatientId != null) {
						setPatientRecordPreview();
					}
				}

			}
		}
	}	// Populate Conversations Task
	
	
	/**
	 * Task to acknowledge conversations by setting read status.
	 *
	 */
	public class AcknowledgeRead extends
			AsyncTask<ArrayList<String>, String, Boolean> {

		private ArrayList<String> messageIds = null;
		
		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			boolean acknowledged = false;
			// The ids are kept so onPostExecute can set the same messages' local read flag.
			messageIds = params[0];

			try {
				MCController.getInstance().cancelMessageStatusNotification(
						MobileCare.app);
				
				acknowledged = MCController.getInstance().acknowledgeThreadRead(
						messageIds);
			} catch (NetworkException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			} catch (IOException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			}
			return acknowledged;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			try {
				// The local read flag follows the server result: true only if the acknowledgement
				// succeeded.
				if (result) {
					MobileCare.getMCStorage().updateMessageReadStatus(messageIds,
							true);
				} else {
					MobileCare.getMCStorage().updateMessageReadStatus(messageIds,
							false);
				}
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			}
			
			// The thread is fetched again after the read status is stored, and listeners are told
			// the list changed.
			fetchThreadConversations(mThreadId);
			
			if (mMessageSentCallback != null) {
				mMessageSentCallback.onMessageListUpdate(false);
			}
		}
	}
	
	/**
	 * Task to fetch the remaining conversations of the thread in the background.
	 *
	 */
	public class BackGroundFetchTask extends
			AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... voids) {	
			
			boolean needFetch = true;
			
			// Pages are fetched until a null result, an empty page or an exception. For example,
			// from rangeStart 20, pages of 20, 20 and 5 then 0 leave rangeStart at 65.
			while (needFetch) {
				try {					 							
					// A non-positive offset is rebuilt from the current list size, so an empty
					// list restarts at 0.
					if (rangeStart <= 0) {
						if (mConversationList.isEmpty()) {
							rangeStart = 0;
						} else {
							rangeStart = mConversationList.size();
						}
					}
					
					ArrayList<Message> pmsgs = MCController.getInstance().
							fetchThreadConversations(mThreadId, rangeStart);
					
					if (pmsgs == null) {
						// unable to fetch data or responded with empty data
						needFetch = false;
					} else {
						int msgSize = pmsgs.size();
						if (msgSize > 0) {
							// got some new messages
							rangeStart += pmsgs.size();
						} else {
							// not more messages
							needFetch = false;
						}
					}										
				} catch (NetworkException e) {
					needFetch = false;
					LogAdapter.trace("BackGroundFetchTask", e);
				} catch (UnavailableStorageException e) {
					needFetch = false;
					LogAdapter.trace("BackGroundFetchTask", e);
				} catch (IOException e) {
					needFetch = false;
					LogAdapter.trace("BackGroundFetchTask", e);
				}
			}

			try {		
				updateMessageListFromDatabase();			
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("BackGroundFetchTask", e);
			}		

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LogAdapter.debug("ConversationFragment","Background Fetch Task");
			showConversationsList();
		}
	}
	
	/**
	 * Task to load more conversation from server.
	 *
	 */
	public class LoadMoreConversationsTask extends
			AsyncTask<Void, Void, Void> {
		

		@Override
		protected Void doInBackground(Void... voids) {	
			try {					 							
				if (rangeStart <= 0) {
					if (mConversationList.isEmpty()) {
						rangeStart = 0;
					} else {
						rangeStart = mConversationList.size();
					}
				}
				
				ArrayList<Message> msgs = MCController.getInstance().
				fetchThreadConversations(mThreadId, rangeStart);
				if(msgs!=null){
					if(msgs.size() > 0){
						// Selection state is reset on the UI thread whenever a page brings new
						// messages.
						actContext.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								handleSelectAllMenuItem(false);
							}
						});
						rangeStart += msgs.size();
						 
					}
					
					int msgSize = msgs.size();
					boolean isMoreAvailable=false;
					// Despite its name, isMoreAvailable is true when the page is shorter than 20
					// or empty. That marks the thread as 1 and hides loadLayout. A page of 12
					// hides it; a page of 20 keeps it.
					if(msgSize>0){
						if (msgSize < 20) {
							isMoreAvailable=true;
						}
					}else {
						isMoreAvailable=true;
					}
					if(isMoreAvailable){
						actContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								MCUtil.threadMap.put(mThreadId,1);
								loadLayout.setVisibility(View.GONE);
							}
						});
					}
				}
			} catch (NetworkException e) {
				LogAdapter.trace("LoadMoreConversationsTask", e);
			} catch (IOException e) {
				LogAdapter.trace("LoadMoreConversationsTask", e);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("LoadMoreConversationsTask", e);
			}
			

			try {		
				updateMessageListFromDatabase();			
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("LoadMoreConversationsTask", e);
			}		

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// store the position of the last visible element in current view
			curSelIndex = mConversationListView.getLastVisiblePosition();
			mMoreConversations.setVisibility(View.GONE);
			mLoadMoreProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LogAdapter.debug("ConversationFragment","Load More Task");
			showConversationsList();
			
			mLoadMoreProgress.setVisibility(View.GONE);
			mMoreConversations.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Task to refresh contact status in message recipients.
	 * 
	 */
	public class MessageRecipientsRefreshListener extends AutoRefreshListener {

		@Override
		public void refreshContactStatus() {
			// The scroll position is saved before contact statuses are refreshed.
			curSelIndex = mConversationListView.getLastVisiblePosition(); // store the position of the last visible element in current view
			new RefreshContactsTask(false).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	
	/**
	 * Listener for message receive updates
	 * 
	 */
	public class MessageViewListener extends MCViewListener {
		
		@Override
		public void addNewMessages(final List<Message> newMessages) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A non-zero unseen count is reset before the new messages are fetched.
					if(unseenCount!=0){
						updateCountAndPosition(0);
					}
					if (mMessageListRefresh != null) {
						mMessageListRefresh.onMessageListRefresh();
					}
					
					// Without a thread id, new messages only trigger the list refresh callback.
					if (mThreadId != null) {
						// stop message reminder
						MCController.getInstance().stopMessageReminder(actContext);
						
						fetchThreadConversations(mThreadId);
						
						acknowledgeUnreadConversations();
						
						// update contact data for new message recipients
						new RefreshContactsTask(true).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});
			
		}

		@Override
		public void updateMessageDeliveredStatus(final String messageId, final long deliverdTime) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					synchronized (mConversationList) {
						int pos = 0;
						for (Message msg : mConversationList) {
							// Only the first message with this id is updated. A message with a
							// null id throws before any later match is reached.
							if (msg.getId().equals(messageId)) {
								
								mConversationList.get(pos).setResponseStatus(1);
								mConversationList.get(pos).setResponseTime(deliverdTime);

								LogAdapter.debug("ConversationFragment","updateMessageDeliveredStatus");
								showConversationsList();
								break;
							}
							pos = pos+1;
						}
					}
				}
			});			
		}

		@Override
		public void updateMessageReadStatus(final String messageId, final long readTime) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					synchronized (mConversationList) {
						int pos = 0;
						for (Message  msg: mConversationList) {
							if (msg.getId().equals(messageId)) {
								
								mConversationList.get(pos).setResponseStatus(4);
								mConversationList.get(pos).setReadTime(readTime);

								LogAdapter.debug("ConversationFragment","updateMessageReadStatus");
								showConversationsList();
								break;
							}
							pos = pos+1;
						}
					}
				}
			});			
		}

		@Override
		public void updateMessageResponseStatus(final String messageId,
				final String responseStatus,final long repTime) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					synchronized (mConversationList) {
						int pos = 0;
						for (Message  msg: mConversationList) {
							if (msg.getId().equals(messageId)) {
								// Any response other than exactly "ACCEPTED" is stored as 7. A
								// null responseStatus throws NullPointerException here.
								mConversationList.get(pos).setResponseStatus(responseStatus.equals("ACCEPTED") ? 
										6 : 7);
								mConversationList.get(pos).setResponseTime(repTime);
								LogAdapter.debug("ConversationFragment","updateMessageResponseStatus");
								showConversationsList();
								break;
							}
							pos = pos+1;
						}
					}
				}
			});
		}

		@Override
		public void updateMessageDeliveryFailedStatus(final String messageId, final long failedTime) {
			actContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {		
					synchronized (mConversationList) {
						int pos = 0;
						for (Message msg : mConversationList) {
							if (msg.getId().equals(messageId)) {
								mConversationList.get(pos).setResponseStatus(2);							
								mConversationList.get(pos).setResponseTime(failedTime);
								LogAdapter.debug("ConversationFragment","updateMessageDeliveryFailedStatus");

								showConversationsList();
								break;
							}
							pos = pos+1;
						}
					}
				}
			});
		}

		@Override
		public void updateMessageDeliveryPendingStatus(final String messageId,
				final MessageStatusReport report) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Status reports without a message id are ignored.
					if (messageId != null) {

						synchronized (mConversationList) {
							int pos = 0;
							for (Message msg : mConversationList) {
								if (msg.getId().equals(messageId)) {
									// A message not at status 4 moves to 4. One already at 4 moves
									// to 1, since the second test is then always true.
									if(mConversationList.get(pos).getResponseStatus()!= 4){
										mConversationList.get(pos).setResponseStatus(4);
									}else if( mConversationList.get(pos).getResponseStatus() != 1){
										mConversationList.get(pos).setResponseStatus(1);
									}				
									else{
										mConversationList.get(pos).setResponseStatus(3);
									}
									// Recipient, department and location are copied only when a
									// report is given.
									if(report != null){
										mConversationList.get(pos).setReceivers(report.getRecipient());
										mConversationList.get(pos).setSenderDepartment(report.getDepartment());
										mConversationList.get(pos).setSenderLocation(report.getLocation());
									}
									
									LogAdapter.debug("ConversationFragment","updateMessageDeliveryPendingStatus");

									showConversationsList();
									break;
								}
								pos = pos+1;
							}
						}
					}
				}
			});
		}

		/**
		 * Outbox removals need no change to this view.
		 */
		@Override
		public void removeOutboxMessage(final String messageId) {
		}

		@Override
		public void removeRecalledMessage(final String messageId) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					synchronized (mConversationList) {
						int pos = 0;
						for (Message msg : mConversationList) {
							if (msg.getId().equals(messageId)) {
								// Removing during the for-each is only safe because the loop
								// breaks right after. Carrying on would throw
								// ConcurrentModificationException.
								mConversationList.remove(pos);
								LogAdapter.debug("ConversationFragment","removeRecalledMessage");
								showConversationsList();
								break;
							}
							pos = pos+1;
						}
					}
				}
			});
			
		}

	}	// Message View Listener

/**
 * Looks up a user's address in the background and opens the contact detail only if the lookup
 * returned one. Errors are printed and give null.
 */
private class GetuserDetailsTask extends AsyncTask<String,Void,Address>{

	@Override
	protected Address doInBackground(String... params) {
		try {
			return MCController.getInstance().getUserDetails(params[0]);
		} catch (NetworkException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AddressbookException e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	protected void onPostExecute(Address aAdbAddress) {
		super.onPostExecute(aAdbAddress);
		if(aAdbAddress!=null) {
			MCContactDetail.actionMCContactDetail(actContext,aAdbAddress,null,"",true,null,null);
		}
	}

}

}
