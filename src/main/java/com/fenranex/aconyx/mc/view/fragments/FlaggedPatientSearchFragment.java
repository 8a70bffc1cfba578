/*
 * Lists the patients matching a search text passed in the fragment arguments under "search_text",
 * lets the user mark them, and uploads the marked ones as flagged patients. onStart reads the text
 * and onResume starts SearchPatientsTask on first show. Its result is sorted, wrapped as
 * PatientDetails and held by patientAdapter, which later resumes reattach instead of searching
 * again. Saving, from the toolbar or the back prompt, goes through saveFlagPatientList and
 * UpdateFlaggedPatientsTask, and mIsChanged and mIsSaved decide whether back asks first. When the
 * host activity implements OnFlaggedSearchListener, each exit calls it; otherwise the activity is
 * finished.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCFlaggedPatientAdapter;
import com.fenranex.aconyx.mcf.alerts.PatientDetails;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class FlaggedPatientSearchFragment extends ListFragment
		implements Toolbar.OnMenuItemClickListener {
	private static final String TAG = "FlaggedPatientSearchFra";
	private TextView mTitleLeft;
	private TextView mTitleRight;
	private TextView mTitleCentre;
	private ListView mPatientList;
	private MCFlaggedPatientAdapter patientAdapter;
	private Activity actContext;
	/**
	 * Stays null when there are no arguments, which onResume treats like an empty query.
	 */
	private String mSearchText = null;
	private ArrayList<PatientDetails> mSearchedPatientList;
	private OnFlaggedSearchListener mFlaggedSearchListener;
	private boolean mIsChanged = false;
	/**
	 * mIsSaved becomes true only after a successful upload and is never cleared, so from then on
	 * back leaves without asking.
	 */
	private boolean mIsSaved = false;

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch(item.getItemId()){
			// The flags are set only once the upload has succeeded.
			case R.id.save : saveFlagPatientList();
				break;

		}


		return false;
	}

	public interface OnFlaggedSearchListener
	{
		/**
		 * Called in place of finishing the activity when the host implements this interface: on
		 * back, after a save, or when a search finds nobody.
		 */
		void onBackFlaggedSearchListener();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_flagged_patient, container, false);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.secondary_toolbar);

		toolbar.setTitle(R.string.search_flagged_patient);
		toolbar.inflateMenu(R.menu.menu_search_flagged_patient);

		toolbar.setOnMenuItemClickListener(this);


		//close fragment and return to home screen
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				confirmSaveFlaggedPatient();
			}
		});

		LogAdapter.debug(TAG, "In FlagedPatientSearchFragment");

		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		actContext = activity;
		try
		{
			// Left null when the host does not implement the interface, and each exit path checks
			// it to choose between finishing and calling back.
			mFlaggedSearchListener = (OnFlaggedSearchListener) activity;
		}
		catch (ClassCastException e)
		{
		}
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		Bundle extra = getArguments();
		if (extra != null)
		{
			// Read on every start, so the arguments supply the query each time the fragment
			// starts.
			mSearchText = extra.getString("search_text");
		}
        initViews();
	}
	
	private void initViews()
	{
		mPatientList = getListView();

	}

	public void confirmSaveFlaggedPatient()
	{
		// Changes are read from the adapter's current data, which is the search results the user
		// may have edited.
		for (PatientDetails details : patientAdapter.getData()) {
			if (details.getChange()) {
				mIsChanged = true;
			}
		}

		// Leaves at once when a save succeeded or nothing changed. Otherwise it asks first.
		if (mIsSaved || !mIsChanged) {
			if (mFlaggedSearchListener == null) {
				actContext.finish();

			} else {
				mFlaggedSearchListener.onBackFlaggedSearchListener();
			}

		} else {
			showSaveDialog();
		}
	}

	private void showSaveDialog()
	{
		final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM,
				false, getString(R.string.save_dialog), getString(R.string.save_patient_msg));
		alertDialog.setConfirmationText(R.string.yes);
		alertDialog.setCancelText(R.string.no);
		alertDialog.setOnConfirmationListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
				// Although mIsChanged is cleared here, confirmSaveFlaggedPatient recomputes it
				// from the entries on the next back press, so a failed upload still prompts again
				// while entries report a change.
				mIsChanged = false;
				saveFlagPatientList();
			}
		});
		alertDialog.setOnCancelListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
				mIsChanged = false;
				if (mFlaggedSearchListener == null) {
					actContext.finish();

				} else {
					mFlaggedSearchListener.onBackFlaggedSearchListener();
				}
			}
		});
		alertDialog.show();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (patientAdapter != null) {
			// On a later resume the existing results are kept and the adapter is only reattached
			// if the list lost it, so edits survive without a new search.
			if (mPatientList.getAdapter() == null) {
				mPatientList.setAdapter(patientAdapter);
			}
		} else if (mSearchText != null && mSearchText.trim().length() > 0) {
			new SearchPatientsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			Toast.makeText(actContext, R.string.enter_txt_to_search, Toast.LENGTH_SHORT).show();
			if (mFlaggedSearchListener == null) {
				actContext.finish();
			}
		}
	}
    
    private void saveFlagPatientList()
    {
        ArrayList<PatientDetails> data = patientAdapter.getData();
        ArrayList<PatientDetails> result = new ArrayList<>(data.size());
        for (PatientDetails patientDetails : data)
        {
            // Only entries marked as flagged are sent, and unmarked results are left out of the
            // upload.
            if (patientDetails.isFlagged())
            {
                result.add(patientDetails);
            }
        }
        
        // If nothing is marked, no request is made and the flags stay as they were, so back still
        // prompts.
        if (result.isEmpty())
        {
            Toast.makeText(actContext, R.string.msg_select_patient, Toast.LENGTH_LONG).show();
        }
        else
        {
			new UpdateFlaggedPatientsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					result);
        }
    }
    
    private void showPatientList(ArrayList<EChartPatient> result)
    {
		// Uses EChartPatient's natural ordering and sorts the fetched list in place before it is
		// converted.
		Collections.sort(result);

		mSearchedPatientList = new ArrayList<>(result.size());

		for (EChartPatient patient : result) {
			// Each result becomes a PatientDetails built from its full name and id, with the same
			// false third argument for every entry.
			PatientDetails details = new PatientDetails(patient.getFullName(), patient.getPatientId(),
					false);
			mSearchedPatientList.add(details);
		}

		patientAdapter = new MCFlaggedPatientAdapter(actContext,
				mSearchedPatientList);
		mPatientList.setAdapter(patientAdapter);
    }
    
	public class SearchPatientsTask extends
			AsyncTask<Void, Void, ArrayList<EChartPatient>>
	{
		private MCCustomProgressDialog searchPatientsProgress;
		@Override
		protected ArrayList<EChartPatient> doInBackground(Void... params)
		{
			ArrayList<EChartPatient> patientList = null;
			try
			{
				// If this call throws, patientList stays null, which onPostExecute handles the
				// same way as an empty result.
				patientList = (ArrayList<EChartPatient>) MCController
						.getInstance().fetchEchartPatientsSearchList(
								mSearchText);
			}
			catch (NetworkException | EChartException | IOException e)
			{
				LogAdapter.trace(this.getClass().getSimpleName(), e);
			}
			return patientList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<EChartPatient> result)
		{
			super.onPostExecute(result);
			if (searchPatientsProgress != null && searchPatientsProgress.isShowing())
			{
				searchPatientsProgress.dismiss();
			}
			// A null or empty result shows the no-patient message and leaves the screen, so an
			// empty list is never shown.
			if (result != null && result.size() > 0)
			{
				showPatientList(result);
				
			}
			else
			{
				Toast.makeText(actContext, R.string.no_patient_found, Toast.LENGTH_LONG).show();
				if (mFlaggedSearchListener == null)
				{
					actContext.finish();
				}
				else
				{
					mFlaggedSearchListener.onBackFlaggedSearchListener();
				}
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (searchPatientsProgress != null && searchPatientsProgress.isShowing())
			{
				return;
			}
			searchPatientsProgress = new MCCustomProgressDialog(actContext, false,
					R.string.msg_fetch_patient_list);
			searchPatientsProgress.show();
		}
		
	}
	
	public class UpdateFlaggedPatientsTask extends
			AsyncTask<ArrayList<PatientDetails>, Void, Boolean>
	{
		private MCCustomProgressDialog updateProgress;
		@Override
		protected Boolean doInBackground(ArrayList<PatientDetails>... args)
		{
			boolean status = false;
			try
			{
				status = MCController.getInstance()
						.updateFlaggedPatientsSettings(args[0]);
			}
			catch (NetworkException | IOException e)
			{
				LogAdapter.trace(this.getClass().getSimpleName(), e);
			}
			return status;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if (updateProgress != null && updateProgress.isShowing())
			{
				updateProgress.dismiss();
			}
			
			if (result)
			{
				// Success marks the screen as saved, so a later back press leaves without asking.
				mIsChanged = false;
				mIsSaved = true;
				if (mFlaggedSearchListener == null)
				{
					Toast.makeText(actContext, R.string.patient_setting_updated, Toast.LENGTH_SHORT).show();
					actContext.finish();
					
				}
				else
				{
					Toast.makeText(actContext, R.string.patient_setting_updated, Toast.LENGTH_SHORT).show();
					mFlaggedSearchListener.onBackFlaggedSearchListener();
				}
			}
			else
			{
				// On failure the flags are unchanged, so the user stays on the screen and back
				// prompts again if entries still report changes.
				Toast.makeText(actContext, R.string.patient_setting_update_failed, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (updateProgress != null && updateProgress.isShowing())
			{
				return;
			}
			updateProgress = new MCCustomProgressDialog(actContext, false,
					R.string.uploading_alert_setting_progress);
			updateProgress.show();
		}
	}
}
