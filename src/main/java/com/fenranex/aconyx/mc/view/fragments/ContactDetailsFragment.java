/*
 * Shows a contact details screen for either an app user or a native phone or SIM contact. An app
 * user arrives as an Address in the arguments, as JSON or a Parcelable; a native contact arrives
 * as an id, name and number. onCreateView and onStart resolve the arguments, and initViews binds
 * views through the host activity. updateContactDetailView draws the stored data, then
 * GetuserDetailsTask refetches the user and redraws through setUserFullDetail. Fetching, labelling
 * and favouriting run as AsyncTasks on the thread pool, and each successful label change refetches
 * the user. The favourite hearts share the progress field with the AnimatorListener callbacks.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.custom.view.ContactLabelView;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.FcmManager;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCChatScreen;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.helper.MCLabelListAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Address.PhoneBookType;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.addressbook.User007;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the details of a contact.
 */
public class ContactDetailsFragment extends Fragment implements OnClickListener, AnimatorListener {

	private static final String TAG = "ContactDetailsFragment";
	/**
	 * Card ids passed to setUserDetail. CONTACT_CARD alone updates the header, the practice and
	 * location captions, the label chips and the inactive-user check. The two escalation ids only
	 * mark a card as not the main one.
	 */
	private static final int CONTACT_CARD = 1000;
	private static final int ESCALATION_ONE_CARD = 2000;
	private static final int ESCALATION_TWO_CARD = 3000;
	private LinearLayout mContactDetailParent;
	private TextView staticTextViewLocation;
	/**
	 * Host activity stored in onAttach. Every view lookup in this class goes through its
	 * findViewById, including views of this fragment's own layout, so lookups work only once that
	 * layout is attached to the activity window.
	 */
	private Activity actContext;
	/**
	 * Id of the shown app user, taken from the argument Address. Label assignment, label removal
	 * and refresh use it. In updateContactDetailView the value "-1" stops all drawing after the
	 * header title is set.
	 */
	private String mUserId;
	private View view;

	/**
	 * Heart animation of the main card, assigned in setContactLabel. onAnimationEnd and the
	 * failure path of RemoveFavoriteFromUser set its progress.
	 */
	LottieAnimationView animationView;
	private LottieAnimationView mUserFavorite;
	private LinearLayout mOnCallShiftLayout;

	private ImageView mHeaderLeft;
	private TextView mHeaderCentre;
	private TextView mLastSeenTv;

	private FrameLayout mContactVideoCall;
	private FrameLayout mContactCall;
	private FrameLayout mContactMessage;
	private FrameLayout mContactTag;
	private TextView mContactMessageTextView;
	private LinearLayout contactCallMsgTag;

	private ImageView mUserIcon;
	private LottieAnimationView mEleveltwoFavorite, mElevelOneFavorite;
	private TextView mUserPractice,staticTextViewPractice, mUserRole, mUserFullName, mUserDepartment,coveredBy, mUserLocation,
			mElabelOneFullName, mElabelOnePractice, mElabelOneRole, mElabelOneLocation, mElabelOneDepartment,
			mElabelTwoFullName, mElabelTwoPractice, mElabelTwoRole,
			mElabelTwoLocation, mElabelTwoDepartment, mUserClinetType, mElabelOneClientType, mElabelTwoClientType, mEscalationPathLabel;
	
	private LinearLayout mEscalationLayout;

	private RelativeLayout mEscalationLayoutOne, mEscalationLayoutTwo;

	private ImageView mUserMcIcon, mUserOnCallIcon, mElabelOneMcIcon,  mElabelOneOnCallIcon, mElabelTwoMcIcon, mElabelTwoOnCallIcon,mElabelTwoIcon, mElabelOneIcon;

	private UserAvtarDownloader userAvtarDownloader;

	private LinearLayout tagLayout;

	private LinearLayout mElabelTwoTagLayout, mElabelOneTagLayout;
	private CardView user007Card;

	private PopupWindow mLebelPopup;

	private ListView mAllLebelList;

	private MCLabelListAdapter mLebelAdapter;

	private TextView mlabelNew, mlabelSelectionDone,mlabelHeader;

	private View coveredByView;

	private TextView mNewlabelCancel;

	private TextView mNewlabelOk;
	private LottieAnimationView fav_animation_view_virtualUser;

	private EditText mNewlabelName;
	private ImageButton mSteelGreen;
	private ImageButton mGreen;
	private ImageButton mSkyBlue;
	private ImageButton mPurple;
	private ImageButton mSteelBlue;
	private ImageButton mOrange;
	private ImageButton mYellow;
	private ImageButton mRed;
	private ImageButton mGray;
	/**
	 * Colour index chosen in the new-label popup. Values 0 to 8 follow the button order in
	 * label_click_Listener and match the ids setLabelBackGround understands. newlabelPopup resets
	 * it to -1, which createNewLabel refuses.
	 */
	private int labelcolor;
	/**
	 * Labels the current user does not have yet. GetLabelList fills it and CreateNewLabel rebuilds
	 * it on tablets. On tablets it backs the list inside the new-label popup, where tapping a row
	 * assigns that label.
	 */
	private ArrayList<ContactLabel> mAvailablelabelList = new ArrayList<>();
	private PopupWindow mNewlabelPopup;
	/**
	 * Set in onStart only when no Address argument was found. A non-null id switches
	 * updateContactDetailView and onClick to native-contact handling.
	 */
	private String mNativeContactId;
	private String mNativeContactNumber;
	private String mNativeContactName;
	private String mNativeContactNumberType;

	/**
	 * Selects the SIM phone book instead of the phone's when loading the photo and when building
	 * the tablet message Contact.
	 */
	private boolean mIsSimContact;
	private TextView name007;
	private TextView department007;
	private ContactDetailsRefreshListener mAutoRefreshListener;
	private CardView mEscalationCardOne,mEscalationCardTwo;
	/**
	 * Read from the is_from_message argument. On tablets it shows the back arrow and routes its
	 * click to mBackButtonPressCallback instead of finishing the activity.
	 */
	private boolean isFromMessage;
	private MessageListeners.OnBackButtonPressed mBackButtonPressCallback;
	/**
	 * Set with isfavorite when the shown label list holds "Favorite"; cleared only after a
	 * successful RemoveFavoriteFromUser.
	 */
	private boolean isfavoriteVirtualUser;
	private OnLabelChangeListener mOnLabelChange;

