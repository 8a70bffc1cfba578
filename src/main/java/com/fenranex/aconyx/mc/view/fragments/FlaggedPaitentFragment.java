/*
 * Shows the flagged patient list fetched from the server, filters it locally as the user types in
 * the toolbar search, and uploads edited flags. onResume starts DownloadFlaggedPatientList, whose
 * result fills mFlaggedPatientList and is drawn by showPatientList, which sorts by name and
 * installs a new adapter. A non-empty query reveals a button that hands the query to the host
 * listener or opens a separate search screen. Saving goes through UploadFlaggedPatientList, from
 * either the toolbar save item or the back-prompt dialog. mIsChanged and mIsSaved decide whether
 * leaving the screen asks to save first.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCFLaggedPatientSearch;
import com.fenranex.aconyx.mc.view.helper.MCFlaggedPatientAdapter;
import com.fenranex.aconyx.mcf.alerts.PatientDetails;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FlaggedPaitentFragment extends ListFragment
		implements
			OnClickListener , Toolbar.OnMenuItemClickListener, SearchView.OnQueryTextListener
{
	private static final String TAG = "FlaggedPaitentFragment";
	private ListView mPatientList;
	private Button btnShowMorePatients;
	private MCFlaggedPatientAdapter	flaggedPatientAdapter;		
	private Activity actContext;
	/**
	 * Last list from the server, written on the download task's background thread and read on the
	 * UI thread by search, back and save; it stays null until a download returns a list.
	 */
	private ArrayList<PatientDetails>	mFlaggedPatientList;
	private ArrayList<PatientDetails>	mSearchedPatientList;
	/**
	 * The trimmed last query, set only in onQueryTextChange, so it is null until the user types.
	 */
	private String	searchText;
	private OnFlaggedPatientSearchListener mFlaggedPatientListener;
	/**
	 * mIsChanged is set when any loaded entry reports getChange() at back time; mIsSaved is set
	 * when a menu save starts, and cleared when a download succeeds or an upload fails.
	 */
	private boolean mIsChanged = false;
	private boolean mIsSaved = false;
    public interface OnFlaggedPatientSearchListener
	{
		/**
		 * When the host activity implements this, it receives the query for a full search;
		 * otherwise the fragment opens MCFLaggedPatientSearch itself.
		 */
		void onFlaggedPatientSearchListener(String searchQuery);
	}
    
	@Override
	public boolean onQueryTextSubmit(String s) {
		// Submitting runs the same filter as typing, and returning false leaves the SearchView's
		// default submit handling in place.
		onQueryTextChange(s);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Trimming means "  jo " searches for "jo", and a query of only spaces counts as empty and
		// restores the full list.
		searchText = s.trim();

		if (searchText.length() == 0) {

			if (mFlaggedPatientList != null) {
				showPatientList(mFlaggedPatientList);
				// The show-more button is offered only while there is text to search for.
				btnShowMorePatients.setVisibility(View.GONE);
			}
		} else {
			searchFlaggedPatient(searchText);
			btnShowMorePatients.setVisibility(View.VISIBLE);

		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.flagged_patient, container, false);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.secondary_toolbar);

		toolbar.setTitle(R.string.flagged_patient);
		toolbar.inflateMenu(R.menu.menu_flagged_patient);

		toolbar.setOnMenuItemClickListener(this);

		MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(this);



		//close fragment and return to home screen
		if(!MobileCare.sIsTablet) {
			// Only phones get a back arrow, and it goes through confirmSaveFlaggedPatient so
			// unsaved flag changes bring up a prompt.
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					confirmSaveFlaggedPatient();
				}
			});
		}
		LogAdapter.debug(TAG, "In FlagedPatientFragment");
		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		actContext = activity;
		try
		{
			// A host that does not implement the interface leaves the listener null, and later
			// code uses that null to choose between finishing the activity and calling back.
			mFlaggedPatientListener = (OnFlaggedPatientSearchListener) activity;
		}
		catch (ClassCastException e)
		{
		}
	}
    
    @Override
	public void onStart()
	{
		super.onStart();
        // The button is looked up through the activity's view tree, so this has to run once the
        // fragment's view is attached.
        initViews();
	}
	
	private void initViews()
	{
		btnShowMorePatients = (Button) actContext.findViewById(R.id.btnShowMorePatients);
		btnShowMorePatients.setOnClickListener(this);
		mPatientList = getListView();
	}
	
	private void showSaveDialog()
	{
		final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM,
				false, getString(R.string.save_dialog), getString(R.string.not_saved_msg));
		alertDialog.setConfirmationText(R.string.yes);
		alertDialog.setCancelText(R.string.no);
		alertDialog.setOnConfirmationListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
				// Passes true so that a successful upload on a tablet also returns to the home
				// screen after the list is reloaded.
				new UploadFlaggedPatientList(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						mFlaggedPatientList);
			}
		});
		alertDialog.setOnCancelListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
				// Declining drops the edits: a host without the search listener is finished,
				// otherwise the home screen is shown.
				if (mFlaggedPatientListener == null)
				{
					actContext.finish();
				}
				else
				{
					MCUtil.showHomeScreen(actContext, getClass().getName());
				}
			}
		});
		alertDialog.show();
	}
	

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads on every resume, so coming back from the search screen shows the server's
		// current flags; a successful load also clears mIsSaved.
		new DownloadFlaggedPatientList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}

    private void searchFlaggedPatient(final String searchText)
    {
		// With nothing loaded yet, typing leaves the list as it is.
		if (mFlaggedPatientList == null || mFlaggedPatientList.isEmpty()) {
			return;
		}

        mSearchedPatientList = new ArrayList<>();
        for (PatientDetails details : mFlaggedPatientList) {
			// The name and the query are compared in lower case, so "Jo", "jo" and "JO" all match
			// the name "John".
			if (details.getPatientName().toLowerCase().contains(searchText.toLowerCase())
					|| details.getPatientName().toUpperCase().contains(searchText)) {
				mSearchedPatientList.add(details);
			}
			showPatientList(mSearchedPatientList);
        }

    }
    
    private void showMorePatients()
    {
        MCUtil.hideKeyboard(actContext, mPatientList);

        // A non-empty query goes to the host listener if there is one, else to a separately
        // started search screen; an empty one only shows a hint.
        if (searchText.length() > 0) {
			if (mFlaggedPatientListener == null) {
				MCFLaggedPatientSearch.actionMCFlaggedPatientSearch(actContext, searchText);

			} else {
				mFlaggedPatientListener.onFlaggedPatientSearchListener(searchText);
			}
		}
        else
        {
            Toast.makeText(actContext, R.string.enter_txt_to_search, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showPatientList(ArrayList<PatientDetails> result)
    {
        // Collections.sort reorders the given list in place, so passing mFlaggedPatientList
        // reorders the stored list too; the adapter is rebuilt each time instead of updated.
        ArrayList<PatientDetails> sortPatientList = sortPatientName(result);
        flaggedPatientAdapter = new MCFlaggedPatientAdapter(actContext, sortPatientList);
		mPatientList.setAdapter(flaggedPatientAdapter);
    }

	private ArrayList<PatientDetails> sortPatientName(ArrayList<PatientDetails> patientList)
	{
		Collections.sort(patientList, new Comparator<PatientDetails>()
		{
			public int compare(PatientDetails p1, PatientDetails p2)
			{
				// The comparison ignores case, so "alice" sorts before "Bob", whereas raw
				// character codes would put "Bob" first.
				return p1.getPatientName().compareToIgnoreCase(p2.getPatientName());
			}
		});
		return patientList;
	}

	public class DownloadFlaggedPatientList extends
			AsyncTask<Void, Void, ArrayList<PatientDetails>>
	{
		MCCustomProgressDialog downFlaggedProgress;
		@Override
		protected ArrayList<PatientDetails> doInBackground(Void... param)
		{
			try
			{
				// If this call throws, the field keeps its earlier value, so a failed reload still
				// returns the last list, and a failure before any successful load returns null.
				mFlaggedPatientList = MCController.getInstance().getFlaggedPatients();
			}
			catch (NetworkException | IOException e)
			{
				e.printStackTrace();
			}
			return mFlaggedPatientList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<PatientDetails> result)
		{
			super.onPostExecute(result);
			if (downFlaggedProgress != null && downFlaggedProgress.isShowing())
			{
				downFlaggedProgress.dismiss();	
			}
			if (result != null)
			{
                showPatientList(result);
				// A fresh server list counts as unsaved again, so later edits bring up the prompt
				// on back.
				mIsSaved = false;
			}
			else
			{
				Toast.makeText(actContext, R.string.err_msg_fetching_flagged_patients, Toast.LENGTH_SHORT).show();
				// Only a host without the search listener is finished; a listening host keeps its
				// activity open after the error toast.
				if (mFlaggedPatientListener == null)
				{
					actContext.finish();
				}
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Each task instance owns its dialog, so this check only stops the same instance from
			// showing a second one.
			if (downFlaggedProgress != null && downFlaggedProgress.isShowing())
			{
				return;
			}
		    downFlaggedProgress = new MCCustomProgressDialog(actContext, false, 
		    		R.string.downloading_flagged_patient_progress);
		    downFlaggedProgress.show();
		}
	}
	
	public class UploadFlaggedPatientList extends
			AsyncTask<ArrayList<PatientDetails>, Void, Boolean>
	{
		boolean isSettingChanged;
		public UploadFlaggedPatientList(boolean value)
		{
			isSettingChanged = value;
		}
		MCCustomProgressDialog uploadFlaggedProgress;
		
		@Override
		protected Boolean doInBackground(ArrayList<PatientDetails>... params)
		{
			boolean status = false;
			try
			{
				// Sends the whole loaded list, not only the changed entries; an exception leaves
				// status false, which onPostExecute treats as a failure.
				status = MCController.getInstance().updateFlaggedPatientsSettings(params[0]);
			}
			catch (NetworkException | IOException e)
			{
				
				e.printStackTrace();
			}
			return status;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if (uploadFlaggedProgress != null && uploadFlaggedProgress.isShowing())
			{
				uploadFlaggedProgress.dismiss();	
			}
			if (result)
			{
				// Tablets stay in the activity and reload the list, while phones close the
				// activity after a successful save.
				if (MobileCare.sIsTablet)
				{
					Toast.makeText(actContext, R.string.patient_setting_updated, Toast.LENGTH_SHORT).show();
					new DownloadFlaggedPatientList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					// Only the dialog path, which passes true, goes on to the home screen; a
					// toolbar save on a tablet stays and shows the reloaded list.
					if (isSettingChanged)
					{
						MCUtil.showHomeScreen(actContext, getClass().getName());
					}
				}
				else
				{
					Toast.makeText(actContext, R.string.patient_setting_updated, Toast.LENGTH_SHORT).show();
					actContext.finish();
				}
			}
			else
			{
				Toast.makeText(actContext, R.string.patient_setting_update_failed, Toast.LENGTH_SHORT).show();
				// Clearing mIsSaved makes the next back press prompt again.
				mIsSaved = false;
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (uploadFlaggedProgress != null && uploadFlaggedProgress.isShowing())
			{
				return;
			}
			uploadFlaggedProgress = new MCCustomProgressDialog(actContext, false,
					R.string.update_flagged_patient_progress);
			uploadFlaggedProgress.show();
		}
	}

	public void confirmSaveFlaggedPatient()
	{
		if (mFlaggedPatientList != null)
		for (PatientDetails details : mFlaggedPatientList) {
			if (details.getChange()) {
				mIsChanged = true;
			}
		}

		// After a save from the menu, back does not prompt again until the upload fails or the
		// list is reloaded.
		if (!mIsSaved && mIsChanged) {
			showSaveDialog();
			// Cleared once the dialog is up, so a second back press rechecks the entries.
			mIsChanged = false;
		} else {
			if (MobileCare.sIsTablet) {
				MCUtil.showHomeScreen(actContext, FlaggedPaitentFragment.this.getClass().getName());
			} else {
				actContext.finish();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
        MCUtil.performClickVibrate();
        switch (v.getId())
        {
            case R.id.btnShowMorePatients:
            	showMorePatients();
            	break;
        }
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {

		switch(menuItem.getItemId())
		{
			case R.id.save:
				// The flags are set as soon as the upload starts, before its result is known; a
				// failed upload sets mIsSaved back to false.
				new UploadFlaggedPatientList(false).
						executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFlaggedPatientList);
				mIsChanged = false;
				mIsSaved = true;
				break;
		}
		return false;
	}

}
