/*
 * Shows a top-aligned popup listing the clinicians of one patient and searches server users as the
 * user types. show() builds and shows a separate popup Dialog rather than this one. Every server
 * query runs on a new worker thread in showClinicians, which stores the result in a field and
 * posts a message to mHandler. On the thread that created the dialog, the handler updates each
 * user's presence in storage and sets a new MCUserTabAdapter on the list. The patient, report and
 * order values are only passed through to that adapter.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;

public class ContactDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = "ContactDialog";
	/**
	 * Patient's clinicians; written by a worker thread and read by the handler for message 1.
	 */
	private ArrayList<Address> clinicianList;
	/**
	 * Last search result that still matched the box text; read by the handler for message 4.
	 */
	private ArrayList<Address> searchClinicianList;
	/**
	 * Set on the UI thread by the text watchers and read by worker threads, so a finished search
	 * can tell whether its text is still current.
	 */
	private volatile String latestSearchString;
	private RelativeLayout clearSearchTextLayout;
	private Button btnClearSearchText;
	private EditText userBox;
	private TextView btnClose;
	private ListView clinicianListView;
	/**
	 * The window that is actually shown and dismissed; the ContactDialog itself is never shown.
	 */
	private Dialog clinicianSelectionPoup;
	private Activity actContext;
	private String patientId;
	private String patientMRN;
	private String patientName;
	private String reportId;
	private String reportName;
	private String labReportId;
	private String orderType;
	private String orderNumber;
	@SuppressWarnings("unused")
	private UserAvtarDownloader userAvtarDownloader;
	/**
	 * One toast is kept so the handler can check whether it is still showing before showing it
	 * again.
	 */
	Toast msgToast;

	/**
	 * Only stores the values; views and threads are created in show().
	 */
	public ContactDialog(Activity activityContent, String patientId,String patientMRN,String patientName,String reportId,String reportName,String labReportId,String orderType,String orderNumber) {
		super(activityContent);
		this.actContext = activityContent;
		this.patientId = patientId;
		this.patientMRN = patientMRN;
		this.patientName = patientName;
		this.reportId = reportId;
		this.reportName = reportName;
		this.labReportId = labReportId;
		this.orderType = orderType;
		this.orderNumber = orderNumber;

	}

	/**
	 * Must run before the text watchers are added in show(), because it assigns userBox and
	 * btnClearSearchText. Close and clear-search clicks are routed to onClick.
	 */
	private void initClinicianSelPoupViews(View inflatedView) {
		// --init toast for errro--
		msgToast = Toast.makeText(actContext, R.string.msg_no_clinician, Toast.LENGTH_LONG);
		clearSearchTextLayout = (RelativeLayout) inflatedView.findViewById(R.id.layout_clear_search_text);
		clearSearchTextLayout.setOnClickListener(this);
		btnClearSearchText = (Button) inflatedView.findViewById(R.id.btn_clear_search_text);
		btnClearSearchText.setOnClickListener(this);
		userBox = (EditText) inflatedView.findViewById(R.id.clinician_box);
		btnClose = (TextView) inflatedView.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(this);
		clinicianListView = (ListView) inflatedView.findViewById(R.id.clinician_list);

		clinicianListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The list's own item listener only hides the keyboard and vibrates.
				MCUtil.hideKeyboard(actContext, userBox);
				MCUtil.performClickVibrate();
			}

		});
	}

	/**
	 * Replaces Dialog.show() without calling super. Each call inflates a new popup and starts a
	 * new fetch.
	 */
	public void show() {
		//--init UserAvtar download utility
		userAvtarDownloader = UserAvtarDownloader.getInstance();
		// The placeholder avatar is set before any list adapter is created.
		userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(),R.drawable.avatar));

		LayoutInflater inflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.clinician_selection_screen, null);

		clinicianSelectionPoup = new Dialog(actContext);
		clinicianSelectionPoup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		clinicianSelectionPoup.addContentView(inflatedView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		clinicianSelectionPoup.setCancelable(true);
		// Changing the window attributes before show() puts the popup at the top of the screen.
		clinicianSelectionPoup.getWindow().getAttributes().gravity = Gravity.TOP;
		initClinicianSelPoupViews(inflatedView);
		clinicianSelectionPoup.show();

		// --getting clinicians of the selected patient from server--
		Thread clinicianFetchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				showClinicians(null);
			}
		});
		clinicianFetchThread.start();

		userBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				final String enteredText = s.toString();
				// Each change is recorded even when it is too short to search, so results for
				// older text are discarded. Typing "ab" only records it; typing "abc" starts a
				// search thread.
				latestSearchString = enteredText;
				// --search only once at least 3 characters are entered
				if (enteredText.length() >= 3) {
					Thread clinicianSearchThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// searching clinician with entered text
							showClinicians(enteredText);
						}
					});
					clinicianSearchThread.start();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the box reloads the patient's clinicians instead of a search result.
				if (s.length() == 0) {
					Thread clinicianSearchThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// reloading the patient's clinicians
							showClinicians(null);
						}
					});
					clinicianSearchThread.start();
				}
			}

		});

		/*************************************************************************************/
		//---- text change listener for user input
		userBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				final String enteredText = s.toString();
				latestSearchString = enteredText;
				// --search only once at least 3 characters are entered
				if (enteredText.length() >= 3) {
					Thread clinicianSearchThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// searching clinician with entered text
							showClinicians(enteredText);
						}
					});
					clinicianSearchThread.start();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Also keeps the clear button hidden while the box is empty and visible otherwise.
				if (s.length() == 0) {
					btnClearSearchText.setVisibility(View.GONE);
					Thread clinicianSearchThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// reloading the patient's clinicians
							showClinicians(null);
						}
					});
					clinicianSearchThread.start();
				} else {
					btnClearSearchText.setVisibility(View.VISIBLE);
				}
			}

		});

	}

	/**
	 * get clinician for patient from server selectively by user search input or
	 * patient clinician
	 * 
	 * @param searchString
	 *            user search input or null
	 */
	private void showClinicians(String searchString) {
		// Runs on worker threads. A null searchString filters by patientId and posts message 1;
		// any other value searches by text and posts message 4.
		AddressbookSearchFilter searchFilter = new AddressbookSearchFilter();
		try {
			if (searchString == null) {
				// filter by patientId to get only the patient's clinicians from server
				String[] patientIdList = { patientId };
				searchFilter.setPatientId(patientIdList);
				clinicianList = MCController.getInstance().searchServerUsers(searchFilter);
			} else {
				searchFilter.setSearchString(searchString);
				ArrayList<Address> result = MCController.getInstance().searchServerUsers(searchFilter);
				// A result for text that is no longer in the box is dropped.
				synchronized (this) {
					if (!searchString.equals(latestSearchString))
						return;
					searchClinicianList = result;
				}
			}

		} catch (NetworkException | IOException | AddressbookException e) {
			// On failure only a log line is written. The message is still posted, so the handler
			// sees the previous list, or null.
			LogAdapter.error(TAG, "showClinicians->searchServerUsers");
		}
		if (searchString == null)
			mHandler.sendEmptyMessage(1);
		else
			mHandler.sendEmptyMessage(4);
	}

	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs the dialog, so
	 * list and toast updates run there and not on the worker threads.
	 */
	final private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A null or empty result leaves the current adapter on the list.
				if (clinicianList != null && !clinicianList.isEmpty()) {
					// --update in DB clinician contacts from server--
					refreshDBContacts(clinicianList);
					
					
					// The final argument is false for the patient's own list and true for search
					// results.
					MCUserTabAdapter clinicianListAdapter = new MCUserTabAdapter(actContext, clinicianList,
							clinicianSelectionPoup, true, patientId, patientMRN, patientName, reportId,
							reportName, labReportId, orderType, orderNumber,false);
					clinicianListView.setAdapter(clinicianListAdapter);
				}
				break;
			case 4:
				// An empty search result only shows the "no clinician" toast, and not again while
				// that toast's view is showing. The list keeps its current content.
				if (searchClinicianList == null || searchClinicianList.isEmpty()) {
					if (msgToast.getView() != null && msgToast.getView().isShown())
						break;
					msgToast.show();
				} else {
					// --updating connected clinicain details in DB
					refreshDBContacts(searchClinicianList);
					MCUserTabAdapter clinicianListAdapter = new MCUserTabAdapter(actContext, searchClinicianList,
							clinicianSelectionPoup, true, patientId, patientMRN, patientName, reportId, reportName,labReportId,orderType,orderNumber,true);
					clinicianListView.setAdapter(clinicianListAdapter);
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Updates the stored presence of each address in turn. A storage failure for one address is
	 * logged and the loop moves on to the next.
	 */
	private void refreshDBContacts(ArrayList<Address> contactList) {
		for (Address address : contactList) {
            try {
                MobileCare.getMCStorage().updateUserPresence(address);
            } catch (UnavailableStorageException e) {
                LogAdapter.trace("refreshDBContacts", e);
            }
        }
	}

	/**
	 * Clicks on both the clear layout and the clear button empty the box, which fires
	 * afterTextChanged with length 0. That hides the clear button and reloads the patient's
	 * clinicians.
	 */
	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		switch (v.getId()) {
		case R.id.btn_close:
			// free resources
			searchClinicianList = null;
			// After close the lists are null; a result that arrives later is handled against null.
			clinicianList = null;
			clinicianSelectionPoup.dismiss();
			break;
		case R.id.layout_clear_search_text:
		case R.id.btn_clear_search_text:
			userBox.setText("");
		default:
			break;
		}
	}

}
