package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCBroadcastDetailAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.util.ArrayList;

/**
 * Lists the names of broadcast recipients whose ids arrive in the "broadcast_user_list" argument.
 */
public class BroadcastUserDetailsFragment extends Fragment implements View.OnClickListener{

	/** The Constant TAG. */
	private static final String TAG = "BroadcastUserDetailsFra";
	
	/** The button back callback. */
	private MessageListeners.OnBackButtonPressed mBackButtonPressCallback;
	
	/** The broadcast users adapter. */
	private MCBroadcastDetailAdapter mBroadcastAdapter;
	
	/** The act context. */
	private Activity actContext;
	/** List view to show data. 
	 */
	private ListView brodcaseUserListView;
	
	/** users list. */
	private ArrayList<String> recipientIdList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LogAdapter.debug(TAG, "In BroadcastUserDetailsFragment ");
		View mangeGroupView = inflater.inflate(
				R.layout.group_details_screen, container,
				false);
		return mangeGroupView;
	}
	
	/**
	 * method to do stuff on attach start.
	 */
	@Override
	public void onStart() {
	
		super.onStart();
		
		// Views are looked up once through the activity, so this fragment's layout must already be
		// attached when onStart runs.
		if(brodcaseUserListView == null){
			
			initViews();			
		}
		
		Bundle data = getArguments();
		if(data != null){
			// The argument is cast unchecked and must be a serializable ArrayList of String ids.
			recipientIdList = (ArrayList<String>) data.getSerializable("broadcast_user_list");
		}
		
		// A missing or empty list leaves the list view without an adapter.
		if(null != recipientIdList && recipientIdList.size()>0){
			showMessageRecipientsList(recipientIdList);
		}
			
		
			
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Sets the shared selected menu index to 3 each time this screen resumes.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 3;
		
		
	}

	/**
	 * this fn is called when this fragment is attached & the context is passed to this fragment as a parameter.
	 *
	 * @param act the act
	 */
	@Override
	public void onAttach(Activity act) {
		
		super.onAttach(act);
		
		this.actContext = act;
		
		try {
			
			// If the activity does not implement the interface, the callback stays null.
			mBackButtonPressCallback = (MessageListeners.OnBackButtonPressed) act;
		} catch (ClassCastException e) {}
		
		
	}
	
	/**
	 * initialize all views here.
	 */
	private void initViews(){
		
		brodcaseUserListView = (ListView)actContext.findViewById(R.id.group_users_list_view);
		
		// The header and its back click are set up only on tablets.
		if (MobileCare.sIsTablet) {

			// Tablet layout shows its own header.

			TextView midTitle = (TextView) actContext
					.findViewById(R.id.group_header_centre);

			// Set detail text
			midTitle.setText(R.string.broadcast_group);

			// left
			TextView titleLeft = ((TextView) actContext
					.findViewById(R.id.btn_back));
			Drawable drawable = getResources().getDrawable(
					R.drawable.ic_arrow_back_white_black_24dp);
			titleLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
					null, null);
			titleLeft.setCompoundDrawablePadding(10);
			titleLeft.setOnClickListener(this);
		}
	}
	
	/**
	 * Show message recipients list.
	 */
	private void showMessageRecipientsList(ArrayList<String> recipientIdList) {

		StringBuilder strBuilder = null;
		try{
			 strBuilder = new StringBuilder();
			 
			for (String callRecipientId : recipientIdList) {
				 Contact contact = MobileCare.getMCStorage().fetchBroadcastUserDetails(callRecipientId);
				if(null != contact){
					// A first name equal to the text "null" in any case is skipped, but its
					// separator is still added. Unknown ids add nothing.
					if(!contact.getFirstName().equalsIgnoreCase("null"))
						strBuilder.append(contact.getFirstName()+" ");
					strBuilder.append("|");
				}
			}
					
		}
		catch(UnavailableStorageException ex)
		{
			// If storage fails partway through, the names gathered so far are still shown.
			ex.printStackTrace();
		}
		
		ArrayList<String> items = null;
		if(null != strBuilder){
			String arr = strBuilder.toString().trim();
			// Split drops trailing empty strings. So "|Ann |" gives ["", "Ann "], and an empty
			// builder gives one blank row [""].
			String[] itemsArr =  arr.split("\\|");
			items = new ArrayList<String> ();
		
			for (String b : itemsArr) {
			    items.add(b);
			}
		}
		
		
		mBroadcastAdapter = new MCBroadcastDetailAdapter(actContext,
				R.layout.filter_list_row, items);
		
		// Set the adapter with list view.
		brodcaseUserListView.setAdapter(mBroadcastAdapter);


	}

	/**
	 * This will handle click notifications from UI.
	 *
	 * @param vw the vw
	 */
	@Override
	public void onClick(View vw) {
		
		// Setting UI click vibration
		MCUtil.performClickVibrate();
		
		int id = vw.getId();
		
		switch (id) {
		
		case R.id.btn_back:
	
			// back button.
			mBackButtonPressCallback.onBackButtonPressed();
			break;
		default:
			break;
		}
		
		
	}


}
