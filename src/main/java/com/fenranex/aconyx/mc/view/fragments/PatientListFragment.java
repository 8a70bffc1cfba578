/*
 * Shows the signed-in user's patients in a list (their own or a group set) and lets the user
 * search it, mark patients as favorite or flagged, or pick patients from it. Lists are fetched by
 * AsyncTasks on the thread pool executor. PopulatePatientListAsyncTask fills selfPatientList or
 * groupPatientList, and showSelfPatients or showGroupPatients then passes that list to
 * showPatientList. SearchPatientListAsyncTask passes its hits to showPatientList directly.
 * showPatientList copies every result into adapterList, which the one MCPatientListAdapter reads,
 * and on tablets also reports a chosen patient to the host activity. The selection type from the
 * arguments (none, "PATIENT_SELECTION_STAFF" or "PATIENT_SELECTION_WORKFLOW") sets the title,
 * choice mode, fetch call and row-click behavior; in staff mode clicks build chips and the done
 * item broadcasts the chosen patients.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.Common;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCPatientListAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.workflow.patientlist.MCTPatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mc.view.workflow.workflow_list.PatientWorkFlowActivity;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.android.flexbox.FlexboxLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

public class PatientListFragment extends DialogFragment
		implements SearchView.OnQueryTextListener, MCPatientListAdapter.OnAdapterRowClickedListener {

	private static final String TAG = "PatientListFragment";
	/**
	 * Set to the newest instance in onCreateView and handed out by getInsance, so other code can
	 * reach the fragment without holding a reference; nothing in this class clears it.
	 */
	static PatientListFragment sPatientListFragment;
	/**
	 * Static, so the checked row survives across instances; -1 means no row is chosen, and on
	 * tablets showPatientList turns -1 into 0 when it auto-selects the first patient.
	 */
	public static int mCurSelPosition = -1;
	private SearchView searchView;
	private MenuItem searchItem;
	private MenuItem freemium_eye;
	private ListView mPatientList;
	private TextView emptyList;
	private PatientListeners.OnPatientSelectedListener mPatientSelCallback;
	private PatientListeners.OnMenuButtonTappedListener mMenuButtonTappedCallback;
	public MCPatientListAdapter mPatientListAdapter;
	/**
	 * Only searches started from the query listener are stored here, so a newer query can cancel
	 * the one still running; the repeat search started by fetchPatients is not stored.
	 */
	private AsyncTask<String, Void, ArrayList<EChartPatient>> mSearchPatientTask = null;
	/**
	 * True while search hits rather than the self or group list are shown; fetchPatients uses it
	 * to repeat the search, and SearchPatientListAsyncTask throws its result away if it became
	 * false in the meantime.
	 */
	private boolean mIsSearched = false;
	private String mSearchString;
	private ArrayList<EChartPatient> mSearchPatientList = new ArrayList<EChartPatient>();
	private FlexboxLayout flexLayout;
	/**
	 * In staff mode this item is visible only while selectedEditablePatients is non-empty; every
	 * other mode keeps it hidden.
	 */
	private MenuItem done;
	/**
	 * Taken from the arguments; when present, onStart searches by the MRN below instead of loading
	 * the user's full list.
	 */
	private String attachmentPatientId;
	private String attachmentPatientMRN;
	private ArrayList<EChartPatient> groupPatientList;
	/**
	 * Decides which list PopulatePatientListAsyncTask fills and returns, and whether
	 * showGroupPatients or showSelfPatients runs after it.
	 */
	private boolean isGroupPatients = false;
	private MenuItem selfGroup;
	private ArrayList<EChartPatient> selfPatientList;
	private Activity actContext;
	private String patientSelectionType;
	/**
	 * Static, so both selection lists are shared across instances; onStart fills them from the
	 * arguments and nullifyValues sets them back to null on done and in onDestroyView. Editable
	 * patients get a chip with a clear button, uneditable ones a chip without it.
	 */
	public static ArrayList<EChartPatient> selectedEditablePatients;
	public static ArrayList<EChartPatient> selectedUneditablePatients;
	/**
	 * Set only in onCreateDialog, so it is non-null only when the fragment is shown as a dialog;
	 * several paths skip reporting a selection to the host in that case.
	 */
	private Dialog dialog;
	private ActionBar bar;
	private OnPatientRowClickListener onPatientRowClickListener;
	private RelativeLayout mProgressPercentageLayout;
	private ProgressBar mProgressBarHorizontal;
	private TextView mProgressPercentage;
	private Toolbar toolbar;
	private boolean isMsgAttachment;
	/**
	 * The adapter is built on this exact list object, so showPatientList clears and refills it in
	 * place instead of replacing it.
	 */
	public ArrayList<EChartPatient> adapterList = new ArrayList<>();
	private PatientHomeFragment.OnAttachmentSelectedListener mAttachmentSelectedListener;
	private MCPatientAvatarDownloader patientAvtarDownloader;
	private String deptName;

	/**
	 * Called by the adapter on a row click and by onStart once for each preselected patient. In
	 * staff mode it toggles a chip for the patient in the flex layout, and in workflow mode it
	 * opens the patient's workflow; with any other type it does nothing.
	 */
	@Override
	public void onAdapterRowClick(final EChartPatient patient) {

		if (patientSelectionType.equals("PATIENT_SELECTION_STAFF")) {

			FrameLayout selectedPateintsView = (FrameLayout) LayoutInflater.from(actContext).
					inflate(R.layout.chip_layout, null);

			ImageView profilePic = (ImageView) selectedPateintsView.findViewById(R.id.chip_avatar);
			TextView name = (TextView) selectedPateintsView.findViewById(R.id.chip_username);
			ImageView close = (ImageView) selectedPateintsView.findViewById(R.id.chip_clear);

			// The shared downloader is fetched and given the placeholder avatar only for the first
			// chip; later chips reuse it.
			if (patientAvtarDownloader == null) {
				patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
				patientAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.
						getResources(), R.drawable.avatar));
			}

			patientAvtarDownloader.downloadPatientAvatar(patient.getPatientId(),
					patient.getPatientAvatarLUT(), profilePic, patient.getFullName());

			// The tag holds the patient id so a later click for the same patient can find this
			// chip through findViewWithTag.
			selectedPateintsView.setTag(patient.getPatientId());

			// Uneditable patients get no clear button, so the user cannot drop them; done's
			// visibility is refreshed only on the editable path.
			if (selectedUneditablePatients != null && selectedUneditablePatients.contains(patient)) {
				close.setVisibility(View.GONE);
			} else {
				if (selectedEditablePatients.size() > 0) {
					done.setVisible(true);
				} else {
					done.setVisible(false);
				}
				close.setVisibility(View.VISIBLE);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MCUtil.performClickVibrate();
						// The clear icon sits two levels below the chip's root FrameLayout, so the
						// clicked view's grandparent is the chip that gets removed.
						View view1 = (View) v.getParent();
						View view2 = (View) view1.getParent();
						FrameLayout chipView = (FrameLayout) view2;
						flexLayout.removeView(chipView);
						// Removing the patient from the shared list and refreshing the adapter
						// keeps the rows in step with the chips that remain.
						selectedEditablePatients.remove(patient);

						if (mPatientListAdapter != null) {
							mPatientListAdapter.notifyDataSetChanged();
						}

						if (selectedEditablePatients.size() > 0) {
							done.setVisible(true);
						} else {
							done.setVisible(false);
						}
					}
				});
			}

			name.setText(patient.getFullName());

			// A second click on the same patient finds the chip and removes it, so row clicks
			// toggle. Example: the first click on id "A" adds a chip tagged "A"; the next click
			// finds it and removes it, and the chip built on that click is dropped.
			View chip = flexLayout.findViewWithTag(patient.getPatientId());
			if (chip == null) {
				flexLayout.addView(selectedPateintsView);
			} else {
				flexLayout.removeView(chip);
			}

		} else if (patientSelectionType.equals("PATIENT_SELECTION_WORKFLOW"))
		{
			// On tablets hosted by MCTPatientListWithWorkFlowActivity the workflow is shown inside
			// that activity; everywhere else PatientWorkFlowActivity is started.
			if(MobileCare.sIsTablet && (actContext instanceof MCTPatientListWithWorkFlowActivity))
			{
				((MCTPatientListWithWorkFlowActivity)actContext).displayPatientWorkFlow(patient);
			}else {
				PatientWorkFlowActivity.action(actContext, patient);
			}
		}
	}

	/**
	 * Returns the instance most recently registered in onCreateView, or null if no view has been
	 * created yet.
	 */
	public static PatientListFragment getInsance() {
		return sPatientListFragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The toolbar becomes the action bar only when the host is a
		// BaseLeftMenuAppCompatActivity; otherwise bar stays null, although initViews calls it.
		final View view = inflater.inflate(R.layout.patient_screen, container, false);

		sPatientListFragment = this;

		toolbar = (Toolbar) view.findViewById(R.id.toolbar);

		if (getActivity() instanceof BaseLeftMenuAppCompatActivity) {
			((BaseLeftMenuAppCompatActivity) getActivity()).setSupportActionBar(toolbar);

			bar = ((BaseLeftMenuAppCompatActivity) getActivity()).getSupportActionBar();
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeAsUpIndicator(R.drawable.ic_menu_white_black_24dp);
		}

		// Needed so onCreateOptionsMenu runs and the search, done and self/group items exist for
		// the other methods.
		setHasOptionsMenu(true);


		LogAdapter.debug(TAG, "In PatientListFragment");

		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

		return view;
	}

	/**
	 * Each cast is tried on its own, so the host may implement any subset of the listeners; each
	 * listener it lacks stays null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;
		try {
			mPatientSelCallback = (PatientListeners.OnPatientSelectedListener) activity;
		} catch (ClassCastException e) {}

		try {
			mMenuButtonTappedCallback = (PatientListeners.OnMenuButtonTappedListener) activity;
		} catch (ClassCastException e) {}

		try {
			onPatientRowClickListener = (OnPatientRowClickListener) activity;
		} catch (ClassCastException e) {}
		try {
			mAttachmentSelectedListener = (PatientHomeFragment.OnAttachmentSelectedListener)actContext;
		} catch (ClassCastException e) {}
	}

	@Override
	public void onStart() {
		super.onStart();

		// initViews sets mPatientList and nothing clears it, so this setup and the first fetch
		// happen only on the first onStart of the instance.
		if (mPatientList == null) {

			Bundle bundle = getArguments();

			if (bundle != null) {
				attachmentPatientId = bundle.getString("patient_id");
				attachmentPatientMRN = bundle.getString("patient_mrn");
				patientSelectionType = bundle.getString("PATIENT_SELECTION_TYPE");
				deptName = bundle.getString("SELECTED_DEPARTMENT_NAME");
				selectedEditablePatients = bundle.getParcelableArrayList
						("SELECTED_EDITABLE_PATIENTS");
				selectedUneditablePatients = bundle.getParcelableArrayList
						("SELECTED_UNEDITABLE_PATIENTS");
				isMsgAttachment = bundle.getBoolean("pat_rec_att", false);
			}

			initViews();

			// Replays each preselected patient through onAdapterRowClick so that chips appear for
			// them, uneditable ones first. A null list is replaced with an empty one so later size
			// and contains calls work.
			if (selectedUneditablePatients == null) {
				selectedUneditablePatients = new ArrayList<>();
			} else {
				for (EChartPatient selectedUneditablePatient : selectedUneditablePatients) {
					onAdapterRowClick(selectedUneditablePatient);
				}
			}
			if (selectedEditablePatients == null) {
				selectedEditablePatients = new ArrayList<>();
			} else {
				for (EChartPatient selectedEditablePatient : selectedEditablePatients) {
					onAdapterRowClick(selectedEditablePatient);
				}
			}


			// Without an attachment patient the user's own list is fetched. With one, the search
			// is expanded and the MRN submitted, but only if the menu already exists; otherwise
			// onCreateOptionsMenu submits the MRN itself.
			if (attachmentPatientId == null) {

				String User_Name = MobileCare.getAppUser().getUserId();

				fetchPatients(User_Name);

			} else {

				if (searchItem != null) {

					MenuItemCompat.expandActionView(searchItem);

					searchView.setQuery(attachmentPatientMRN, true);
				}
			}
		}
	}

	private void initViews() {
		mPatientList = (ListView) getView().findViewById(R.id.listview);

		// The title and choice mode depend on the selection type; staff mode also uses
		// multiple-choice rows and a back arrow instead of the menu icon.
		if (patientSelectionType == null) {
			bar.setTitle(R.string.lbl_patient);
			mPatientList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else if (patientSelectionType.equals("PATIENT_SELECTION_STAFF")) {
			bar.setTitle(R.string.select_patients);
			mPatientList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			bar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_black_24dp);
		}
		else if (patientSelectionType.equals("PATIENT_SELECTION_WORKFLOW"))
		{
			 bar.setTitle("Clinical Workflows");
			 mPatientList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		emptyList = (TextView) getView().findViewById(R.id.empty_list);
		flexLayout = (FlexboxLayout) getView().findViewById(R.id.flex_layout);

        Intent intent = actContext.getIntent();

		// An extra on the host's intent overrides the value read from the arguments.
		if (intent.hasExtra("pat_rec_att")) {
			isMsgAttachment = intent.getBooleanExtra("pat_rec_att", false);
		}

		if (isMsgAttachment) {
			bar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_black_24dp);
		}

		if (patientSelectionType == null) {
			Common.initQuickAccess(4, actContext, false);
		} else {
			Common.initQuickAccess(4, actContext, true);
		}

		mProgressPercentageLayout = (RelativeLayout) getView().findViewById(R.id.progressLayout);
		mProgressBarHorizontal =(ProgressBar) getView().findViewById(R.id.progressBarHorizontal);
		mProgressPercentage =(TextView) getView().findViewById(R.id.progressPercentage);
		// Stays hidden until setWorkflowPercentage shows it, which happens only in workflow mode.
		mProgressPercentageLayout.setVisibility(View.GONE);
    }

	/**
	 * Repeats the current search while one is active, ignoring the user name; otherwise loads the
	 * self or group list. Its parameters reach PopulatePatientListAsyncTask as user, type and
	 * department name, in that order.
	 */
	public void fetchPatients(String User_name) {

		if (mIsSearched) {
			new SearchPatientListAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
					, searchView.getQuery().toString().trim());
		} else {

			String patientFetchingType = "self";

			if (isGroupPatients) {
				patientFetchingType = "group";
			}

			new PopulatePatientListAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					User_name, patientFetchingType, deptName);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the shared selected menu entry each time the fragment resumes, using the second
		// value when the host is either workflow patient-list activity.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 7;

		if (actContext instanceof MCTPatientListWithWorkFlowActivity
				|| actContext instanceof PatientListWithWorkFlowActivity)
		{
			MCHomeMenuAdapter.MENU_SELECTED_ITEM = 16;
		}
	}

	/**
	 * Resets mCurSelPosition so that showPatientList chooses and reports the first patient again
	 * on tablets.
	 */
	private void showSelfPatients() {

		isGroupPatients = false;

		mCurSelPosition = -1;

 		if (selfPatientList != null && selfPatientList.size() > 0) {

			showPatientList(selfPatientList);
			emptyList.setVisibility(View.GONE);
			mPatientList.setVisibility(View.VISIBLE);

			// On tablets inside the workflow host activity, the first patient's workflow is opened
			// as soon as the list is shown.
			if (MobileCare.sIsTablet  && (actContext instanceof MCTPatientListWithWorkFlowActivity))
			{
				((MCTPatientListWithWorkFlowActivity)actContext).displayPatientWorkFlow(selfPatientList.get(0));
			}

		} else {

			// In staff mode the empty message names the selected department; other modes use the
			// generic text.
			if (patientSelectionType != null
					&& patientSelectionType.equals("PATIENT_SELECTION_STAFF")) {
				emptyList.setText(getResources().getString(R.string.no_patient_assign_to_dept
						, deptName));
			} else {
				emptyList.setText(getResources().getString(R.string.empty_patient));
			}

			emptyList.setVisibility(View.VISIBLE);
			mPatientList.setVisibility(View.GONE);
			mProgressPercentageLayout.setVisibility(View.GONE);
		}
	}


    /**
     * Mirrors showSelfPatients for the group list, without the tablet workflow step and with a
     * group-specific empty message.
     */
    private void showGroupPatients() {

		isGroupPatients = true;

		mCurSelPosition = -1;

		if(groupPatientList != null && groupPatientList.size() > 0){

			showPatientList(groupPatientList);
			emptyList.setVisibility(View.GONE);
			mPatientList.setVisibility(View.VISIBLE);
		}else{

			emptyList.setText(getResources().getString(R.string.empty_group_patient));
			emptyList.setVisibility(View.VISIBLE);
			mPatientList.setVisibility(View.GONE);
			mProgressPercentageLayout.setVisibility(View.GONE);
		}
    }

	/**
	 * Runs on an explicit submit: hides the keyboard, cancels the stored search and starts a new
	 * one with a progress dialog. A blank query only shows a toast and keeps the current list.
	 * Returning true tells the SearchView the submit has been handled.
	 */
	@Override
    public boolean onQueryTextSubmit(String query) {

		InputMethodManager imm = (InputMethodManager)actContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		if (searchView != null) {
            searchView.clearFocus();
        }

		String searchQuery = query.trim();

		if (searchQuery.length() > 0) {
			mIsSearched = true;
			if (mSearchPatientTask!=null && !mSearchPatientTask.isCancelled()) {
				mSearchPatientTask.cancel(true);
			}
			mSearchPatientTask = new SearchPatientListAsyncTask(true)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchQuery.trim());
		}else{
			Toast.makeText(actContext, R.string.enter_text_msg, Toast.LENGTH_SHORT).show();
		}

		return true;
    }

    /**
     * Sorts the given list in place by room location, ignoring case, and returns the same list
     * object.
     */
    private synchronized ArrayList<EChartPatient> sortListByLocation(ArrayList<EChartPatient> patientList) {
        Collections.sort(patientList, new Comparator<EChartPatient>() {
            @Override
            public int compare(EChartPatient lhs, EChartPatient rhs) {
                return lhs.getRoomLocation().compareToIgnoreCase(rhs.getRoomLocation());
            }
        });

        return patientList;
    }

    /**
     * Refills adapterList from the given list and refreshes the adapter. After that it updates the
     * workflow percentage and, on tablets outside staff mode, picks a row and may report that
     * patient to mPatientSelCallback.
     */
    private synchronized void showPatientList(ArrayList<EChartPatient> patientList) {

		adapterList.clear();

        adapterList.addAll(patientList);

        // The adapter is created only once, so the group, search and search-text values passed
        // here keep whatever they were on the first call; later calls only notify it.
        if (mPatientListAdapter == null) {
            String searchValue = "";

            if (searchView != null) {
                searchValue = searchView.getQuery().toString().trim();
            }

			mPatientListAdapter = new MCPatientListAdapter(actContext,
					adapterList, isGroupPatients, mIsSearched, searchValue,
					onPatientRowClickListener, mPatientSelCallback, patientSelectionType, this,
					isMsgAttachment);

            mPatientList.setAdapter(mPatientListAdapter);
        }

        mPatientListAdapter.notifyDataSetChanged();

        emptyList.setVisibility(View.GONE);
        mPatientList.setVisibility(View.VISIBLE);

        // An empty list stops here, after the adapter has already been cleared, so no percentage
        // or selection is set.
        if (patientList == null || patientList.size() == 0) {
            return;
        }

        setWorkflowPercentage(patientList, null);

        if (patientSelectionType != null
				&& patientSelectionType.equals("PATIENT_SELECTION_STAFF")) {
			return;
		}

		// Phones show no checked row and report no patient; they stop here.
		if(!MobileCare.sIsTablet)
		{
			return;
		}

		/** When opened for a given attachment patient, select the first search result
		 * */
		if (attachmentPatientId != null) {

			mPatientList.setSelection(0);
			mPatientList.setItemChecked(0, true);

            return;

        }


        if (mIsSearched) {

				mPatientList.setSelection(-1);
				mPatientList.setItemChecked(-1, true);

                return;

        }

        /** Select the current patient and report it to the listener so its details are shown
        * */
		if (patientList.size() == 1 && patientList.get(0).getPatientId().equals("")) {
			mCurSelPosition = -1;
			if (dialog == null) {
                mPatientSelCallback.onPatientSelected(null, null, null,
                        false, isMsgAttachment);
            }
		}else {

			// Only an unset position is moved to the first row and reported. Example: on the first
			// load, -1 becomes 0 and patient 0 is sent; a later refresh with position 2 keeps row
			// 2 and sends nothing.
			if (mCurSelPosition == -1) {
				mCurSelPosition = 0;

				if (dialog == null) {

					mPatientSelCallback.onPatientSelected(patientList.get(0).getPatientId(),
							patientList.get(0).getPatientMRN(),
							patientList.get(0).getDeviceFlag(), false, isMsgAttachment);
				}

			}
		}

		mPatientList.setSelection(mCurSelPosition);
		mPatientList.setItemChecked(mCurSelPosition, true);
    }

	/**
	 * Runs only when the fragment is shown as a dialog; storing the dialog is what the other
	 * methods use to tell that case apart.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Typing three or more characters starts a search with no progress dialog, cancelling the
	 * stored one. Example: "ab" changes nothing, and "abc" starts a search. Clearing the text
	 * leaves search mode and forgets the attachment patient; the full list is reloaded only when
	 * the search view collapses.
	 */
	@Override
	public boolean onQueryTextChange(String query) {

		mSearchString = query.trim();

		if (mSearchString.length() >= 3) {
			mIsSearched = true;
			if (mSearchPatientTask!= null && !mSearchPatientTask.isCancelled()) {
				mSearchPatientTask.cancel(true);
			}

			mSearchPatientTask = new SearchPatientListAsyncTask(false).executeOnExecutor
					(AsyncTask.THREAD_POOL_EXECUTOR, mSearchString);
		} else if (mSearchString.length() == 0) {
			mIsSearched = false;
			mCurSelPosition = -1;
			attachmentPatientId = null;
			attachmentPatientMRN = null;
		}

		return true;
	}

	@Override
	public void onStop() {
		if (searchView != null) {
			searchView.clearFocus();
		}
		super.onStop();
	}

	/**
	 * Inflates the menu and wires search, done, self/group and the info item. A pending attachment
	 * MRN is submitted before this fragment becomes the query listener.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_patient_list, menu);
		searchItem = menu.findItem(R.id.action_search);
		done = menu.findItem(R.id.done);

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		if(attachmentPatientMRN != null && !attachmentPatientMRN.trim().equalsIgnoreCase("")) {
			onQueryTextSubmit(attachmentPatientMRN);
		}

		searchView.setOnQueryTextListener(this);

		selfGroup =	menu.findItem(R.id.self_group);

		freemium_eye = menu.findItem(R.id.freemium_eye);
		freemium_eye.setVisible(false);

		// done starts hidden in every mode. Search and self/group are hidden when the user has
		// patients disabled and patient link enabled, and self/group is also hidden in staff mode.
		if (patientSelectionType != null
				&& patientSelectionType.equals("PATIENT_SELECTION_STAFF")) {
			done.setVisible(false);
			selfGroup.setVisible(false);
		} else {
			done.setVisible(false);
			if (MobileCare.getAppUser().isPatientDisabled()) {
				if (MobileCare.getAppUser().isPatientLinkEnabled()) {
					searchItem.setVisible(false);
					selfGroup.setVisible(false);
				}
			}
		}

		MenuItemCompat.setOnActionExpandListener(searchItem,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {

						// Collapsing the search leaves search mode, then reloads the self or group
						// list.
						mIsSearched = false;
						fetchPatients(MobileCare.getAppUser().getUserId());
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {

						return true;
					}
				});

		// For free mium user
		if(MobileCare.getAppUser() != null && MobileCare.getAppUser().isFreemiumUser() && !MobileCare.getAppUser().isPatientDisabled())
		{
			// The info icon is tinted gray on tablets and white on phones.
			Drawable drawable = actContext.getResources().getDrawable(R.drawable.ic_info_white_24dp);
			if(MobileCare.sIsTablet)
			{
				drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			}
			else
			{
				drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			}
			freemium_eye.setIcon(drawable);
			freemium_eye.setVisible(true);

			freemium_eye.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					MCUtil.showErrorMessageForFreemiumService(actContext,
							actContext.getResources().getString(R.string.lbl_my_patient),
							actContext.getResources().getString(R.string.error_message_on_my_patient),
							actContext.getResources().getString(R.string.feature_message_on_my_patient), R.drawable.ic_menu_patients_grey_24dp);
					// Returning false lets the normal menu handling run after the message is
					// shown.
					return false;
				}
			});
		}
	}

	/**
	 * Every item click vibrates first. self_group switches between self and group lists, home
	 * closes or goes back according to mode, and done broadcasts the editable selection.
	 */
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {

		MCUtil.performClickVibrate();

		int id = item.getItemId();

		if (id == R.id.self_group) {
			if (searchView != null) {
				// Setting an empty query goes through onQueryTextChange, which clears mIsSearched,
				// so the fetch below loads a list instead of repeating the search.
				searchView.setQuery("",false);
			}

			// The title names the list the item switches to. Example: while it reads "self", a tap
			// shows the self list and changes the title to "group".
			if (selfGroup.getTitle().toString().equals(getString(R.string.self))) {
				selfGroup.setTitle(R.string.menu_group);

				isGroupPatients = false;
			} else {
				isGroupPatients = true;

				selfGroup.setTitle(R.string.self);
			}

			fetchPatients(MobileCare.getAppUser().getUserId());
		} else if (id == android.R.id.home) {

			if (isMsgAttachment) {
				if (dialog == null) {
					actContext.finish();
				} else {
					dialog.dismiss();
				}
			} else if (patientSelectionType != null && patientSelectionType
					.equals("PATIENT_SELECTION_STAFF")) {
				removeFragment();
			} else {
				mMenuButtonTappedCallback.onMenuButtonTapped();
			}

		} else if (id == R.id.done) {
			// The broadcast is sent before nullifyValues, because that call sets the static list
			// carried in the extra to null.
			Intent intent = new Intent("SELECTED_PATIENT_FILTER");
			intent.putExtra("SELECTED_EDITABLE_PATIENT_INTENT_KEY", selectedEditablePatients);
			LocalBroadcastManager.getInstance(actContext).sendBroadcast(intent);

			nullifyValues();

			removeFragment();
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * On tablets the fragment is removed from the activity and its holder view hidden; on phones
     * the whole activity is finished.
     */
    private void removeFragment() {
        if (MobileCare.sIsTablet) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) actContext;
            appCompatActivity.getSupportFragmentManager().beginTransaction()
                    .remove(this).commit();
            View staffPatientListHolder = appCompatActivity
                    .findViewById(R.id.staff_patient_list_holder);

            if (staffPatientListHolder != null) {
				staffPatientListHolder.setVisibility(View.GONE);
            }
        } else {
            actContext.finish();
        }
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		nullifyValues();
	}

	/**
	 * Resets the static selection state so it does not carry over to the next instance.
	 */
	private void nullifyValues() {
		selectedEditablePatients = null;
		selectedUneditablePatients = null;
		mCurSelPosition = -1;
	}

	/**
	 * Asks for confirmation before sending a removal request; isFlagRequest picks both the message
	 * and whether the flag or favorite task runs.
	 */
	private void removePatientDialog(final String status, final EChartPatient echartPatient, final boolean isFlagRequest) {

		String message = null;
		if(isFlagRequest) {
			message = actContext.getResources().getString(R.string.flag_patient_dialog_msg, echartPatient.getFullName());
		}
		else {
			message = actContext.getResources().getString(R.string.fav_patient_dialog_msg, echartPatient.getFullName());
		}

		final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM, false,message);
		alertDialog.setConfirmationText(R.string.yes);
		alertDialog.setCancelText(R.string.no);
		alertDialog.setOnConfirmationListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();

				if(isFlagRequest) {
					new FlaggedPatientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,echartPatient.getPatientId(),echartPatient.getPatientMRN(),status);
				}else {
					new FavouritePatientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, echartPatient.getPatientId(), echartPatient.getPatientMRN(), status);
				}
			}

		});
		alertDialog.setOnCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

	/**
	 * Status "0" removes a current favorite and needs confirmation first; "1" adds one and is sent
	 * straight away. Example: a patient already marked favorite yields "0" and opens the dialog.
	 */
	public void updatePatientFavoriteStatus(EChartPatient echartPatient){
		String statusFlag = echartPatient.isFavPatient() ? "0" : "1";

		if(statusFlag.equalsIgnoreCase("0")){
			removePatientDialog(statusFlag, echartPatient, false);
		}else{
			new FavouritePatientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, echartPatient.getPatientId(), echartPatient.getPatientMRN(), statusFlag);
		}
	}

	/**
	 * Same as the favorite toggle but for the flag; a null patient is ignored.
	 */
	public void updatePatientFlagStatus(EChartPatient echartPatient){
		if (echartPatient == null) {
			return;
		}
		String statusFlag = echartPatient.isPatientFlagged() ? "0" : "1";
		if(statusFlag.equalsIgnoreCase("0")) {
			removePatientDialog(statusFlag, echartPatient, true);
		}else {
			new FlaggedPatientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,echartPatient.getPatientId(),echartPatient.getPatientMRN(),statusFlag);
		}
	}

	public interface OnPatientRowClickListener{
    	void 	setPatientFavoriteStatus(EChartPatient echartPatient);
		void 	setPatientFlagStatus(EChartPatient echartPatient);
    }

	/**
	 * Sends patient id, MRN and a status string that is parsed to Integer. A "success" reply
	 * reloads the list; anything else, including null after a caught exception, shows a toast.
	 */
	public class FlaggedPatientTask extends AsyncTask<String, Void, String>{

		private MCCustomProgressDialog mPopulateContactDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (searchView != null) {
				searchView.clearFocus();
			}

			// A dialog still showing from this task object is reused rather than stacked.
			if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) {
				return;
			}

			mPopulateContactDialog = new MCCustomProgressDialog(actContext, false,
					R.string.flagged_patient_progress);
			mPopulateContactDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			String responseStr=null;

			try {

				responseStr = MCController.getInstance().setPatientFlaggedStatus(params[0], params[1],
						Integer.valueOf(params[2]));

			} catch (NumberFormatException n) {

				LogAdapter.trace("Exception in flag patient request", n);
			} catch (IOException e) {

				LogAdapter.trace("Exception in flag patient request", e);
			} catch (JSONException e) {
				LogAdapter.trace("Exception in flag patient request", e);
			} catch (NetworkException e) {
				LogAdapter.trace("Exception in flag patient request", e);
			}

			return responseStr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(result != null && result.equals("success"))
			{
				// refresh the list on any action performed
				fetchPatients(MobileCare.getAppUser().getUserId());
			}
			else
			{
				Toast.makeText(actContext, R.string.update_patient_flagged_status, Toast.LENGTH_LONG).show();
			}

			if (mPopulateContactDialog!=null && mPopulateContactDialog.isShowing()) {
				mPopulateContactDialog.dismiss();
			}
		}
	}

	/**
	 * Same flow as FlaggedPatientTask for the favorite status; the reply is kept in the status
	 * field and returned.
	 */
	public class FavouritePatientTask extends AsyncTask<String, Void, String>{

		private MCCustomProgressDialog mPopulateContactDialog;
		private String status;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (searchView != null) {
				searchView.clearFocus();
			}

			if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) {
				return;
			}

			mPopulateContactDialog = new MCCustomProgressDialog(actContext, false,
					R.string.fav_patient_progress);
			mPopulateContactDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				status = MCController.getInstance().getPatientFavStatus(params[0],params[1],
						Integer.valueOf(params[2]));
			} catch (NumberFormatException e) {
                e.printStackTrace();
			} catch (IOException e) {
                e.printStackTrace();
			} catch (JSONException e) {
                e.printStackTrace();
			} catch (NetworkException e) {
                e.printStackTrace();
			}

			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null && result.equals("success")) {

				// refresh the list on any action performed
				fetchPatients(MobileCare.getAppUser().getUserId());
			}
			else
			{
				Toast.makeText(actContext, R.string.update_patient_favorite_status, Toast.LENGTH_LONG).show();
			}

			if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) {
				mPopulateContactDialog.dismiss();
			}
		}
	}

    /**
     * Searches either the workflow list or the general list depending on the selection type;
     * showProgress is true for submits and repeat searches and false while typing.
     */
    public class SearchPatientListAsyncTask extends AsyncTask<String, Void, ArrayList<EChartPatient>> {

        private MCCustomProgressDialog mPatientSearchListPopup;
        int errorCode = 0;
        String errorMessage = null;
        private boolean showProgress;

        public SearchPatientListAsyncTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected ArrayList<EChartPatient> doInBackground(String... params) {

            ArrayList<EChartPatient> patientList = new ArrayList<EChartPatient>();

            try {
                // The one-second wait lets a quicker following keystroke cancel this task before
                // any request is sent; cancel(true) interrupts the sleep and the isCancelled check
                // below then skips the fetch.
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }

            try {
                if (!isCancelled()) {

                    if (patientSelectionType != null
                            && patientSelectionType.equals("PATIENT_SELECTION_WORKFLOW")) {

                        patientList = (ArrayList<EChartPatient>) MCController
                                .getInstance().fetchEchartPatientsSearchListWorkFlow(params[0]);
                    } else {
                        patientList = (ArrayList<EChartPatient>) MCController
                                .getInstance().fetchEchartPatientsSearchList(params[0]);
                    }
                }

            } catch (NetworkException e) {

                e.printStackTrace();
            } catch (EChartException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }

            // Errors are only printed, so a failure returns an empty list and is shown as "no
            // patient found".
            return patientList;
        }


        @Override
        protected void onPostExecute(ArrayList<EChartPatient> patientList) {

            super.onPostExecute(patientList);

			// A result is ignored if search mode ended while it was running, so it cannot
			// overwrite the reloaded list.
			if(!mIsSearched){
				return;
			}

            if (patientList != null && patientList.size() > 0) {
                mSearchPatientList = patientList;
                showPatientList(patientList);
            } else {

                // On tablets a search with no hits clears the detail side by reporting nulls.
                if (MobileCare.sIsTablet) {
                    mPatientSelCallback.onPatientSelected(null,
                            null, null, false, false);
                }

                emptyList
                        .setText(getResources().getString(R.string.no_patient_found));
                emptyList.setVisibility(View.VISIBLE);
                mPatientList.setVisibility(View.GONE);
				mProgressPercentageLayout.setVisibility(View.GONE);
            }

            if (mPatientSearchListPopup != null
                    && mPatientSearchListPopup.isShowing()) {
                mPatientSearchListPopup.dismiss();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mPatientSearchListPopup != null
                    && mPatientSearchListPopup.isShowing()) {
                mPatientSearchListPopup.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mPatientSearchListPopup != null
                    && mPatientSearchListPopup.isShowing()) {
                return;
            }

			if(showProgress) {
				mPatientSearchListPopup = new MCCustomProgressDialog(
						actContext, false, R.string.msg_fetch_patient_list);
				mPatientSearchListPopup.show();
			}
        }

    }

	/**
	 * Loads the user's list for the mode: staff mode uses the user and department name, the other
	 * modes the user and the "self" or "group" type.
	 */
	public class PopulatePatientListAsyncTask extends AsyncTask<String, Void, ArrayList<EChartPatient>>{

		private MCCustomProgressDialog mPatientListPopup;
		int errorCode = 0;
		String errorMessage = null;

		@Override
		protected ArrayList<EChartPatient> doInBackground(String... params) {

			// Both lists are reset before fetching, so a failed request leaves an empty list and
			// leads to the empty message.
			selfPatientList = new ArrayList<EChartPatient>();
			groupPatientList = new ArrayList<EChartPatient>();

			try {

				if(patientSelectionType != null && patientSelectionType.equals
						("PATIENT_SELECTION_STAFF")){

					selfPatientList = MCController
							.getInstance().fetchActivePatientList(params[0], params[2]);
				}
				else if (patientSelectionType != null
						&& patientSelectionType.equals("PATIENT_SELECTION_WORKFLOW")) {
					if (isGroupPatients) {
						groupPatientList = (ArrayList<EChartPatient>) MCController
								.getInstance().fetchEchartPatientsWorkflowList(params[0], params[1]);
					} else {

						selfPatientList = (ArrayList<EChartPatient>) MCController
								.getInstance().fetchEchartPatientsWorkflowList(params[0], params[1]);
					}
				}  else {
					if (isGroupPatients) {
						groupPatientList = (ArrayList<EChartPatient>) MCController
								.getInstance().fetchEchartPatientsList(params[0],params[1]);
					} else {

						selfPatientList = (ArrayList<EChartPatient>) MCController
								.getInstance().fetchEchartPatientsList(params[0],params[1]);
					}
				}

			} catch (NetworkException e) {

                e.printStackTrace();
			} catch (EChartException e) {

                e.printStackTrace();
			} catch (IOException e) {

                e.printStackTrace();
			}

			// Returns whichever list isGroupPatients selects, so onPostExecute checks the list
			// that was actually filled.
			if(isGroupPatients) {
				return groupPatientList;
			}
			else {
				return selfPatientList;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<EChartPatient> result) {
			super.onPostExecute(result);


			if(result != null && result.size() > 0){

				if(isGroupPatients){
					showGroupPatients();
				}else{
					showSelfPatients();
				}
			}else{

				if(patientSelectionType != null && patientSelectionType.equals
						("PATIENT_SELECTION_STAFF")){
					emptyList.setText(getResources().getString(R.string.no_patient_assign_to_dept
							, deptName));
				} else {
					emptyList.setText(getResources().getString(R.string.empty_patient));
				}

				emptyList.setVisibility(View.VISIBLE);
				mPatientList.setVisibility(View.GONE);

				// Outside staff mode on tablets, and only when not shown as a dialog, an empty
				// result clears the detail side by reporting null values.
				if ((patientSelectionType == null || !patientSelectionType
						.equals("PATIENT_SELECTION_STAFF"))
						&& MobileCare.sIsTablet && dialog == null) {
					mPatientSelCallback.onPatientSelected(null,null, null, false, isMsgAttachment);
				}

			}

			if(mPatientListPopup != null && mPatientListPopup.isShowing()){
				mPatientListPopup.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if(mPatientListPopup != null && mPatientListPopup.isShowing()){
				return;
			}

			mPatientListPopup = new MCCustomProgressDialog(actContext, false, R.string.msg_fetch_patient_list);
			mPatientListPopup.show();
		}
	}

	/**
	 * Does nothing unless the fragment is shown as a dialog.
	 */
	public void closeDialog() {

		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Only in workflow mode: shows the average workflow percentage of the list. If a patient is
	 * given, its percentage is first copied onto the list entry with the same id.
	 */
	public void setWorkflowPercentage(ArrayList<EChartPatient> patientList, EChartPatient patient)
	{
		if(patientSelectionType != null && patientSelectionType.equals
				("PATIENT_SELECTION_WORKFLOW"))
		{
			mProgressPercentageLayout.setVisibility(View.VISIBLE);
			double totalPercentage = 0d;
			int count = 0;
			for(EChartPatient newPatient : patientList)
			{
				// Prefixing with an empty string turns null ids into "null", so two null ids count
				// as a match and no NullPointerException is thrown.
				if(patient != null && (""+patient.getPatientId()).equalsIgnoreCase(""+newPatient.getPatientId()))
				{
					newPatient.setWorkFlowPercentage(patient.getWorkFlowPercentage());
				}

				String workflowStatus = ""+newPatient.getWorkFlowPercentage();
				String value = ""+newPatient.getWorkFlowStatus();

				// Only assessed patients with a known percentage count towards the average
				if(!(value.equalsIgnoreCase("null") || value.equalsIgnoreCase("Not Assessed") || workflowStatus.equalsIgnoreCase("null")))
				{
					try
					{
						totalPercentage +=  Double.parseDouble(workflowStatus);
						count++;
					}
					catch (Exception e) {
					}
				}
			}
			// Example: 40, 60 and one "Not Assessed" patient average to (40 + 60) / 2 = 50, shown
			// as "50.00%" with the bar at 50; if nothing counts, the text is "0%" and the bar 0.
			double percentage = 0d;
			if(count > 0 && totalPercentage > 0)
			{
				percentage = totalPercentage/count;
			}

			if(percentage > 0)
				mProgressPercentage.setText(String.format("%.2f", percentage) + "%");
			else
				mProgressPercentage.setText((int)percentage + "%");


			mProgressBarHorizontal.setProgress((int)percentage);
		}
	}
}
