package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCContactDetail;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ConversationFragment extends Fragment implements View.OnClickListener, OnAttachmentSelectListener, MCConversationAdapter.OnCompleteMessageSelectListener, AdapterView.OnItemLongClickListener{

	/**
	 * Static, so every instance of this fragment shares one value, and each camera launch
	 * overwrites the name from the previous one.
	 */
	private static String mCapturedFileName = null;

	// click listeners and callbacks
    private MessageListeners.OnMessageDetailsChosen mRecipientsCallback;

    private ContactListFragment.OnContactSelectedListener mContactSelectCallback;

	private final ArrayList<Message> mConversationList = new ArrayList<Message>();

	private String mThreadId;
	private HashMap<String, Contact> mRecipientMap;
	private Address mRecipientDetails;

	private TextView lastSeenTime;

	private Activity actContext;

	private MenuItem videoItem;

	private String callerName;

	private String callerId;

	private RelativeLayout conversationParentLayout;

	private ArrayList<String> userIdList;
	private boolean isVisible;
	private ImageView subTitleStatus;
	private LinearLayout subTitleLayout;
	private TextView subTitleType;
	private ImageView subTitleOnCall;
	private ImageView titleIcon;
	private MCAttechmentController mAttachmentController;


	 public static class TimeComparator implements Comparator<Message> {

	        @Override
	        public int compare(Message first, Message second) {

	            // Sorts ascending by server time, so the oldest message comes first. For times 200
	            // and 100, compare(200, 100) returns 1 and 100 sorts ahead. Equal times return 0,
	            // and Collections.sort is stable, so such messages keep their list order.
	            if (second.getServerTime() < first.getServerTime()) {
	                return 1;
	            } else if (second.getServerTime() > first.getServerTime()) {
	                return -1;
	            } else {
	                return 0; // Equal
	            }
	        }
	    }

	/**
	 * Fetches user details off the main thread. Any network, IO or address book error is printed
	 * and null is returned, and then no detail screen opens.
	 */
	private class GetuserDetailsTask extends AsyncTask<String, Void, Address> {

        @Override
        protected Address doInBackground(String... params) {

            Address address =null;
            try {

                address = MCController.getInstance().getUserDetails(params[0]);

            } catch (NetworkException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            } catch (AddressbookException e) {

                e.printStackTrace();
            }
            return  address;
        }

        @Override
        protected void onPostExecute(Address address) {

            super.onPostExecute(address);

            if(address != null) {
                MCContactDetail.actionMCContactDetail(actContext, address, null, "", true,
                        null, null);

            }

        }
    }

	/**
	 * Only the first recipient id is used. Local storage is checked first, and if the storage is
	 * unavailable the code falls back as if no address was found. Ids containing "@" are handled
	 * as app users, and other ids as phone numbers.
	 */
	private void showParticipantDetails() {

		Address address = null;
		try {
			if (userIdList == null) {
				userIdList = extractRecipientIdList();
			}

			address = MobileCare.getMCStorage().getUserById(userIdList.get(0));

		} catch (UnavailableStorageException e) {

			e.printStackTrace();
		}

		// The callback is told before any detail screen or tablet pane is shown.
		if (mRecipientsCallback != null) {

			mRecipientsCallback.openUserDetails(true);
		}

		// On tablets the result goes to the contact selection callback instead of a new screen.
		// There the remote lookup runs on the calling thread.
		if (MobileCare.sIsTablet) {
			// get the address object and send a call back to contact detail
			// tablet

			if (address == null) {

				if(userIdList.get(0).contains("@")){

					try {
						address = MCController.getInstance().getUserDetails(userIdList.get(0));
					} catch (NetworkException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (AddressbookException e) {
						e.printStackTrace();
					}

					String mCallerName = MCUtil.formatName(address.getTitle(),
							address.getFirstName(), address.getLastName());

					mContactSelectCallback.onContactSelected(address, address.getUserId(),
							mCallerName, true, null, null);
				} else {

					String number = MCUtil.extractPhoneNumber(userIdList.get(0));
					mContactSelectCallback.onContactSelected(null, number,
							number, true, number, null);
				}
			} else {
				String mCallerName = MCUtil.formatName(address.getTitle(),
						address.getFirstName(), address.getLastName());

				if (address.getUserId().contains("@")) {
					mContactSelectCallback.onContactSelected(address, address.getUserId(),
							mCallerName, true, null, null);
				} else {
					// SIM phone book entries pass true for this flag, and all other phone book
					// entries pass false.
					if(address.getPhnBookType().compareTo(Address.PhoneBookType.SIM) == 0) {

						mContactSelectCallback.onContactSelected(null, address.getUserId(),
								mCallerName, true, MCUtil.extractPhoneNumber(address.getPhoneNumber()),
								address.getPhoneNumberType());
					} else {
						mContactSelectCallback.onContactSelected(null, address.getUserId(),
								mCallerName, false, MCUtil.extractPhoneNumber(address.getPhoneNumber()),
								address.getPhoneNumberType());
					} 
				}
			}

		} else {

			// open contact detail screen
			if (address == null) {

				if(userIdList.get(0).contains("@")){

					// On phones the remote lookup runs in GetuserDetailsTask, which opens the
					// detail screen when it finishes.
					new GetuserDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userIdList.get(0));
				} else {

					String number = MCUtil.extractPhoneNumber(userIdList.get(0));

					MCContactDetail.actionMCPhoneContactDetail(actContext,
							number, number, true, number, null);
				}
			} else {
				String mCallerName = MCUtil.formatName(address.getTitle(),
						address.getFirstName(), address.getLastName());

				if (address.getUserId().contains("@")) {

					MCContactDetail.actionMCContactDetail(actContext, address, null, "", true,
							null, null);
				} else {
					if(address.getPhnBookType().compareTo(Address.PhoneBookType.SIM) == 0) {

						MCContactDetail.actionMCContactDetail(actContext, null, address.getUserId(),
							mCallerName, true, MCUtil.extractPhoneNumber(address.getPhoneNumber()), 
							address.getPhoneNumberType());
					} else {
						MCContactDetail.actionMCContactDetail(actContext, null, address.getUserId(),
							mCallerName, false, MCUtil.extractPhoneNumber(address.getPhoneNumber()), 
							address.getPhoneNumberType());
					}

				}
			}
		}
	}

	/**
	 * As a side effect, a single recipient sets the callerName and callerId fields. That
	 * recipient's full name falls back to the decoded id when it is null, "null" or empty. Several
	 * recipients are joined with "; ", as in "Ann; Bob", in HashMap iteration order, which is
	 * unspecified. Tablets use full names and phones use single names.
	 */
	private String getRecepientName() {
		StringBuilder groupUserNameList = new StringBuilder();
		String mCallerName = "";
		Contact contact = null;
		boolean firstElement = true;

		for (Map.Entry<String, Contact> entry : mRecipientMap.entrySet()) {
			contact = entry.getValue();
			if (mRecipientMap.size() == 1) {
				callerName = MCUtil.formatName(contact.getTitle(),
						contact.getFirstName(), contact.getLastName());
				callerId = contact.getUserId();
				mCallerName = callerName;
				if (callerName == null || callerName.equalsIgnoreCase("null")
						|| callerName.isEmpty()) {
					mCallerName = MCUtil.decodePhoneNumber(callerId);
				}
			} else {
				if (firstElement) {
					firstElement = false;
				} else {
					groupUserNameList.append("; ");
				}

				if (MobileCare.sIsTablet) {
					groupUserNameList.append(MCUtil.formatName(
							contact.getTitle(), contact.getFirstName(),
							contact.getLastName()));
				} else {
					groupUserNameList
							.append(MCUtil.getSingleName(contact));
				}
			}
		}

		if (groupUserNameList.length() > 0) {
			mCallerName = groupUserNameList.toString();
		}
		return mCallerName;
	}

	/**
	 * If storage is unavailable, mRecipientDetails keeps its previous value and that value is
	 * returned.
	 */
	private Address getRecipientDetails(ArrayList<String> list) {
		try {
			mRecipientDetails = MobileCare.getMCStorage().getUserById(list.get(0));
		} catch (UnavailableStorageException e) {
			e.printStackTrace();
		}
		
		return mRecipientDetails;
	}
	
	private void setUserStatus() {

		// Group, broadcast and "_policy_group" threads show no subtitle.
		if (MCUtil.IS_GROUP_THREAD || MCUtil.IS_BROADCAST_THREAD || mThreadId.contains("_policy_group")) {
			subTitleLayout.setVisibility(View.GONE);
		} else {
			
			if (userIdList == null) {
				userIdList = extractRecipientIdList();
			}
		    getRecipientDetails(userIdList);
		    subTitleLayout.setVisibility(View.VISIBLE);
		    // The stored user is looked up a second time by its own user id, to read the last
		    // active time.
		    if(mRecipientDetails != null) {
				Address address = null;
	            try {
	    			address =  MobileCare.getMCStorage().getUserById(mRecipientDetails.getUserId());
	    		} catch (UnavailableStorageException e) {
	    			e.printStackTrace();
	    		}
		    	int userStatus = mRecipientDetails.getMCStatus();

		    	// Status 1 and 2 show the client type and last seen time in green or red. Status
		    	// 0, 3 and 4 hide both. Status 6 marks a phone book contact and hides the video
		    	// item. Any other value leaves the subtitle as it was.
		    	switch (userStatus) {
					
				case 1:
					subTitleStatus.setBackgroundResource(R.drawable.call_on);
					subTitleType.setVisibility(View.VISIBLE);
					MCUtil.setUserClientType(actContext, subTitleType, mRecipientDetails
							.getLoginDeviceType(), actContext
							.getResources().getColor(R.color.new_green));
					lastSeenTime.setVisibility(View.VISIBLE);
					if (address != null)
						MCUtil.setLastSeenTime(actContext,
								lastSeenTime, address.getLastActiveTime(), 
								actContext.getResources().getColor(R.color.online_green), null);
					break;
					
				case 2:
					subTitleStatus.setBackgroundResource(R.drawable.red_busy);
					subTitleType.setVisibility(View.VISIBLE);
					MCUtil.setUserClientType(actContext, subTitleType, mRecipientDetails
							.getLoginDeviceType(), actContext
							.getResources().getColor(R.color.new_red));
					lastSeenTime.setVisibility(View.VISIBLE);
					if (address != null)
						MCUtil.setLastSeenTime(actContext,
								lastSeenTime, address.getLastActiveTime(), 
								actContext.getResources().getColor(R.color.busy_red), null);
					break;

				case 0:
				case 3:
				case 4:
					subTitleStatus.setBackgroundResource(R.drawable.away_gray);
					subTitleType.setVisibility(View.GONE);
					lastSeenTime.setVisibility(View.GONE);
					break;

				case 6:
					if(videoItem != null) {
						videoItem.setVisible(false);
					}
					subTitleStatus.setBackgroundResource(R.drawable.ic_menu_any_doc);
					subTitleType.setVisibility(View.VISIBLE);
					lastSeenTime.setVisibility(View.GONE);
					subTitleType.setText(actContext.getResources().getString(R.string.lbl_ph_book_contacts));
					subTitleType.setTextColor(actContext.getResources().getColor(R.color.new_green));
					break;
				}

			    int onCallStatus = mRecipientDetails.getOnCallStatus();
				// Only 0 and 1 change the on-call icon. Other values leave it as it was.
				switch (onCallStatus) {
				case 0:
					subTitleOnCall.setVisibility(View.GONE);
					break;
				case 1:
					subTitleOnCall.setBackgroundResource(R.drawable.online_icon);
					subTitleOnCall.setVisibility(View.VISIBLE);
					break;
				}
				
				// handle offline user message
				showOfflineUserStatusMessage(mRecipientDetails, false);
		    } else {
		    	// check for contact type
		    	if(!userIdList.get(0).contains("@")) {
		    		subTitleStatus.setBackgroundResource(R.drawable.ic_menu_any_doc);
		    		subTitleType.setVisibility(View.VISIBLE);
					subTitleType.setText(actContext.getResources().getString(R.string.lbl_ph_book_contacts));
					subTitleType.setTextColor(actContext.getResources().getColor(R.color.new_green));
					if(videoItem != null) {
						videoItem.setVisible(false);
					}
		    	}
		    	// Returning here skips checkForDeletedUser when the recipient is not in storage.
		    	return;
		    }
		}
		
		checkForDeletedUser();
	}

	/**
	 * This does nothing while the fragment is not visible. Apart from the phone book case, only
	 * the last seen label is updated.
	 */
	private void setUserStatusTablet() {

		if (!isVisible)
			return;

		if (MCUtil.IS_GROUP_THREAD || MCUtil.IS_BROADCAST_THREAD) {
			lastSeenTime.setVisibility(View.GONE);
		} else {

			
			if (userIdList == null) {
				userIdList = extractRecipientIdList();
			}

			getRecipientDetails(userIdList);
			lastSeenTime.setVisibility(View.VISIBLE);
			
			if(mRecipientDetails != null) {
				Address address = null;
	            try {
	    			address =  MobileCare.getMCStorage().getUserById(mRecipientDetails.getUserId());
	    		} catch (UnavailableStorageException e) {
	    			e.printStackTrace();
	    		}
		    	int userStatus = mRecipientDetails.getMCStatus();

		    	switch (userStatus) {
					
				case 1:
					lastSeenTime.setVisibility(View.VISIBLE);
					if (address != null)
						MCUtil.setLastSeenTime(actContext,
								lastSeenTime, address.getLastActiveTime(), 
								actContext.getResources().getColor(R.color.online_green), null);
					break;
					
				case 2:
					lastSeenTime.setVisibility(View.VISIBLE);
					if (address != null)
						MCUtil.setLastSeenTime(actContext,
								lastSeenTime, address.getLastActiveTime(), 
								actContext.getResources().getColor(R.color.busy_red), null);
					break;

				case 0:
				case 3:
				case 4:
					lastSeenTime.setVisibility(View.GONE);
					break;

				case 6:
					lastSeenTime.setVisibility(View.GONE);
					break;
				}

			} else {
		    	// check for contact type
		    	if(!userIdList.get(0).contains("@")) {
		    		subTitleStatus.setBackgroundResource(R.drawable.ic_menu_any_doc);
		    		subTitleType.setVisibility(View.VISIBLE);
					subTitleType.setText(actContext.getResources().getString(R.string.lbl_ph_book_contacts));
					subTitleType.setTextColor(actContext.getResources().getColor(R.color.new_green));
					if(videoItem != null) {
						videoItem.setVisible(false);
					}
		    	}
		    }
		}
	}

	/**
	 * Ids containing "@" take the avatar from the cache or database. Other ids load a phone
	 * contact photo. When the stored last name is null, empty or "null", the decoded full name is
	 * used as the phone number for the photo lookup.
	 */
	private void setTitleIcon() {

		if (MCUtil.IS_BROADCAST_THREAD) {
			titleIcon.setImageResource(R.drawable.avatar_broadcast);
		} else if (MCUtil.IS_GROUP_THREAD) {
			titleIcon.setImageResource(R.drawable.avatar_group_tmp);
		} else {

			if (userIdList == null) {
				userIdList = extractRecipientIdList();
			}

			if (userIdList != null) {
				if(userIdList.get(0).contains("@")){

					UserAvtarDownloader.getInstance().fetchUserAvtarFromCacheOrDB(
							userIdList.get(0), titleIcon, callerName);
				} else {

					Address address = MCController.getInstance().getUserDetailsById(userIdList.get(0));
					if(address != null) {

						String lastName = address.getLastName();

						if(lastName == null || lastName.equals("") || lastName.equals("null")) {

							String phoneNumber = address.getFullName();
							phoneNumber = MCUtil.decodePhoneNumber(phoneNumber);
							MCPBController.getInstance().loadContactPhoto(actContext, phoneNumber,
									titleIcon, phoneNumber);
						} else {

							MCPBController.getInstance().loadContactPhoto(actContext, userIdList.get(0),
									titleIcon, callerName);
						}
					} else {

						MCPBController.getInstance().loadContactPhoto(actContext, userIdList.get(0),
								titleIcon, callerName);
					}
				}
			}
		}
	}


	/**
	 * Returns false until the layout has been assigned.
	 */
	public boolean isConversationVisible() {
        return conversationParentLayout != null
                && conversationParentLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Several recipients are joined with ";" and no space, and the trailing ";" is removed, so
     * "A;B;" becomes "A;B". A name that is null or "null" falls back to the user id, but an empty
     * name does not.
     */
    public String getConversationRecipients() {
    	String mCallerName = "";
		Contact contact = null;
		String formattedName = "";
		for (Map.Entry<String, Contact> entry : mRecipientMap.entrySet()) {

			contact = entry.getValue();
			formattedName = MCUtil.formatName(contact.getTitle(),
					contact.getFirstName(), contact.getLastName());

			if(formattedName == null || formattedName.equalsIgnoreCase("null")) {
				formattedName = contact.getUserId();
			}
			if(mRecipientMap.size() == 1) {

				mCallerName += formattedName;
			} else {

				mCallerName += formattedName + ";";
			}
		}

		int index = mCallerName.lastIndexOf(";");
		if(index != -1) {
			mCallerName = mCallerName.substring(0, index);
		}
		return mCallerName;
	}

	/**
	 * The lock is held on both the fragment and mConversationList. Other code changing the list
	 * must lock mConversationList for the sort to see a consistent list.
	 */
	private synchronized void sortByTime() {
		synchronized (mConversationList) {
			LogAdapter.debug("ConversationFragment", "Sorting data in conversation");
			LogAdapter.debug("ConversationFragment", "List Size is :" + mConversationList.size());
			Collections.sort(mConversationList, new TimeComparator());
		}
	}

    private void launchCamera() {
		PermissionHelper.checkCameraPermission(actContext, new PermissionHelper.MCPermissionListener() {

			@Override
			public void onPermissionReject() {
				
			}
			
			@Override
			public void onPermissionGranted() {
				final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
							// The name is the current time in milliseconds, so two captures in the
							// same millisecond get the same name.
							mCapturedFileName = "" + System.currentTimeMillis();

                    {
                        String outputPath = mAttachmentController.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, mCapturedFileName);
                        String authority = "com.fenranex.aconyx.mc.fileprovider";

                        File file = new File(outputPath);
                        Uri outputUri;
                        // Below Android M the camera gets a plain file Uri. From M up it gets a
                        // content Uri from the FileProvider, and read and write access is granted
                        // to the "com.android.camera" package only. The authority must match the
                        // provider declared for the app, or getUriForFile throws.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            outputUri = Uri.fromFile(file);
                        } else {
                            // share the file with the camera app through the FileProvider
                            outputUri = FileProvider.getUriForFile(actContext, authority, file);
                            actContext.grantUriPermission("com.android.camera", outputUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                    }

						} catch (IOException e) {
                    LogAdapter.trace("launchCameraToCaptureImage", e);
                }
						try {
							// Request code 1001 marks the camera result. If no activity handles
							// the intent, a toast is shown instead.
							startActivityForResult(intent, 1001);
						} catch (ActivityNotFoundException e) {
                    Toast.makeText(actContext, R.string.access_to_camera_unavailable, Toast.LENGTH_SHORT)
                            .show();
							}

            }
        });
	}

	private void openGallery() {

		PermissionHelper.checkStoragePermission(actContext, new PermissionHelper.MCPermissionListener() {

			
			@Override
			public void onPermissionReject() {
				
			}
	
			@Override
			public void onPermissionGranted() {
					try {
					final Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Request code 1002 marks the gallery pick result.
					startActivityForResult(intent, 1002);
					
				} catch (ActivityNotFoundException e) {
					Toast.makeText(actContext, R.string.gallery_not_available, Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

}
