package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.AVBitrateStats;
import com.fenranex.aconyx.mc.MCCallAVBitrateStatsStorage;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCCallAVBitrateAdapter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Shows stored call A/V bitrate samples. Back discards them, and submit uploads them as a CSV
 * file.
 */
public class CallDiagnosticsFragment extends ListFragment implements View.OnClickListener {

	/**
	 * Resolved once, when the class loads, from MobileCare.app's external files directory.
	 * Null when that directory is unavailable.
	 */
	private static final String SD_CARD_STORAGE_PATH = resolveStoragePath();

	private static String resolveStoragePath() {
		File dir = MobileCare.app.getExternalFilesDir(null);
		return dir != null ? dir.getAbsolutePath() : null;
	}
	private TextView mTitleLeft;
	private TextView mTitleCentre;
	private TextView mTitleRight;
	private ListView mAVBitrateList;
	private Activity actContext;
	private MCCallAVBitrateAdapter mLabResultAdaprer;
	private static final String TAG = "CallDiagnosticsFragment";
	
	private List<AVBitrateStats> bitRateStatsList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		LogAdapter.debug(TAG, "In CallDiagnosticsFragment ");
		View callDiagnosticsView = inflater.inflate(R.layout.call_av_bitrate_screen, container, false);
		return callDiagnosticsView;
	}

	@Override
	public void onAttach(Activity act) {
		
		super.onAttach(act);
		this.actContext = act;
	}

	
	@Override
	public void onStart() {
		
		super.onStart();
		
		// Views come from the activity and are looked up only on the first start.
		if(null == mAVBitrateList){
			// Init views only one time. No need to again and again.
			initViews();
		}
		
	}


	@Override
	public void onResume() {
	
		super.onResume();
		
		// Reloaded on every resume, so the list always reflects current storage.
		fetchCallAVStats();
	}


	/**
	 * method to initialize views.
	 */
	private void initViews(){
		
	mTitleLeft = (TextView)actContext.findViewById(R.id.title_left_view);
		
		// Back image.
		Drawable mDrawableBack = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(mDrawableBack, null, null, null);
		mTitleLeft.setCompoundDrawablePadding(10);
		mTitleLeft.setOnClickListener(this);
		
		mTitleCentre = (TextView)actContext.findViewById(R.id.title_centre_view);
		mTitleCentre.setText(R.string.lbl_call_diagnostics);
		
		mTitleRight = (TextView)actContext.findViewById(R.id.title_right_view);
		mTitleRight.setText(R.string.submit);
		mTitleRight.setOnClickListener(this);
	
 		// get reference of list view.
		mAVBitrateList = getListView();
		
		
		
	}
	
	/**
	 * Fetch call bitrate stats.
	 */
	private void fetchCallAVStats(){
		
		bitRateStatsList = MCCallAVBitrateStatsStorage.getInstance().getBitRateStats();
		
		// getBitRateStats must not return null. An empty result closes the screen with a toast.
		if(bitRateStatsList.size()>0){
		
			showCallDiagnosticsList();
			
		}else{
			
			// No call diagnostics stats stored, so show toast msg to user and finish the screen.
			Toast.makeText(actContext, R.string.msg_no_call_av_bitrate_found, Toast.LENGTH_LONG).show();
			
			actContext.finish();
			
		}
	}
	
	/**
	 * delete call diagnostics stats.
	 */
	private void deleteCallAVStats(){
		
		// Clears every stored sample. This runs on back and after a successful submit.
		MCCallAVBitrateStatsStorage.getInstance().deleteBitRateStats();
		
	}
	
	/**
	 * method to show call diagnostics stats on list view.
	 */
	private void showCallDiagnosticsList(){
	
		
		mLabResultAdaprer = new MCCallAVBitrateAdapter(actContext, bitRateStatsList);
		
		// Set adapter to list view.
		mAVBitrateList.setAdapter(mLabResultAdaprer);
		
		// Notify data is set or changed.
		mLabResultAdaprer.notifyDataSetChanged();
		
	}
	
	/**
	 * generate Call Quality stats file.
	 *
	 * @return the data file
	 */
	private String getDataFile() {
		
		if(SD_CARD_STORAGE_PATH == null) {
			return null;
		}
		PrintWriter pw = null;
		try {
		
			// Fixed file name. PrintWriter truncates it, so each submit overwrites the previous
			// file.
			String fileName = SD_CARD_STORAGE_PATH+"/"+"call_diagnostics_data.txt";
			
			pw = new PrintWriter(fileName);
			// The column order of each row below must match this header, with one row per sample
			// in list order.
			pw.println("Time,Upload bandwidth % (Kb/s),Download bandwidth % (Kb/s),Loss (%)");//title header.
		    for(AVBitrateStats avBitrateStats : bitRateStatsList)
		        {
			    
			        pw.println(avBitrateStats.getmBitrateTime() + "," + avBitrateStats.getUploadBitrate() + "," + avBitrateStats.getDownloadBitrate() + "," + avBitrateStats.getLossPercentage());
				
		        }
		    pw.flush();
			pw.close();
			return fileName;
		    
		} catch (FileNotFoundException e) {

		e.printStackTrace();
		}
		finally
		{
			// Closing again here is harmless, because closing a PrintWriter twice has no further
			// effect.
			if(pw != null)
	         {
	        	pw.flush();
	        	pw.close();
	         }
			
		}
		// Reached only when the file could not be created.
		return null;


	}

	@Override
	public void onClick(View view) {
		
		// Setting UI click vibration.
		MCUtil.performClickVibrate();
		
		int id = view.getId();
		
		switch (id) {
		
		case R.id.title_left_view:
			
			// Back discards the stored samples before closing.
			deleteCallAVStats();
			actContext.finish();
			
			break;
			
		case R.id.title_right_view:
			
			 String userinfo = new Gson().toJson(MobileCare.getAppUser());
		        LogAdapter.debug("UserInfo : ",userinfo + "");
		        LogAdapter.debug("AppVersion:", getString(R.string.app_version));
		        
			// Write the stats to a file to attach to the report.
			String fileName = getDataFile(); 
			// Without a data file, show the error toast and do not submit.
			if(fileName == null) {
				Toast.makeText(actContext, R.string.err_msg_call_diagnostics_submit_report, Toast.LENGTH_LONG).show();
				break;
			}
			
			// The thread pool executor runs this in parallel with other tasks instead of on the
			// serial default.
			SubmitCallDiagnosticsTask submitCallDiagnosticsTask = new SubmitCallDiagnosticsTask(fileName);
			// Set task object as THREAD_POOL_EXECUTOR.
			submitCallDiagnosticsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			
			break;
			
	
		default:
			break;
			
		}
		
	}
	
	/**
	 * Submit call diagnostics feedback async task.
	 */
	public class SubmitCallDiagnosticsTask extends AsyncTask<Void, Void, Boolean> {
		
		private MCCustomProgressDialog callDiagnosticsDialog;
		/**
		 * Becomes false only for error code 104, which leaves the progress dialog showing in
		 * onPostExecute.
		 */
		private boolean isDialogVisible = true;
        private String fileName = null;
		
		public SubmitCallDiagnosticsTask(String fileName){
			
			this.fileName = fileName;
			
		}
		
		@Override
		protected Boolean doInBackground(Void ...params) {
	
		
			boolean status = false;
			try {
				
				// Status stays false on any exception.
				status = MCController.getInstance().submitFeedback(getString(R.string.call_diagnose_feedback_type),"", fileName);
				
			} catch (NetworkException e) {
				
				e.printStackTrace();
				// Keep the dialog on screen for this error code.
				if(e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR){
					
					isDialogVisible  = false;
					
				}
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			return status;    
		}
    
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
		if(callDiagnosticsDialog != null && isDialogVisible && callDiagnosticsDialog.isShowing()){
				callDiagnosticsDialog.dismiss();
				
			}
		
		// On success the log file and stored samples are deleted, and the screen closes.
		if(result)
		{
		//success message is displayed and then finish the activity and delete the stored call bit rate data from storage.
			Toast.makeText(actContext, R.string.msg_success_call_diagnostics_submit_report, Toast.LENGTH_LONG).show();
			 //delete log file on submit call feedback successfully
	        LogAdapter.deleteLogFile();
			deleteCallAVStats();
			actContext.finish();
		}
		else
		{
			
			Toast.makeText(actContext, R.string.err_msg_call_diagnostics_submit_report, Toast.LENGTH_LONG).show();
		}
		
		// The temporary CSV is removed whatever the result.
		if(fileName != null) {
			File file = new File(fileName);
			
		    if(file.exists()) 
		        file.delete();
		}
		}
		
		@Override
		protected void onPreExecute() {
	
			super.onPreExecute();
			
			if(callDiagnosticsDialog != null && callDiagnosticsDialog.isShowing()){
				
				return;
				
			}
			callDiagnosticsDialog = new MCCustomProgressDialog(actContext,false, R.string.lbl_progress_submit_call_diagnostics);
			callDiagnosticsDialog.show();
		}
		
		
    }

}