	/**
	 * Shared handler for the nine colour buttons and the OK and Cancel buttons of the new-label
	 * popup. A colour click stores its index and clears every border before marking the chosen
	 * button, so exactly one button carries the border.
	 */
	private final OnClickListener label_click_Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MCUtil.performClickVibrate();
			// Trimmed before the duplicate check, validation and creation, so leading or trailing
			// spaces never make a name count as new.
			String labelName = mNewlabelName.getText().toString().trim();
			int clickId = v.getId();
			if (clickId == R.id.steel_green_button) {
				labelcolor = 0;
				removeAllBorder();
				mSteelGreen.setImageResource(R.drawable.border_without_bg);
			} else if (clickId == R.id.green_button) {
				labelcolor = 1;
				removeAllBorder();
				mGreen.setImageResource(R.drawable.border_without_bg);
			} else if (clickId == R.id.sky_blue_button) {
				labelcolor = 2;
				removeAllBorder();
				mSkyBlue.setImageResource(R.drawable.border_without_bg);
			} else if (clickId == R.id.purple_button) {
				labelcolor = 3;
				removeAllBorder();
				mPurple.setImageResource(R.drawable.border_without_bg);
			} else if (clickId == R.id.steel_blue_button) {
				labelcolor = 4;
				removeAllBorder();
				mSteelBlue.setImageResource(R.drawable.border_without_bg);
			} else if (clickId == R.id.orange_button) {
				labelcolor = 5;
				removeAllBorder();
				mOrange.setImageResource(R.drawable.border_without_bg);
			} else if (clickId == R.id.yellow_button) {
				labelcolor = 6;
				removeAllBorder();
				mYellow.setImageResource(R.drawable.border_without_bg);
			} else if (clickId == R.id.red_button) {
				labelcolor = 7;
				removeAllBorder();
				mRed.setImageResource(R.drawable.border_without_bg);
			} else if (clickId == R.id.grey_button) {
				labelcolor = 8;
				removeAllBorder();
				mGray.setImageResource(R.drawable.border_without_bg);
			} else if (clickId == R.id.new_label_ok) {
				// A name already in storage is refused before validation. A storage failure is
				// only printed, and the popup stays open.
				try {
					if (MobileCare.getMCStorage().isLabelExist(labelName)) {
						Toast.makeText(actContext, R.string.msg_label_already_created, Toast.LENGTH_SHORT)
								.show();
					} else if (MCUtil.validateLabel(labelName)) {
						createNewLabel(labelName, labelcolor);
					} else {
						Toast.makeText(actContext, R.string.err_msg_new_label, Toast.LENGTH_SHORT).show();
					}
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}

			} else if (clickId == R.id.new_label_cancel) {
				// On tablets the keyboard is hidden first, using the OK button's window, before
				// the popup closes.
				if (MobileCare.sIsTablet) {
					MCUtil.hideKeyboard(actContext, mNewlabelOk);
				}
				mNewlabelPopup.dismiss();
			}
		}
	};

	/**
	 * Address currently drawn on screen. It starts as mUserDetails and is replaced by each
	 * non-null GetuserDetailsTask result. Click handling, the label lists and the refresh listener
	 * read this field.
	 */
	private Address mUSerDetail;

	/**
	 * Address resolved from the arguments. JSON under user_details_json is tried first and the
	 * Parcelable under user_details is the fallback. Once non-null it is not parsed again.
	 */
	private Address mUserDetails;
	private Bundle args;

	/**
	 * Row width limit for on-call shift chips. It holds the parent's width from its first layout
	 * pass, or the display estimate from calculateOnCallShiftLayoutWidth if that width is still 0
	 * when chips are added.
	 */
	private int screenWidth;
	/**
	 * Running width of the chips in the current shift row; reset to 0 by setOnCallShiftView before
	 * a layout starts.
	 */
	private int currentWidth;

	LottieAnimationView animationViewVirtual;
	/**
	 * Inflates the unify or the standard layout by app mode. It resolves the user early so the FCM
	 * status can be sent; view binding and drawing wait until onStart.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mContentView;
		if(MobileCare.getAppMode()==MobileCare.APP_MODE_UNIFY) {
			mContentView = inflater.inflate(R.layout.contact_detail_unify, container, false);
		}
		else {
			mContentView = inflater.inflate(R.layout.contact_detail, container, false);
		}
		args = getArguments();
		if (args != null) {
			if (args.containsKey("user_details_json")) {
				String mUserDetailJson = args.getString("user_details_json",null);
				// The JSON is parsed only while mUserDetails is still null; a null or blank string
				// is skipped and leaves the Parcelable as the fallback.
				if(mUserDetails==null) {
					if(mUserDetailJson != null && !mUserDetailJson.isBlank()) {
						Gson gson = new Gson();
						mUserDetails = gson.fromJson(mUserDetailJson,Address.class);
					}
				}
			}
			if (mUserDetails == null) {
				if (args.containsKey("user_details")) {
					mUserDetails = args.getParcelable("user_details");
				}
			}
			// For a resolved user, the FCM manager is given the user's id and sent only when
			// checkReceiversFcmStatus accepts this Address.
			if (mUserDetails != null) {
				mUserId = mUserDetails.getUserId();
				if (FcmManager.checkReceiversFcmStatus(mUserDetails)) {
					FcmManager.getInstance().setUserId(mUserId).send();
				}
			}
		}
		LogAdapter.debug(TAG, "In ContactDetailsFragment");
		return mContentView;
	}
	
	/**
	 * Shows or hides the last-seen line from a user's status. Status 1 uses the online green
	 * colour and 2 the busy red; 0, 3 and 4 hide the line. Any other value leaves it as it was. A
	 * formatting failure is printed, not thrown.
	 */
	private  void setLastSeenStatus(Address contact) {
		int status = contact.getMCStatus();
		switch (status) {
			case 1:
				if (mLastSeenTv != null) {
					mLastSeenTv.setVisibility(View.VISIBLE);
					try {
						MCUtil.setLastSeenTime(actContext, mLastSeenTv, contact.getLastActiveTime(), actContext.getResources().getColor(R.color.online_green), null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:
				if (mLastSeenTv != null) {
					mLastSeenTv.setVisibility(View.VISIBLE);
					try {
						MCUtil.setLastSeenTime(actContext, mLastSeenTv, contact.getLastActiveTime(), actContext.getResources().getColor(R.color.busy_red), null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 0:
			case 3:
			case 4:
				if (mLastSeenTv != null) {
					mLastSeenTv.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Keeps the activity for all lookups and picks up the two optional host interfaces. A host
	 * that does not implement one leaves that field null instead of failing.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;
		try {
			mOnLabelChange = (OnLabelChangeListener) activity;
		} catch (ClassCastException e) {
			// do nothing
		}
		try {
			mBackButtonPressCallback = (MessageListeners.OnBackButtonPressed)  activity;
		} catch (ClassCastException e) {
			// do nothing
		}
	}

	/**
	 * Runs on every start. The parent stays invisible until setUserFullDetail or
	 * setViewsForNativeContact shows it. Without arguments only the back arrow is hidden and the
	 * screen stays blank.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mContactDetailParent = (LinearLayout) actContext.findViewById(R.id.contact_detail_parent_view);
		mContactDetailParent.setVisibility(View.INVISIBLE);
		// initViews must run before updateContactDetailView, because it assigns the header and the
		// action buttons that drawing uses.
		if (args != null) {
			isFromMessage = args.getBoolean("is_from_message", false);
			initViews();
			if (args.containsKey("user_details_json")) {
				String mUserDetailJson = args.getString("user_details_json",null);
				if(mUserDetails==null) {
					if(mUserDetailJson != null && !mUserDetailJson.isBlank()) {
						Gson gson = new Gson();
						mUserDetails = gson.fromJson(mUserDetailJson,Address.class);
					}
				}
			}
			if (mUserDetails == null) {
				if (args.containsKey("user_details")) {
					mUserDetails = args.getParcelable("user_details");
				}
			}

			// No Address means a native contact. Its id, name, number, number type and SIM flag
			// come from the arguments.
			if (mUserDetails == null) {
				mNativeContactId = args.getString("native_contact_id");
				mNativeContactName = args.getString("native_contact_name");
				mNativeContactNumber = args.getString("native_contact_no");
				mNativeContactNumberType = args.getString("native_contact_no_type");
				mIsSimContact = args.getBoolean("native_is_sim_contact", false);
			} else {
				mUserId = mUserDetails.getUserId();
			}

			userAvtarDownloader = UserAvtarDownloader.getInstance();
			// The shared downloader gets the avatar placeholder only for app users; native
			// contacts load their photo through MCPBController.
			if (mNativeContactId == null) {
				Bitmap mPlaceholder = BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar);
				userAvtarDownloader.setPlaceholder(mPlaceholder);
			}
			updateContactDetailView();
		}else {
			mHeaderLeft = (ImageView) actContext.findViewById(R.id.title_left_view);
			mHeaderLeft.setVisibility(View.GONE);
			mContactDetailParent.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The listener is created once and reused, so onPause removes the same instance that was
	 * registered here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mAutoRefreshListener == null) {
			mAutoRefreshListener = new ContactDetailsRefreshListener();
		}
		MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);

	}

	/**
	 * initialize view.
	 */
	public void initViews() {
		// Binds every view of the header, action row and main card through the activity. onStart
		// calls it before drawing. The observer below records the parent's width once after its
		// first layout pass and then unregisters itself.
		ViewTreeObserver obs = mContactDetailParent.getViewTreeObserver();
		if (obs.isAlive()) {
			obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					screenWidth = mContactDetailParent.getWidth();
					mContactDetailParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
		mHeaderLeft = (ImageView) actContext.findViewById(R.id.title_left_view);
		mHeaderCentre = (TextView) actContext.findViewById(R.id.title_centre_view);
		mLastSeenTv = (TextView) (actContext.findViewById(R.id.lastSeenTv));
		// Draws the last-seen line from the stored copy of the user before fresh data arrives. Any
		// lookup failure is swallowed, and setUserDetail redraws the line later.
		if (mUserDetails != null) {
			try {
				Address mUser = MobileCare.getMCStorage().getUserById(mUserDetails.getUserId());
				setLastSeenStatus(mUser);
			} catch (Exception ignored) {

			}
		}

		mHeaderLeft.setOnClickListener(this);
		// On tablets the back arrow appears only when the screen was opened from a message. On
		// phones its visibility is left as the layout defines it.
		if (MobileCare.sIsTablet) {
			if (isFromMessage) {
				mHeaderLeft.setVisibility(View.VISIBLE);
			} else {
				mHeaderLeft.setVisibility(View.INVISIBLE);
			}

		}
		mContactVideoCall = (FrameLayout) actContext.findViewById(R.id.contact_video_call);
		mContactCall = (FrameLayout) actContext.findViewById(R.id.contact_call);
		mContactMessage = (FrameLayout) actContext.findViewById(R.id.contact_message);
		mContactMessageTextView = (TextView) actContext.findViewById(R.id.contact_message_text_view);
		mContactTag = (FrameLayout) actContext.findViewById(R.id.contact_tag);
		contactCallMsgTag = (LinearLayout) actContext.findViewById(R.id.contact_call_msg_tag);
		mContactVideoCall.setOnClickListener(this);
		mContactCall.setOnClickListener(this);
		mContactMessage.setOnClickListener(this);
		mContactTag.setOnClickListener(this);

		mEscalationLayout = (LinearLayout) actContext.findViewById(R.id.escalation_layout);
		mEscalationPathLabel=(TextView) actContext.findViewById(R.id.escalation_path_label);
		mUserIcon = (ImageView) actContext.findViewById(R.id.contact_detail_profile_icon);
		mUserFullName = (TextView) actContext.findViewById(R.id.contact_detail_full_name);
		// In unify mode a long full name can scroll inside its TextView.
		if(MobileCare.getAppMode()==MobileCare.APP_MODE_UNIFY) {
			mUserFullName.setMovementMethod(new ScrollingMovementMethod());
		}
		mUserPractice = (TextView) actContext.findViewById(R.id.contact_details_practice);
		mUserRole = (TextView) actContext.findViewById(R.id.contact_details_role);
		mUserDepartment = (TextView) actContext.findViewById(R.id.contact_detail_department);
		mUserLocation = (TextView) actContext.findViewById(R.id.contact_details_location);
		tagLayout = (LinearLayout) actContext.findViewById(R.id.contact_detail_tag_layout);
		mUserMcIcon = (ImageView) actContext.findViewById(R.id.msg_status_icon_detail);
		mUserOnCallIcon = (ImageView) actContext.findViewById(R.id.call_status_icon_detail);
		mUserClinetType = (TextView) actContext.findViewById(R.id.contact_client_type_detail);
		staticTextViewPractice=(TextView) actContext.findViewById(R.id.textview_contact_details_practice);
		staticTextViewLocation=(TextView) actContext.findViewById(R.id.textview_contact_details_location);
		view = actContext.findViewById(R.id.view);

		mUserFavorite = (LottieAnimationView) actContext.findViewById(R.id.fav_animation_view);
		mOnCallShiftLayout = (LinearLayout) actContext.findViewById(R.id.contact_details_oncall_layout);
		user007Card = (CardView) actContext.findViewById(R.id.incharge_card);
		fav_animation_view_virtualUser=(LottieAnimationView) actContext.findViewById(R.id.fav_animation_view_virtualUser);
		coveredBy=(TextView) actContext.findViewById(R.id.covered_by);
		coveredByView=actContext.findViewById(R.id.covered_by_view);
		name007 = (TextView) actContext.findViewById(R.id.name_007);
		department007 = (TextView) actContext.findViewById(R.id.department_007);
	}

	/**
	 * Sets the header title first, so even the "-1" user id gets a titled but empty screen. App
	 * users are drawn from the stored Address and then refetched; native contacts get the reduced
	 * layout.
	 */
	private void updateContactDetailView() {
		String hos_cat = actContext.getResources().getString(R.string.details);
		mHeaderCentre.setText(hos_cat);
		if (mUserId != null && mUserId.equalsIgnoreCase("-1")) {
			return;
		}
		showVideoIfAvailable();
		if (mNativeContactId == null) {
			mUSerDetail = mUserDetails;
			setUserFullDetail(mUSerDetail);
			fetchUserDetails();
		} else {
			setViewsForNativeContact();
		}
	}

	/**
	 * Video calling is offered only when the licence enables video and it has not expired.
	 */
	private void showVideoIfAvailable() {
		if (MCLicenseManager.isVideoEnabled() && !MCLicenseManager.isVideoExpired()) {
			mContactVideoCall.setVisibility(View.VISIBLE);

		} else {
			mContactVideoCall.setVisibility(View.GONE);

		}
	}

	/**
	 * For a user that isCovering007, the User007's id is fetched instead of the user's own.
	 * Without any id nothing starts. GetuserDetailsTask replaces mUSerDetail with the result and
	 * redraws.
	 */
	private void fetchUserDetails() {
		String mUpdateUserId;
		if (mUSerDetail != null && mUSerDetail.isCovering007()) {
			mUpdateUserId = mUSerDetail.getUser007().getUserId();
		} else {
			mUpdateUserId = mUserId;
		}
		if (mUpdateUserId != null) {
			new GetuserDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUpdateUserId);
		}
	}

	/**
	 * Reduces the screen to name, number and photo for a phone or SIM contact. Escalation, video,
	 * tag, favourite, practice, location, on-call and User007 views are hidden.
	 */
	private void setViewsForNativeContact() {
		mContactDetailParent.setVisibility(View.VISIBLE);
		mEscalationPathLabel.setVisibility(View.GONE);
		mContactVideoCall.setVisibility(View.GONE);
		hideUser007View();
		// Without a valid AnyDoc licence messaging is hidden and the call button keeps its layout
		// state. Otherwise, without a valid IPBX licence the call button is hidden and the message
		// button relabelled. With both licences the call button is shown.
		if(!MCLicenseManager.isAnyDocEnabled() || MCLicenseManager.isAnyDocExpired()) {
			mContactMessage.setVisibility(View.GONE);
		}
		else if(!MCLicenseManager.isIPBXEnabled() || MCLicenseManager.isIPBXExpired()) {
			mContactCall.setVisibility(View.GONE);
			mContactMessageTextView.setText(R.string.message);
		}
		else {
			mContactCall.setVisibility(View.VISIBLE);
		} //message will always available for any doc
		mContactTag.setVisibility(View.GONE);
		mUserFavorite.setVisibility(View.GONE);
		mUserFullName.setText(mNativeContactName);
		mUserPractice.setVisibility(View.GONE);
		mUserRole.setVisibility(View.VISIBLE);
		mUserLocation.setVisibility(View.GONE);
		mUserOnCallIcon.setVisibility(View.GONE);
		mUserClinetType.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		staticTextViewPractice.setVisibility(View.GONE);
		staticTextViewLocation.setVisibility(View.GONE);
		mUserMcIcon.setImageResource(R.drawable.secure_msg);

		// An id containing "+" is treated as a phone number and the photo is looked up by number.
		// Otherwise the id must parse as a long row id; a parse or load failure leaves the default
		// avatar set just before.
		if (mNativeContactId.contains("+")) {
			String filterPhoneNumber = MCUtil.extractPhoneNumber(mNativeContactId);
			MCPBController.getInstance().loadContactPhoto(actContext, filterPhoneNumber, mUserIcon, mNativeContactName);
		} else {
			mUserIcon.setImageResource(R.drawable.avatar);
			try {
				if (mIsSimContact) {
					MCPBController.getInstance().loadContactPhoto(actContext, Long.parseLong(mNativeContactId),
							PhoneBookType.SIM, mUserIcon, mNativeContactName);
				} else {
					MCPBController.getInstance().loadContactPhoto(actContext, Long.parseLong(mNativeContactId),
							PhoneBookType.PHONE, mUserIcon, mNativeContactName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The number type is prefixed directly unless it is null, empty or the text "null". For
		// example, type "Home" and number "123" display as "Home123".
		if (mNativeContactNumberType != null && mNativeContactNumberType.length() > 0
				&& !mNativeContactNumberType.equalsIgnoreCase("null")) {
			mUserRole.setText(mNativeContactNumberType + mNativeContactNumber);
		} else {
			mUserRole.setText(mNativeContactNumber);
		}

	}

	/**
	 * @param result
	 *            - Labels that can be assigned to the user.
	 * @param point
	 *            - Position of the pop-up on tablets.
	 * @param x
	 *            - Width reference for the pop-up on tablets.
	 */
	private void showLabelPopup(ArrayList<ContactLabel> result, Point point, int x) {
		// Shows the picker of labels the user lacks; nothing is shown once the activity is
		// finishing. On tablets the popup is x * 2 wide and placed at point; on phones it spans
		// the width at the bottom. Picking a row assigns that label to mUserId, and "new" swaps to
		// the new-label popup.
		if (actContext.isFinishing()) {
			return;
		}
		LayoutInflater layoutInflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView;

		if (MobileCare.sIsTablet) {
			customView = layoutInflater.inflate(R.layout.cont_lebel_selection_screen, null);

			mLebelPopup = new PopupWindow(customView, x * 2, LayoutParams.WRAP_CONTENT, true);
		} else {
			customView = layoutInflater.inflate(R.layout.cont_filter_selection_screen, null);
			mLebelPopup = new PopupWindow(customView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		}
		// A non-null background together with outside touch lets a tap outside the popup dismiss
		// it.
		mLebelPopup.setBackgroundDrawable(new BitmapDrawable());
		mLebelPopup.setOutsideTouchable(true);
		if (MobileCare.sIsTablet) {
			mLebelPopup.showAtLocation(customView, 0, point.x, point.y);
		} else {
			mLebelPopup.showAtLocation(customView, Gravity.BOTTOM, 0, 0);
		}
		mAllLebelList = (ListView) customView.findViewById(R.id.filter_list);
		mLebelAdapter = new MCLabelListAdapter(actContext, result, mAllLebelList);
		mAllLebelList.setAdapter(mLebelAdapter);
		mAllLebelList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				MCUtil.performClickVibrate();
				// Indexes the same list the adapter shows, so the tapped position maps to the
				// right label.
				ContactLabel label = result.get(position);
				setUserLabel(label.getLabelId(), mUserId);
				mLebelPopup.dismiss();
			}
		});

		mlabelNew = (TextView) customView.findViewById(R.id.filter_selection_new);
		mlabelNew.setVisibility(View.VISIBLE);
		mlabelNew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				mLebelPopup.dismiss();
				newlabelPopup();
			}
		});

		// The Done row is restyled as a back arrow captioned with the Label string; tapping it
		// only closes the popup.
		mlabelSelectionDone = (TextView) customView.findViewById(R.id.filter_selection_done);
		Drawable img = getResources().getDrawable( R.drawable.arrow_back_black );
		mlabelSelectionDone.setCompoundDrawablesWithIntrinsicBounds(img , null, null, null);
		mlabelSelectionDone.setText(getResources().getString(R.string.label));

		mlabelSelectionDone.setCompoundDrawablePadding(10);
		mlabelSelectionDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				mLebelPopup.dismiss();
			}
		});
	}

	/**
	 * Assigns the label on the server off the main thread. On success SetLabelToUser refetches the
	 * user, which redraws the chips and hearts.
	 */
	private void setUserLabel(int labelId, String userId) {
		SetLabelToUser labeltoUser = new SetLabelToUser(labelId, userId);
		labeltoUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Opens the create-label popup. On tablets it is as wide as the call/message/tag row; on
	 * phones it is full width. On tablets it also lists mAvailablelabelList, so an existing label
	 * can be assigned from the same popup.
	 */
	private void newlabelPopup() {
		int width = contactCallMsgTag.getRight() - contactCallMsgTag.getLeft();
		LayoutInflater layoutInflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = layoutInflater.inflate(R.layout.new_filter_label_screen, null);

		if (MobileCare.sIsTablet) {
			mNewlabelPopup = new PopupWindow(customView, width, LayoutParams.WRAP_CONTENT, true);
		} else {
			mNewlabelPopup = new PopupWindow(customView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		}
		mNewlabelPopup.setBackgroundDrawable(new BitmapDrawable());
		mNewlabelPopup.setOutsideTouchable(true);
		mNewlabelPopup.showAtLocation(customView, Gravity.CENTER, 0, 0);
		mNewlabelName = (EditText) customView.findViewById(R.id.new_label_name);
		loadColorView(customView);
		mNewlabelOk = (TextView) customView.findViewById(R.id.new_label_ok);
		mNewlabelOk.setOnClickListener(label_click_Listener);
		mNewlabelCancel = (TextView) customView.findViewById(R.id.new_label_cancel);
		mNewlabelCancel.setOnClickListener(label_click_Listener);
		if (MobileCare.sIsTablet) {
			mAllLebelList = (ListView) customView.findViewById(R.id.available_label_list);
			mAllLebelList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					MCUtil.performClickVibrate();
					ContactLabel label = mAvailablelabelList.get(position);
					setUserLabel(label.getLabelId(), mUserId);
					mNewlabelPopup.dismiss();
				}
			});
			mLebelAdapter = new MCLabelListAdapter(actContext, mAvailablelabelList, mAllLebelList);
			mAllLebelList.setAdapter(mLebelAdapter);
		}

		// Reset on each opening, so a colour must be picked in this popup before OK can create a
		// label.
		labelcolor = -1;
	}

	/**
	 * Rebinds the nine colour buttons from the freshly inflated popup; removeAllBorder and
	 * label_click_Listener act on these references.
	 */
	private void loadColorView(View customView) {
		mSteelGreen = (ImageButton) customView.findViewById(R.id.steel_green_button);
		mGreen = (ImageButton) customView.findViewById(R.id.green_button);
		mSkyBlue = (ImageButton) customView.findViewById(R.id.sky_blue_button);
		mPurple = (ImageButton) customView.findViewById(R.id.purple_button);
		mSteelBlue = (ImageButton) customView.findViewById(R.id.steel_blue_button);
		mOrange = (ImageButton) customView.findViewById(R.id.orange_button);
		mYellow = (ImageButton) customView.findViewById(R.id.yellow_button);
		mRed = (ImageButton) customView.findViewById(R.id.red_button);
		mGray = (ImageButton) customView.findViewById(R.id.grey_button);
		mSteelGreen.setOnClickListener(label_click_Listener);
		mGreen.setOnClickListener(label_click_Listener);
		mSkyBlue.setOnClickListener(label_click_Listener);
		mPurple.setOnClickListener(label_click_Listener);
		mSteelBlue.setOnClickListener(label_click_Listener);
		mOrange.setOnClickListener(label_click_Listener);
		mYellow.setOnClickListener(label_click_Listener);
		mRed.setOnClickListener(label_click_Listener);
		mGray.setOnClickListener(label_click_Listener);
	}

	/**
	 * Resource id 0 clears each button's image, which removes the selection border from all nine.
	 */
	private void removeAllBorder() {
		mSteelGreen.setImageResource(0);
		mGreen.setImageResource(0);
		mSkyBlue.setImageResource(0);
		mPurple.setImageResource(0);
		mSteelBlue.setImageResource(0);
		mOrange.setImageResource(0);
		mYellow.setImageResource(0);
		mRed.setImageResource(0);
		mGray.setImageResource(0);
	}

	/**
	 * Requires a non-empty name and a colour other than -1, otherwise it shows a toast. The new id
	 * is the stored maximum plus one, so a maximum of 7 gives id 8. Phones close the popup at
	 * once; tablets keep it open so CreateNewLabel can refresh its list.
	 */
	private void createNewLabel(String labelName, int labelColor) {
		if (labelName.length() > 0) {
			if (labelColor != -1) {
				if (!MobileCare.sIsTablet) {
					mNewlabelPopup.dismiss();
				}
				try {
					int labelId = MobileCare.getMCStorage().getMaxLabelId() + 1;
					CreateNewLabel mCreateNewLabel = new CreateNewLabel();
					mCreateNewLabel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ContactLabel(labelName,
							labelId, labelColor));
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(actContext, R.string.msg_select_label_color, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(actContext, R.string.enter_label_name, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes the fetched user's presence into local storage; a storage failure is only logged.
	 */
	private void refreshDBContact(Address userDetails) {
		try {
			MobileCare.getMCStorage().updateUserPresence(userDetails);

		} catch (UnavailableStorageException e) {
			LogAdapter.trace("refreshDBContacts", e);
		}
	}

	
	/**
	 * Fallback row width from the display. Phones use the full width and tablets two thirds, with
	 * integer division. For example, 1800 px on a tablet gives 1200.
	 */
	private  void calculateOnCallShiftLayoutWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		actContext.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (MobileCare.sIsTablet) {
			screenWidth = (metrics.widthPixels * 2) / 3;
		} else {
			screenWidth = metrics.widthPixels;
		}
	}

	/**
	 * A null Address changes nothing, so on a first load the screen stays hidden. In MC mode it
	 * also draws escalation and on-call cards. For contact type "1", read from mUSerDetail (which
	 * every caller passes in), video and message are hidden.
	 */
	private void setUserFullDetail(Address userDetail) {
		if (userDetail == null) {
			return;
		}
		mContactDetailParent.setVisibility(View.VISIBLE);
		createUserDetailView(userDetail);
		if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
			setEscalationView(userDetail);
			setOnCallShiftView(userDetail);
		}
		if (mUSerDetail.getContactType() != null && mUSerDetail.getContactType().equals("1")) {
			mContactVideoCall.setVisibility(View.GONE);
			mContactMessage.setVisibility(View.GONE);
		} else {
			showVideoIfAvailable();
			mContactMessage.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Acts only for on-call status 1 with a non-empty shift list. It shows the card, removes old
	 * chips and lays the shifts out in rows. Otherwise the on-call views keep their earlier state.
	 */
	private void setOnCallShiftView(Address userDetail) {
		if (userDetail.getOnCallStatus() == 1) {
			currentWidth = 0;
			ArrayList<String> shiftList = userDetail.getOnCallShifts();
			if (shiftList != null && !shiftList.isEmpty()) {

				mOnCallShiftLayout.setVisibility(View.VISIBLE);
				actContext.findViewById(R.id.card_contact_details_oncall_layout).setVisibility(View.VISIBLE);
				mOnCallShiftLayout.removeAllViews();
				for (String shift : shiftList) {
					addOnCallShiftView(shift);
				}
			}
		}
	}

	/**
	 * Builds one shift chip with the label border and a visible icon, then places it through the
	 * row-wrapping logic.
	 */
	private void addOnCallShiftView(String shiftName) {
		ContactLabelView mLabelView = new ContactLabelView(actContext, R.layout.contact_oncall_view_layout);
		mLabelView.setLabelText(shiftName);
		mLabelView.setLabelBackgroundResource(R.drawable.label_border);
		mLabelView.setLabelIconVisibility(View.VISIBLE);
		appendOnCallShiftView(mLabelView);

	}

	/**
	 * Adds chips to the last row until the running width reaches screenWidth - 10; the chip that
	 * reaches it starts a new row. Example with screenWidth 500 and chips of 200, 200 and 150:
	 * totals 200 and 400 stay on row one, and 550 >= 490, so the third chip opens row two with
	 * currentWidth 150.
	 */
	private void appendOnCallShiftView(ContactLabelView view) {
		LinearLayout mLinearLayout;
		if (mOnCallShiftLayout.getChildCount() == 0) {
			mLinearLayout = new LinearLayout(actContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp.setMargins(5, 5, 5, 5);
			mLinearLayout.setLayoutParams(lp);
			mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			mOnCallShiftLayout.addView(mLinearLayout);
		} else {
			mLinearLayout = (LinearLayout) mOnCallShiftLayout.getChildAt(mOnCallShiftLayout.getChildCount() - 1); // last child of parent
		}
		// Measuring with 0, 0 (unspecified) gives the chip's natural width before it is attached.
		view.measure(0,0);
		currentWidth = currentWidth + view.getMeasuredWidth();

		if (this.screenWidth == 0) {
			calculateOnCallShiftLayoutWidth();
		}

		if (currentWidth >= this.screenWidth - 10) {
			LinearLayout mLinearLayoutnew = new LinearLayout(actContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp.setMargins(5, 5, 5, 5);
			mLinearLayoutnew.setLayoutParams(lp);
			mLinearLayoutnew.setOrientation(LinearLayout.HORIZONTAL);
			mLinearLayoutnew.addView(view);
			mOnCallShiftLayout.addView(mLinearLayoutnew);
			this.currentWidth = view.getMeasuredWidth();
		} else {

			mLinearLayout.addView(view);
		}

	}


	/**
	 * for Escalation label.
	 */

	private void setEscalationView(Address userDetail) {
		// An entry with escalation label 1 fills the first card and one with label 2 the second;
		// other values are skipped. A later entry with the same label redraws that card, and
		// unmatched cards keep their layout state.
		ArrayList<Address> userEscalationPath = userDetail.getEscalationPath();
		if (userEscalationPath != null) {
			for (Address address : userEscalationPath) {
				mEscalationPathLabel.setText(R.string.lbl_escalation_path);
				int label = address.getEscalationLabel();
				switch (label) {
					case 1 :
						createElabelOneView(address);
						break;
					case 2 :
						createElabelTwoView(address);
						break;
					default :
						break;
				}
			}
		}
	}

	/**
	 * Looks up the second escalation card's views on each call and fills them as
	 * ESCALATION_TWO_CARD, so setUserDetail skips the header, label chips and inactive check for
	 * it.
	 */
	private void createElabelTwoView(Address userDetail) {
		mEscalationPathLabel.setVisibility(View.VISIBLE);
		mEscalationLayout.setVisibility(View.VISIBLE);
		mEscalationCardTwo=(CardView) actContext.findViewById(R.id.escalation_card_two);
		mEscalationCardTwo.setVisibility(View.VISIBLE);
		mEscalationLayoutTwo = (RelativeLayout) actContext.findViewById(R.id.esclation_label_two);
		mEscalationLayoutTwo.setVisibility(View.VISIBLE);
		mElabelTwoIcon = (ImageView) actContext.findViewById(R.id.esclation_label_two_profile_icon);
		mElabelTwoFullName = (TextView) actContext.findViewById(R.id.esclation_label_two_full_name);
		mElabelTwoPractice = (TextView) actContext.findViewById(R.id.esclation_label_two_practice);
		mElabelTwoRole = (TextView) actContext.findViewById(R.id.esclation_label_two_role);
		mElabelTwoDepartment = (TextView) actContext.findViewById(R.id.esclation_label_two_contact_department);
		mElabelTwoLocation = (TextView) actContext.findViewById(R.id.esclation_label_two_location);
		mElabelTwoTagLayout = (LinearLayout) actContext.findViewById(R.id.esclation_label_two_tag_layout);
		mElabelTwoMcIcon = (ImageView) actContext.findViewById(R.id.esclation_label_two_mc_icon);
		mElabelTwoClientType = (TextView) actContext.findViewById(R.id.esclation_label_two_client_type);
		mElabelTwoOnCallIcon = (ImageView) actContext.findViewById(R.id.esclation_label_two_oncall_icon);
		mEleveltwoFavorite = (LottieAnimationView) actContext.findViewById(R.id.esclation_label_two_favorite_view);
		setUserDetail(userDetail, mElabelTwoIcon, mElabelTwoFullName, mElabelTwoPractice, mElabelTwoRole,
				mElabelTwoDepartment, mElabelTwoLocation, mElabelTwoTagLayout, mElabelTwoMcIcon, mElabelTwoOnCallIcon,
				mEleveltwoFavorite, mElabelTwoClientType, ESCALATION_TWO_CARD);

	}

	/**
	 * Same as createElabelTwoView for the first escalation card, using ESCALATION_ONE_CARD.
	 */
	private void createElabelOneView(Address userDetail) {
		mEscalationPathLabel.setVisibility(View.VISIBLE);
		mEscalationLayout.setVisibility(View.VISIBLE);
		mEscalationCardOne=(CardView)actContext.findViewById(R.id.escalation_card_one);
		mEscalationCardOne.setVisibility(View.VISIBLE);
		mEscalationLayoutOne = (RelativeLayout) actContext.findViewById(R.id.esclation_label_one);
		mEscalationLayoutOne.setVisibility(View.VISIBLE);
		mElabelOneIcon = (ImageView) actContext.findViewById(R.id.esclation_label_one_profile_icon);
		mElabelOneFullName = (TextView) actContext.findViewById(R.id.esclation_label_one_full_name);
		mElabelOnePractice = (TextView) actContext.findViewById(R.id.esclation_label_one_practice);
		mElabelOneRole = (TextView) actContext.findViewById(R.id.esclation_label_one_role);
		mElabelOneDepartment = (TextView) actContext.findViewById(R.id.esclation_label_one_contact_department);
		mElabelOneLocation = (TextView) actContext.findViewById(R.id.esclation_label_one_location);
		mElabelOneTagLayout = (LinearLayout) actContext.findViewById(R.id.esclation_label_one_tag_layout);
		mElabelOneMcIcon = (ImageView) actContext.findViewById(R.id.esclation_label_one_mc_icon);
		mElabelOneClientType = (TextView) actContext.findViewById(R.id.esclation_label_one_client_type);
		mElabelOneOnCallIcon = (ImageView) actContext.findViewById(R.id.esclation_label_one_oncall_icon);
		mElevelOneFavorite = (LottieAnimationView) actContext.findViewById(R.id.esclation_label_one_favorite_view);
		setUserDetail(userDetail, mElabelOneIcon, mElabelOneFullName, mElabelOnePractice, mElabelOneRole,
				mElabelOneDepartment, mElabelOneLocation, mElabelOneTagLayout, mElabelOneMcIcon, mElabelOneOnCallIcon,
				mElevelOneFavorite, mElabelOneClientType, ESCALATION_ONE_CARD);
	}

	/**
	 * Wires the main heart toggle, then fills the main card. A user covering a User007 hides the
	 * main heart and shows the User007 name, department and separate heart. That heart adds or
	 * removes Favorite on the User007's id instead.
	 */
	private void createUserDetailView(final Address userDetail) {
		mUserFavorite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MCUtil.performClickVibrate();
				// isfavorite comes from setContactLabel. Removing rewinds the heart at once.
				// Adding plays it with progress 0; if the refreshed labels arrive while it still
				// plays, setContactLabel sets progress to 1, and onAnimationEnd leaves the heart
				// filled.
				if(isfavorite) {
					mUserFavorite.setProgress(0);
					try {
						new RemoveFavoriteFromUser(MobileCare.getMCStorage().getLabel("Favorite").getLabelId(), userDetail.getUserId(),false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userDetail);
					}catch (UnavailableStorageException e) {
						e.printStackTrace();
					}

				}
				else {
					try {
						progress=0;
						 mUserFavorite.playAnimation();
						setUserLabel(MobileCare.getMCStorage().getLabel("Favorite").getLabelId(), userDetail.getUserId());
					} catch (UnavailableStorageException e) {
						e.printStackTrace();
					}
				}
			}
		});
		if(MobileCare.getAppMode()==MobileCare.APP_MODE_UNIFY) {
			mEscalationPathLabel.setVisibility(View.GONE);
		}else {
			mEscalationPathLabel.setVisibility(View.VISIBLE);
		}


		// The main heart and tag button are hidden for a covering user, and the header shows the
		// formatted User007 name.
		if (userDetail != null && userDetail.isCovering007()) {
			mUserFavorite.setVisibility(View.GONE);
			User007 user007 = userDetail.getUser007();
			name007.setText(MCUtil.formatName("", user007.getFirstName(), user007.getLastName()));
			mHeaderCentre.setText("" + name007.getText().toString());
			department007.setText(user007.getDepartment());
			mContactTag.setVisibility(View.GONE);
			fav_animation_view_virtualUser.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					MCUtil.performClickVibrate();
					if (isfavoriteVirtualUser) {
						fav_animation_view_virtualUser.setProgress(0);
						try {
							new RemoveFavoriteFromUser(MobileCare.getMCStorage().getLabel("Favorite").getLabelId(), user007.getUserId(),true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Address) null);
						}catch (UnavailableStorageException e) {
							e.printStackTrace();
						}
					}
					else {
						try {
							progress=0;
							 fav_animation_view_virtualUser.playAnimation();
							setUserLabel(MobileCare.getMCStorage().getLabel("Favorite").getLabelId(), user007.getUserId());
						} catch (UnavailableStorageException e) {
							e.printStackTrace();
						}
					}
				}
			});

		} else {
			mUserFavorite.setVisibility(View.VISIBLE);
			hideUser007View();
		}

		// The main card always goes through setUserDetail as CONTACT_CARD, which also draws labels
		// and may finish the activity for an inactive user.
		setUserDetail(userDetail, mUserIcon, mUserFullName, mUserPractice, mUserRole, mUserDepartment, mUserLocation,
				tagLayout, mUserMcIcon, mUserOnCallIcon, mUserFavorite, mUserClinetType, CONTACT_CARD);
	}

	/**
	 * Hides the User007 card together with its covered-by caption and divider.
	 */
	private void hideUser007View() {
		user007Card.setVisibility(View.GONE);
		coveredBy.setVisibility(View.GONE);
		coveredByView.setVisibility(View.GONE);
	}

	/**
	 * Fills the views of the given card with the user's details.
	 */
	private void setUserDetail(Address userDetail, ImageView icon, TextView fullName, TextView practice, TextView role,
			TextView department, TextView location, LinearLayout tagLayout, ImageView msgIcon, ImageView callIcon,
			LottieAnimationView favIcon, TextView mClinetType, int cardId) {

		// Fills one card from an Address: name, avatar, practice, role and location by app mode,
		// then status icons. A department that is non-empty and not "null" is first written to
		// storage, and failures there are only printed.
		try {
			if (userDetail != null && userDetail.getDepartment() != null
					&& !userDetail.getDepartment().equalsIgnoreCase("null")
					&& !userDetail.getDepartment().equalsIgnoreCase("")) {

				MobileCare.getMCStorage().updateUserDepartment(userDetail);

			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		// The formatted name is both the visible name and the name handed to the avatar download.
		String userName = (MCUtil.formatName(userDetail.getTitle(), userDetail.getFirstName(),
				userDetail.getLastName()));
		userAvtarDownloader.downloadUserAvtar(userDetail.getUserId(), userDetail.getAvtarLastUpdatedTime(),
				icon, userName);
		fullName.setText(userName);
		if (cardId == CONTACT_CARD) {
			mHeaderCentre.setText("" + userName);
		}
		// Replaces the header just set with the User007 name that createUserDetailView placed in
		// name007.
		if (cardId == CONTACT_CARD && userDetail != null && userDetail.isCovering007()) {
			mHeaderCentre.setText("" + name007.getText().toString());
		}

		// In unify or mixed mode role is hidden on every card; the main card shows only a location
		// that is non-empty and not "null".
		if ((MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) ||
				MobileCare.isMCUnifyMixed()) {
			role.setVisibility(View.GONE);
			if (cardId == CONTACT_CARD) {
				practice.setVisibility(View.GONE);
				staticTextViewPractice.setVisibility(View.GONE);
				if (userDetail.getLocation() != null && userDetail.getLocation().trim().length() > 0
						&& !userDetail.getLocation().equalsIgnoreCase("null")) {
					location.setVisibility(View.VISIBLE);
					location.setText(userDetail.getLocation());
				} else {
					location.setVisibility(View.GONE);
					staticTextViewLocation.setVisibility(View.GONE);
				}
			}


		} else {
			if (cardId == CONTACT_CARD) {
				if (userDetail.getPractice() != null && userDetail.getPractice().trim().length() > 0
						&& !userDetail.getPractice().equalsIgnoreCase("null")) {
					// Contact type "1" hides practice (and, below, location) even when values are
					// present.
					if (userDetail.getContactType().equalsIgnoreCase("1")) {
						practice.setVisibility(View.GONE);
						staticTextViewPractice.setVisibility(View.GONE);
					} else {
						practice.setVisibility(View.VISIBLE);
						staticTextViewPractice.setVisibility(View.VISIBLE);
						practice.setText(userDetail.getPractice());
					}
				} else {
					practice.setVisibility(View.GONE);
					staticTextViewPractice.setVisibility(View.GONE);
				}
			}
			// A covering user never shows a role; others show it only when non-empty and not
			// "null".
			if (userDetail != null && !userDetail.isCovering007()) {
				if (userDetail.getRole() != null && userDetail.getRole().trim().length() > 0
						&& !userDetail.getRole().equalsIgnoreCase("null")) {
					role.setVisibility(View.VISIBLE);
					role.setText(userDetail.getRole());
				} else {
					role.setVisibility(View.GONE);
				}
			} else {
				role.setVisibility(View.GONE);
			}
			if (userDetail.getLocation() != null && userDetail.getLocation().trim().length() > 0
					&& !userDetail.getLocation().equalsIgnoreCase("null")) {
				if (userDetail.getContactType().equalsIgnoreCase("1")) {
					location.setVisibility(View.GONE);
					staticTextViewLocation.setVisibility(View.GONE);
				} else {
					location.setVisibility(View.VISIBLE);
					staticTextViewLocation.setVisibility(View.VISIBLE);
					location.setText(userDetail.getLocation());
				}
			} else {
				location.setVisibility(View.GONE);
				staticTextViewLocation.setVisibility(View.GONE);
			}
		}

		// Status 1 shows the online icon in MC mode but the grey away icon without a client type
		// in unify mode. Status 2 shows the busy icon and red client type. Statuses 0, 3 and 4
		// show away with no client type, and other values change nothing.
		int mcStatus = userDetail.getMCStatus();
		switch (mcStatus) {
		case 1:
			if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
				msgIcon.setImageResource(R.drawable.away_gray);
				mClinetType.setVisibility(View.GONE);
			} else {
				msgIcon.setImageResource(R.drawable.call_on);
				mClinetType.setVisibility(View.VISIBLE);
			}
			if (mLastSeenTv != null) {
				mLastSeenTv.setVisibility(View.VISIBLE);
				try {
					MCUtil.setLastSeenTime(actContext, mLastSeenTv, userDetail.getLastActiveTime(), actContext.getResources().getColor(R.color.online_green), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			MCUtil.setUserClientType(actContext, mClinetType, userDetail.getLoginDeviceType(),
					actContext.getResources().getColor(R.color.green));
			break;
		case 0:
		case 3:
		case 4:
			msgIcon.setImageResource(R.drawable.away_gray);
			mClinetType.setVisibility(View.GONE);
			if (mLastSeenTv != null) {
				mLastSeenTv.setVisibility(View.GONE);
			}
			break;
		case 2:
			msgIcon.setImageResource(R.drawable.red_busy);
			mClinetType.setVisibility(View.VISIBLE);
			MCUtil.setUserClientType(actContext, mClinetType, userDetail.getLoginDeviceType(),
					actContext.getResources().getColor(R.color.red));
			if (mLastSeenTv != null) {
				mLastSeenTv.setVisibility(View.VISIBLE);
				try {
					MCUtil.setLastSeenTime(actContext, mLastSeenTv, userDetail.getLastActiveTime(), actContext.getResources().getColor(R.color.busy_red), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}

		// On-call 1 shows the online icon and 0 hides it; other values leave the icon as it was.
		int onCallStatus = userDetail.getOnCallStatus();
		switch (onCallStatus) {
		case 1:
			callIcon.setImageResource(R.drawable.online_icon);
			callIcon.setVisibility(View.VISIBLE);
			break;
		case 0:
			callIcon.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// Contact type "1" replaces whatever status icon was just chosen with the department icon.
		if ((userDetail.getContactType() != null) && (userDetail.getContactType().equals("1"))) {
			msgIcon.setImageResource(R.drawable.ic_action_department);
		}
		// The department text is set only in MC mode and only for contact types other than "1".
		if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC &&
				!userDetail.getContactType().equalsIgnoreCase("1")) {
			department.setText(userDetail.getDepartment());
		}

		if (cardId == CONTACT_CARD) {
			setContactLabel(userDetail, tagLayout, userDetail.getLabelList(), favIcon);
		}
		// For an inactive main user, a toast names the inactive or deleted status and the host
		// activity is finished; a finish failure is ignored.
		if (cardId == CONTACT_CARD && !userDetail.isUserActive()){
			if (userDetail.getUserStatus() == UserStatus.INACTIVE.getId()){
				Toast.makeText(actContext, actContext.getResources().getString(R.string.user_inactive), Toast.LENGTH_SHORT).show();
			}else if (userDetail.getUserStatus() == UserStatus.DELETED.getId()){
				Toast.makeText(actContext, actContext.getResources().getString(R.string.user_deleted), Toast.LENGTH_SHORT).show();
			}
			try {
				getActivity().finish();
			}catch (Exception e){
			}
		}

	}

	/**
	 * Sorts the labels by their natural order and rebuilds the chips; a "Favorite" label fills
	 * both hearts instead of adding a chip. While a heart animation runs, the target only goes
	 * into progress for onAnimationEnd to apply. Otherwise the hearts are set directly, starting
	 * empty.
	 */
	private void setContactLabel(final Address userDetail, LinearLayout tagLayout,
			ArrayList<ContactLabel> labelList, LottieAnimationView favorite) {
		favorite.addAnimatorListener(this);
		fav_animation_view_virtualUser.addAnimatorListener(this);
		if (labelList != null) {
			Collections.sort(labelList);
		}
		tagLayout.removeAllViews();
		animationView=favorite;
		animationViewVirtual= fav_animation_view_virtualUser;
		if(animationView.isAnimating() ||fav_animation_view_virtualUser.isAnimating() ) {
			progress = 0;
		}else {
			animationView.setProgress(0f);
			fav_animation_view_virtualUser.setProgress(0f);
		}

		// The caption and wrapper appear when any label exists, and are hidden again when the only
		// label is Favorite. An empty or null list leaves them as before.
		if (labelList != null && labelList.size() > 0) {
			actContext.findViewById(R.id.textview_contact_detail_tag_layout).setVisibility(View.VISIBLE);
			actContext.findViewById(R.id.contact_detail_tag_layout_wrapper).setVisibility(View.VISIBLE);
			for (ContactLabel tag : labelList) {
				final TextView itemView = new TextView(actContext);
				itemView.setSingleLine(true);
				itemView.setEllipsize(TextUtils.TruncateAt.END);
				itemView.setMaxEms(15);
				itemView.setText(tag.getLabelName());
				setLabelBackGround(tag.getLabelColorId(), itemView);
				if(tag.getLabelName().equals("Favorite")) {
					isfavorite=true;
					isfavoriteVirtualUser=true;
					if(animationView.isAnimating() || fav_animation_view_virtualUser.isAnimating()) {
						progress = 1;

					}
					else {
						animationView.setProgress(1f);
						fav_animation_view_virtualUser.setProgress(1f);

					}
				}
				else {
					tagLayout.addView(itemView);

				}
				if(labelList.size()==1 && tag.getLabelName().equals("Favorite")) {
					actContext.findViewById(R.id.textview_contact_detail_tag_layout).setVisibility(View.GONE);
					actContext.findViewById(R.id.contact_detail_tag_layout_wrapper).setVisibility(View.GONE);
				}

				// Tapping a chip asks to remove that label by its displayed name; the Favorite
				// chip is never added, so it cannot be tapped.
				itemView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						MCUtil.performClickVibrate();
						String labelName = itemView.getText().toString();
						deleteLabelAlert(userDetail, labelName);

					}
				});
			}
		}

	}

	/**
	 * Asks for confirmation, then looks up the label's id by name and removes it from mUserId in
	 * the background. A storage failure is printed and nothing is removed.
	 */
	private void deleteLabelAlert(final Address userDetail, final String labelName) {
		final MCCustomDialog alertDialog = new MCCustomDialog(actContext,
				MCCustomDialog.TYPE_CONFIRM, true, getString(R.string.Delete),
				getString(R.string.delete_label) + labelName + getString(R.string.from_user));
		alertDialog.setConfirmationText(R.string.yes);
		alertDialog.setCancelText(R.string.no);
		alertDialog.setOnConfirmationListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
				try {
					ContactLabel mlabel = MobileCare.getMCStorage().getLabel(labelName);
					new RemoveLabelFromUser(mlabel.getLabelId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							userDetail);
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}
			}
		});

		alertDialog.setOnCancelListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Colours the label view according to its colour id.
	 */
	private void setLabelBackGround(int labelColor, TextView itemView) {
		// Colour ids 0 to 8 match the indexes chosen in the new-label popup. Each sets the text
		// colour, the box background and a cross icon drawn on the right. An unknown id gets only
		// the grey box and no cross.
		Drawable crossImage = null;
		switch (labelColor) {
		case 0:
			itemView.setTextColor(actContext.getResources().getColor(R.color.steel_green));
			itemView.setBackgroundResource(R.drawable.steel_green_box);
			crossImage = actContext.getResources().getDrawable(R.drawable.steel_green_cross);
			break;
		case 1:
			itemView.setTextColor(actContext.getResources().getColor(R.color.green));
			itemView.setBackgroundResource(R.drawable.green_box);
			crossImage = actContext.getResources().getDrawable(R.drawable.green_cross);
			break;
		case 2:
			itemView.setTextColor(actContext.getResources().getColor(R.color.royal_blue));
			itemView.setBackgroundResource(R.drawable.royal_blue_box);
			crossImage = actContext.getResources().getDrawable(R.drawable.royal_blue_cross);
			break;
		case 3:
			itemView.setTextColor(actContext.getResources().getColor(R.color.purple));
			itemView.setBackgroundResource(R.drawable.purple_box);
			crossImage = actContext.getResources().getDrawable(R.drawable.purple_cross);
			break;
		case 4:
			itemView.setTextColor(actContext.getResources().getColor(R.color.steel_blue));
			itemView.setBackgroundResource(R.drawable.steel_blue_box);
			crossImage = actContext.getResources().getDrawable(R.drawable.steel_blue_cross);
			break;
		case 5:
			itemView.setTextColor(actContext.getResources().getColor(R.color.orange));
			itemView.setBackgroundResource(R.drawable.orange_box);
			crossImage = actContext.getResources().getDrawable(R.drawable.orange_cross);
			break;
		case 6:
			itemView.setTextColor(actContext.getResources().getColor(R.color.orange));
			itemView.setBackgroundResource(R.drawable.yellow_box);
			crossImage = actContext.getResources().getDrawable(R.drawable.yellow_cross);
			break;
		case 7:
			itemView.setTextColor(actContext.getResources().getColor(R.color.red));
			itemView.setBackgroundResource(R.drawable.red_box);
			crossImage = actContext.getResources().getDrawable(R.drawable.red_cross);
			break;
		case 8:
			itemView.setTextColor(actContext.getResources().getColor(R.color.grey));
			itemView.setBackgroundResource(R.drawable.grey_box);
			crossImage = actContext.getResources().getDrawable(R.drawable.cross_icon);
			break;
		default:
			itemView.setBackgroundResource(R.drawable.grey_box);
			break;
		}
		itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, crossImage, null);
	}

	/**
	 * Dispatches clicks by view id: back arrow, video call, audio call, message, and the tag
	 * button that opens label selection.
	 */
	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		int clickView = v.getId();
		if (clickView == R.id.title_left_view) {
			if (MobileCare.sIsTablet && isFromMessage) {
				mBackButtonPressCallback.onBackButtonPressed();
			} else {
				getActivity().finish();
			}
		} else if (clickView == R.id.contact_video_call) {
			// For login device type 1, video calls need web calling enabled; otherwise a toast is
			// shown instead.
			if (this.mUSerDetail.getLoginDeviceType() == 1) {
				if (MCController.getInstance().isWebCallingEnabled()) {
					MCCallScreen.actionOutgoingCall(actContext, true, this.mUSerDetail.getFullName(),
							this.mUSerDetail.getUserId());
				} else {
					Toast.makeText(this.actContext, R.string.msg_we_calling_enabled, Toast.LENGTH_SHORT).show();
				}
			} else {
				MCCallScreen.actionOutgoingCall(this.actContext, true, this.mUSerDetail.getFullName(),
						this.mUSerDetail.getUserId());
			}
		} else if (clickView == R.id.contact_call|| clickView == R.id.contact_call_any_doc||
				clickView == R.id.audio_call_layout_any_doc || clickView == R.id.contact_call_label_any_doc) {
			// App users are called by phone number when the contact type is "1", otherwise by user
			// id. For login device type 1 the same web-calling check applies.
			if (this.mNativeContactId == null) {
				if (this.mUSerDetail.getLoginDeviceType() == 1) {
					if (MCController.getInstance().isWebCallingEnabled()) {
						if (this.mUSerDetail.getContactType() != null && this.mUSerDetail.getContactType().equals("1")) {
							MCCallScreen.actionOutgoingCall(this.actContext, false, this.mUSerDetail.getFullName(),
									this.mUSerDetail.getPhoneNumber());
						} else {
							MCCallScreen.actionOutgoingCall(this.actContext, false, this.mUSerDetail.getFullName(),
									this.mUSerDetail.getUserId());
						}

					} else {
						Toast.makeText(this.actContext, R.string.msg_we_calling_enabled, Toast.LENGTH_SHORT).show();
					}
				} else {
					if (this.mUSerDetail.getContactType() != null && this.mUSerDetail.getContactType().equals("1")) {
						MCCallScreen.actionOutgoingCall(this.actContext, false, this.mUSerDetail.getFullName(),
								this.mUSerDetail.getPhoneNumber());
					} else {
						MCCallScreen.actionOutgoingCall(this.actContext, false, this.mUSerDetail.getFullName(),
								this.mUSerDetail.getUserId());
					}
				}
			}

			else {
				// Native contacts are called by number, except for freemium app users, who get the
				// AnyDoc service message instead.
				if(MobileCare.getAppUser()!=null && MobileCare.getAppUser().isFreemiumUser()){
					MCUtil.showErrorMessageForFreemiumService(actContext,
							actContext.getResources().getString(R.string.lbl_anydoc),
							actContext.getResources().getString(R.string.error_message_on_any_doc), "", R.drawable.ic_call_white_36dp);
				}else {
					MCCallScreen.actionOutgoingCall(this.actContext, false, mNativeContactName, mNativeContactNumber);
				}
			}
		} else if (clickView == R.id.contact_message || clickView == R.id.contact_message_label_any_doc ||
				clickView == R.id.message_layout_any_doc || clickView == R.id.contact_message_any_doc) {
			if (this.mNativeContactId != null && MobileCare.getAppUser()!=null && MobileCare.getAppUser().isFreemiumUser()) {
				MCUtil.showErrorMessageForFreemiumService(actContext,
						actContext.getResources().getString(R.string.lbl_anydoc),
						actContext.getResources().getString(R.string.error_message_on_any_doc_messsage), "", R.drawable.ic_call_white_36dp);
			}else {
				// In unify mode an app user opens a chat with a Contact built from the current
				// details, using the id from getUserFromMultipleDomainUser.
				if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY && this.mNativeContactId == null) {
					Contact mContact = new Contact();
					mContact.setFirstName(this.mUSerDetail.getFirstName());
					mContact.setLastName(this.mUSerDetail.getLastName());
					mContact.setUserId(MCController.getInstance().getUserFromMultipleDomainUser(this.mUSerDetail.getUserId()));
					mContact.setTitle(this.mUSerDetail.getTitle());
					mContact.setMCStatus(MCUtil.getUserAwayStatus(this.mUSerDetail.getMCStatus()));
					mContact.setSipStatus(this.mUSerDetail.getSipStatus());
					MCChatScreen.actionViewChat(actContext, mContact, mContact.getUserId());
				} else {
					if (!MobileCare.sIsTablet) {
						if (this.mNativeContactId == null) {
							if (mUSerDetail != null && mUSerDetail.isCovering007()) {
								// A covering user whose id equals the signed-in user's id is
								// refused with a self-message toast.
								if (this.mUSerDetail.getUserId().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {

									Toast.makeText(actContext, actContext.getString(R.string.self_message_error), Toast.LENGTH_LONG).show();
									return;

								}
								// The tag joins the User007 first and last names with no
								// separator, so names "A" and "B" give "type::VU-AB".
								String tagName = "type::VU-"
										+ mUSerDetail.getUser007().getFirstName()+mUSerDetail.getUser007().getLastName();
								MCConversationScreen.actionComposeNewTagMessage(actContext, tagName,
										mUSerDetail.getUserId(), mUSerDetail.getTitle(), mUSerDetail.getFirstName(),
										mUSerDetail.getLastName(), false, MCUtil.getUserAwayStatus(mUSerDetail.getMCStatus()));
							} else {
								MCConversationScreen.actionComposeNewMessage(actContext, mUSerDetail.getUserId(),
										mUSerDetail.getTitle(), mUSerDetail.getFirstName(), mUSerDetail.getLastName(),
										false, MCUtil.getUserAwayStatus(mUSerDetail.getMCStatus()));
							}
						} else {
							// A native contact is messaged by number, with its name as the last
							// name and a fixed status of 1.
							MCConversationScreen.actionComposeNewMessage(actContext, mNativeContactNumber, null, null,
									mNativeContactName, false, 1);
						}
					} else {
						if (this.mNativeContactId == null) {
							String tagName = null;
							Contact contact;
							if (mUSerDetail != null && mUSerDetail.isCovering007()) {
								if (this.mUSerDetail.getUserId().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {

									Toast.makeText(actContext, actContext.getString(R.string.self_message_error), Toast.LENGTH_LONG).show();
									return;

								}
								tagName = "type::VU-"
										+  mUSerDetail.getUser007().getFirstName()+ mUSerDetail.getUser007().getLastName();
							}
							contact = new Contact(mUSerDetail.getUserId(), mUSerDetail.getTitle(),
									mUSerDetail.getFirstName(), mUSerDetail.getLastName(), mUSerDetail.getMCStatus(),
									mUSerDetail.getSipStatus());
							if (tagName != null) {
								MCTMessageContainer.actionMCNewTagMsg(getActivity(), tagName, contact);
							} else {
								MCTMessageContainer.actionMCNewMsg(getActivity(), contact);
							}
						} else {
							Contact contact = new Contact(mNativeContactNumber, null, null, mNativeContactName,
									mIsSimContact ? PhoneBookType.SIM : PhoneBookType.PHONE,
									1, 0);
							MCTMessageContainer.actionMCNewMsg(getActivity(), contact);
						}
					}
				}
			}
		} else if (clickView == R.id.label_layout||clickView == R.id.contact_tag) {
			// On tablets the keyboard is hidden before the labels load; GetLabelList then picks
			// which popup to open.
			if(MobileCare.sIsTablet) {
				MCUtil.hideKeyboard(actContext,mHeaderLeft);
			}
			GetLabelList getLabelList = new GetLabelList();
			getLabelList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Returns the argument Address's id when there is one, else the stored mUserId, which may be
	 * null for native contacts.
	 */
	public String getUserId() {
		if (mUserDetails == null) {
			return mUserId;
		}

		return mUserDetails.getUserId();

	}

	/**
	 * Fetches one user's details by id on the thread pool. Network, address-book and I/O failures
	 * return null, which shows a not-found toast. A result arriving after the fragment lost its
	 * activity is dropped.
	 */
	private class GetuserDetailsTask extends AsyncTask<String, Void, Address> {

		@Override
		protected Address doInBackground(String... params) {
			Address addressDetail = null;
			try {
				addressDetail = MCController.getInstance().getUserDetails(params[0]);
			} catch (NetworkException | AddressbookException | IOException e) {
				e.printStackTrace();
			}

			return addressDetail;
		}

		@Override
		protected void onPostExecute(Address userDetail) {
			super.onPostExecute(userDetail);
			if (getActivity() == null) {
				return;
			}
			// Fresh data is saved to storage, becomes mUSerDetail and redraws every card. Failures
			// in the extra createUserDetailView pass are logged instead of thrown.
			if (userDetail != null) {
				refreshDBContact(userDetail);
				mUSerDetail = userDetail;
				setUserFullDetail(mUSerDetail);
				try {
					createUserDetailView(mUSerDetail);
				} catch (Exception e) {
					LogAdapter.trace(TAG, e);
				}
			}

			else {
				Toast.makeText(actContext, R.string.err_msg_user_details_not_found, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Loads all stored labels and removes those the current user already has. With labels left,
	 * phones get the picker and tablets the new-label popup that lists them. With none left, or
	 * none stored, the new-label popup opens.
	 */
	public class GetLabelList extends AsyncTask<String, Void, ArrayList<ContactLabel>> {
		ArrayList<ContactLabel> labelList;

		@Override
		protected ArrayList<ContactLabel> doInBackground(String... params) {
			try {
				labelList = MobileCare.getMCStorage().getLabelList();
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}
			return labelList;

		}

		@Override
		protected void onPostExecute(ArrayList<ContactLabel> allLabelList) {
			super.onPostExecute(allLabelList);
			if (allLabelList != null && allLabelList.size() > 0) {
				ArrayList<ContactLabel> userLabelList = mUSerDetail.getLabelList();
				ArrayList<Integer> mIndexList = new ArrayList<Integer>();
				for (ContactLabel label : userLabelList) {
					for (int i = 0; i < allLabelList.size(); i++) {
						if (label.getLabelId() == allLabelList.get(i).getLabelId()) {
							mIndexList.add(i);
						}
					}
				}

				// Indices are removed from highest to lowest so earlier removals don't shift later
				// ones; matches at 1 and 3 remove index 3, then 1. Because i is an int, remove
				// takes the index overload.
				Collections.sort(mIndexList);
				Collections.reverse(mIndexList);
				for (int i : mIndexList) {
					allLabelList.remove(i);
				}

				mAvailablelabelList = allLabelList;
				if (allLabelList.size() > 0) {
					if (MobileCare.sIsTablet) {
						newlabelPopup();
					} else {
						// On phones the anchor point is the message button's left edge in the
						// window and its bottom, with the button's width passed along.
						int[] location = new int[2];
						mContactMessage.getLocationInWindow(location);
						int height = mContactMessage.getHeight();
						int x = mContactMessage.getRight() - mContactMessage.getLeft();
						Point p = new Point();
						p.x = location[0];
						p.y = location[1] + height;
						showLabelPopup(allLabelList, p, x);
					}
				} else {
					newlabelPopup();
				}
			} else {
				newlabelPopup();
			}
		}
	}

	/**
	 * Assigns a label to a user.
	 */
	private class SetLabelToUser extends AsyncTask<Void, Void, String> {

		/**
		 * Assigns labelId to userId on the server. A network or I/O failure leaves status empty,
		 * so nothing follows. On "success", in any letter case, the user is refetched, and an
		 * assigned Favorite label is also mapped in local storage.
		 */
		String status = "";
		String userId;
		int labelId;

		public SetLabelToUser(int labelId, String userId) {
			this.userId = userId;
			this.labelId = labelId;
		}

		@Override
		protected String doInBackground(Void... address) {
			try {
				status = MCController.getInstance().setLabelToUser(labelId, userId);
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return status;
		}

		@Override
		protected void onPostExecute(String status2) {
			super.onPostExecute(status2);

			if (status2 != null && status2.equalsIgnoreCase("success")) {
				fetchUserDetails();
				if (status != null && status.equalsIgnoreCase("success")) {
					try {
						if(labelId== MobileCare.getMCStorage().getLabel("Favorite").getLabelId()) {
							MobileCare.getMCStorage().insertLabelMap(labelId, userId);

						}
					} catch (UnavailableStorageException e) {
						e.printStackTrace();
					}

				}


			}
		}
	}

	/**
	 * Creates a label on the server from the single ContactLabel passed to execute and, on
	 * success, stores it locally, where the next label id, the tablet list and removal look it up.
	 */
	public class CreateNewLabel extends AsyncTask<ContactLabel, Void, String> {
		/**
		 * Kept from the single parameter for the toasts and, on phones, the assignment in
		 * onPostExecute.
		 */
		private String labelName;
		private int labelId;

		@Override
		protected String doInBackground(ContactLabel... params) {
			labelName = params[0].getLabelName();
			labelId = params[0].getLabelId();
			try {
				String status = MCController.getInstance().createLabel(params[0]);
				if (status != null && status.equalsIgnoreCase("success")) {
					MobileCare.getMCStorage().insertLabel(params[0]);
				}
				return status;
			} catch (NetworkException | UnavailableStorageException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String status) {
			super.onPostExecute(status);
			// Phones assign the new label to mUserId at once. Tablets clear the name field and
			// rebuild the available list from storage, minus the user's labels, leaving the popup
			// open.
			if (status != null && status.equalsIgnoreCase("success")) {
				Toast.makeText(actContext, getResources().getString(R.string.label) + " " + labelName + " " + getString(R.string.created),
						Toast.LENGTH_SHORT).show();
				if (MobileCare.sIsTablet) {
					try {
						mAvailablelabelList = MobileCare.getMCStorage().getLabelList();
						ArrayList<ContactLabel> userLabelList = mUSerDetail.getLabelList();
						ArrayList<Integer> mIndexList = new ArrayList<Integer>();
						for (ContactLabel label : userLabelList) {
							for (int i = 0; i < mAvailablelabelList.size(); i++) {
								if (label.getLabelId() == mAvailablelabelList.get(i).getLabelId()) {
									mIndexList.add(i);
								}
							}
						}
						mNewlabelName.setText("");
						Collections.sort(mIndexList);
						Collections.reverse(mIndexList);
						for (int i : mIndexList) {
							mAvailablelabelList.remove(i);
						}
						mLebelAdapter = new MCLabelListAdapter(actContext, mAvailablelabelList, mAllLebelList);
						mAllLebelList.setAdapter(mLebelAdapter);
					} catch (UnavailableStorageException e) {
						e.printStackTrace();
					}
				}
				else {
					setUserLabel( labelId, mUserId);
				}
			} else {
				Toast.makeText(actContext, getString(R.string.msg_cannot_create_label) + labelName, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Removes one label from mUserId on the server and then from the local label map. The local
	 * delete runs unless an exception is thrown first, whatever the returned status.
	 */
	private class RemoveLabelFromUser extends AsyncTask<Address, Void, String> {

		private final int labelId;

		public RemoveLabelFromUser(int labelId) {
			this.labelId = labelId;
		}

		@Override
		protected String doInBackground(Address... addressDetail) {
			String status = null;
			try {
				status = MCController.getInstance().removeLabelFrom(labelId, mUserId);
				MobileCare.getMCStorage().deleteLabelMap(labelId, mUserId);

			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			super.onPostExecute(status);
			if (status != null && status.equalsIgnoreCase("success")) {

				fetchUserDetails();
			} else {
				Toast.makeText(actContext, R.string.remove_label_msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Removes the Favorite label from an explicit user id, either the shown user or its User007.
	 * On failure a toast is shown and both hearts are set back to filled, undoing the immediate
	 * rewind done on tap.
	 */
	private class RemoveFavoriteFromUser extends AsyncTask<Address, Void, String> {

		private final int labelId;
		String userId;
		boolean isVertualUser;

		public RemoveFavoriteFromUser(int labelId, String userId,boolean isVertualUser) {
			this.labelId = labelId;
			this.userId=userId;
			this.isVertualUser=isVertualUser;
		}

		@Override
		protected String doInBackground(Address... addressDetail) {
			String status = null;
			try {
				status = MCController.getInstance().removeLabelFrom(labelId, userId);
				MobileCare.getMCStorage().deleteLabelMap(labelId, userId);
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			super.onPostExecute(status);
			// After success both favourite flags are cleared, so the next heart tap adds the label
			// again.
			if (status != null && status.equalsIgnoreCase("success")) {

				fetchUserDetails();
				isfavoriteVirtualUser=false;
				isfavorite=false;
			} else {
				Toast.makeText(actContext, R.string.remove_label_msg, Toast.LENGTH_SHORT).show();
				animationView.setProgress(1f);
				animationViewVirtual.setProgress(1f);
			}
		}
	}

	/**
	 * Optional host callback, picked up in onAttach when the activity implements it.
	 */
	public interface OnLabelChangeListener {
		void OnLabelChange();
	}
	/**
	 * Called by MCController while registered between onResume and onPause. It refetches the shown
	 * user, or its User007, like fetchUserDetails, but only once mUSerDetail is set.
	 */
	public class ContactDetailsRefreshListener extends AutoRefreshListener {
		@Override
		public void refreshContactStatus() {
			String mUpdateUserId = null;
			if(mUSerDetail != null) {
				if (mUSerDetail.isCovering007()) {
					mUpdateUserId = mUSerDetail.getUser007().getUserId();
				} else {
					mUpdateUserId = mUserId;
				}
			}
			if (mUpdateUserId != null) {
				new GetuserDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUpdateUserId);
			}
		}
	}

	/**
	 * True after setContactLabel sees a Favorite label, and cleared only by a successful removal.
	 * It decides whether a tap on the main heart removes or adds.
	 */
	private boolean isfavorite;

	@Override
	public void onAnimationCancel(Animator animation) {

	}

	/**
	 * When either heart animation ends, both hearts snap to progress: 0 is empty and 1 is filled,
	 * as last set by a tap handler or setContactLabel.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		animationView.setProgress(progress);
		animationViewVirtual.setProgress(progress);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	/**
	 * Target heart progress, 0 or 1, applied by onAnimationEnd.
	 */
	int progress=0;
	@Override
	public void onAnimationStart(Animator animation) {
	}
}
