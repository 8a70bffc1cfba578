/*
 * Hosts a conversation search result list under a title bar with a right-side sliding menu.
 * actionViewSearchConversations starts it with a recipient map, thread id and search text.
 * onCreate sets up the menu and title views, then extractDataFromBundle copies these and other
 * known extras into a Bundle, also setting the centre title and the global MCUtil.IS_GROUP_THREAD
 * flag. On first creation that Bundle becomes the arguments of a new
 * ConversationSearchListFragment; after recreation the existing fragment is looked up instead.
 * Attachment choices from the menu are forwarded to that fragment, and leaving by the back arrow
 * or back key clears the group flag.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.view.fragments.ConversationSearchListFragment;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCMessageMenuActivity;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MCSearchConversationScreen extends MCMessageMenuActivity
        implements  View.OnClickListener,
        OnAttachmentSelectListener {

    private TextView mTitleLeft, mTitleCentre, mTitleRight;
    /**
     * Kept so menu attachment selections can be forwarded; null until onCreate sets or finds it.
     */
    private ConversationSearchListFragment searchConversationsListFrag;

    public static void actionViewSearchConversations(Context context,ParcelableMap<Contact> recipientMap, String threadId ,String searchedText){
        Intent intent = new Intent(context,MCSearchConversationScreen.class);
        // NEW_TASK lets callers without an activity context start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("recipient_map", recipientMap);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("search_text", searchedText);
        context.startActivity(intent);
    }

	public MCSearchConversationScreen() {
		// The menu resource is handed to the menu activity superclass.
		super(R.menu.menu_message);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_conversation_search_screen);

		prepareMenu();

		// title left view
		mTitleLeft = (TextView) findViewById(R.id.title_left_view);
		Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
		mTitleLeft.setCompoundDrawablePadding(10);
		mTitleLeft.setOnClickListener(this);
		
		// title centre view
		mTitleCentre = (TextView) findViewById(R.id.title_centre_view);

		// title right view
		mTitleRight = (TextView) findViewById(R.id.title_right_view);
		mTitleRight.setBackgroundResource(R.drawable.ic_plus_selector);
		mTitleRight.setOnClickListener(this);
		
		// Add the list fragment only on first creation
		Intent intent = getIntent();
		// Built even on recreation because extraction also sets the centre title and the group
		// flag; this needs mTitleCentre to be bound above.
		Bundle bundle = extractDataFromBundle(intent);
		if(savedInstanceState == null) {
			searchConversationsListFrag = new ConversationSearchListFragment();
	    	searchConversationsListFrag.setArguments(bundle);
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        fragmentTransaction.replace(R.id.frag_message, searchConversationsListFrag);
	        fragmentTransaction.commit();
		} else {
			// After recreation the FragmentManager has already restored the fragment, so only the
			// reference is recovered.
			searchConversationsListFrag = (ConversationSearchListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.frag_message);
		}
	}
	
	@SuppressWarnings("unchecked")
	public Bundle extractDataFromBundle(Intent intent) {
		Bundle bundle = new Bundle();
		
		if (intent.hasExtra("recipient_map")) {
			ParcelableMap<Contact> recipientMap = (ParcelableMap<Contact>)intent.getParcelableExtra("recipient_map");
			bundle.putParcelable("recipient_map", recipientMap);
			// Exactly one recipient means a one-to-one thread; any other size, e.g. 3 or 0, marks
			// it as a group.
			MCUtil.IS_GROUP_THREAD = recipientMap.getMap().size()!=1;
		}
		String recipientId = null;
		String title = null;
		String recipientFirstName = null;
		String recipientLastName = null;
		boolean reEngagedFlag = false;
		String threadId = null;
		boolean importance = false;
		int userAwayStatus = -1;
		String strTextSearched = null;
		String patientId = null;
		String patientName = "";
		String reportId = "";
		String reportName = "";
		String labResultId = "";
		String reportType = "";
		String reportNo = "";
		String tagName = null;

		if (intent.hasExtra("recipient_id")) {
			recipientId = intent
					.getStringExtra("recipient_id");
		}
		if (intent.hasExtra("contact_title")) {
			title = intent
					.getStringExtra("contact_title");
		}
		if (intent.hasExtra("contact_fname")) {
			recipientFirstName = intent
					.getStringExtra("contact_fname");
		}
		if (intent.hasExtra("contact_lname")) {
			recipientLastName = intent
					.getStringExtra("contact_lname");
		}
		if (intent.hasExtra("new_message")) {
			reEngagedFlag = intent.getBooleanExtra(
					"new_message", false);
		}
		if (intent.hasExtra("thread_id")) {
			threadId = intent
					.getStringExtra("thread_id");

		}

		if (intent.hasExtra("draft_flag")) {
			intent.getBooleanExtra(
					"draft_flag", false);

		}
		if (intent.hasExtra("importance")) {
			importance = intent.getBooleanExtra(
					"importance", false);
		}
		if (intent.hasExtra("user_away_status")) {
			userAwayStatus = intent.getIntExtra(
					"user_away_status", -1);
		}
		if (intent.hasExtra("search_text")) {
			strTextSearched = intent.getStringExtra("search_text");
			// The search text doubles as the screen title.
			mTitleCentre.setText(strTextSearched);
		}
		
		if (intent.hasExtra("patient_id")) {
			patientId = intent
					.getStringExtra("patient_id");
		}
       if (intent.hasExtra("patient_name")) {
       		patientName = intent.getStringExtra("patient_name");
        }
       if (intent.hasExtra("report_id")) {
       		reportId = intent.getStringExtra("report_id");
        }
       if (intent.hasExtra("report_name")) {
       		reportName = intent.getStringExtra("report_name");
        }
       if (intent.hasExtra("lab_result_id")) {
       		labResultId = intent.getStringExtra("lab_result_id");
        }
       if (intent.hasExtra("imaging_report_type")) {
       		reportType = intent.getStringExtra("imaging_report_type");
        }
       if (intent.hasExtra("imaging_report_no")) {
       		reportNo = intent.getStringExtra("imaging_report_no");
        }
       if (intent.hasExtra("tag_name")) {
    	   tagName = intent.getStringExtra("tag_name");
   	   }
       

		// Every key is written even when its extra was absent, so the fragment can read its
		// arguments without checking for them.
		bundle.putString("recipient_id", recipientId);
		bundle.putString("contact_title", title);
		bundle.putString("contact_fname",
				recipientFirstName);
		bundle.putString("contact_lname",
				recipientLastName);
		bundle.putBoolean("new_message",
				reEngagedFlag);
		bundle.putString("thread_id",
				threadId);
		bundle.putBoolean("draft_flag",
				false);
		bundle.putBoolean("importance",
				importance);
		bundle.putInt("user_away_status",
				userAwayStatus);
		bundle.putString("patient_id",
				patientId);
		bundle.putString("patient_name",
				patientName);
		bundle.putString("report_id",
				reportId);
		bundle.putString("report_name",
				reportName);
		bundle.putString("lab_result_id",
				labResultId);
		bundle.putString("imaging_report_type",
				reportType);
		bundle.putString("imaging_report_no",
				reportNo);
		bundle.putString("tag_name",
				tagName);
                bundle.putString("search_text",
                strTextSearched);

		return bundle;
	}
		
	@Override
	public void onClick(View view) {
		MCUtil.performClickVibrate();
		final int id = view.getId();
		if (id == R.id.title_left_view) {
			// The global group flag set during extraction is cleared when this screen is left.
			MCUtil.IS_GROUP_THREAD = false;
			finish();
		}else if(id == R.id.title_right_view){
		    // The keyboard is hidden before the menu slides over the screen.
		    MCUtil.hideKeyboard(this,mTitleLeft);
			showMenu();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MCUtil.IS_GROUP_THREAD = false;
		
	}
	
	/**
	 * Method to prepare the slide menu to show on clicking right plus button.
	 */
	private void prepareMenu() {
		// Set current selected slide menu item
	    MCHomeMenuAdapter.MENU_SELECTED_ITEM = 3;
	    
		setOnAttachmentSelectListener(this);
		
		// Set slide menu configuration
		SlidingMenu menu = getSlidingMenu();
		// Right-side menu that can be dragged open from anywhere on the content.
		menu.setMode(SlidingMenu.RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		
		// Hides the keyboard also when the menu is opened by a swipe rather than the plus button.
		menu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				MCUtil.hideKeyboard(MCSearchConversationScreen.this,mTitleLeft);
			}
		});

	}

	/**
	 * When attachment is selected from slide menu.
	 * @param attachmnetType -  Type of the attachment
	 */
	@Override
	public void onAttachmentSelected(int attachmnetType) {
		// When no list fragment is referenced, the menu is neither closed nor forwarded.
		if(searchConversationsListFrag!=null){
			// Closes the open menu before the fragment handles the chosen attachment.
			toggle();
			searchConversationsListFrag.onAttachmentSelected(attachmnetType);
		}
	}
	
}
