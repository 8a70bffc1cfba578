/*
 * Downloads, decrypts and shows one imaging report attachment. Launched with a report URL and a
 * base file name, onCreate appends the URL's extension to the name and starts DownloadAndShowImage
 * on the thread pool. That task shows a cancellable progress dialog only when the file is not yet
 * on disk, fetches it if missing, then asks for storage permission and calls displayReport.
 * displayReport decrypts the stored file: a ".pdf" extension is handed to an external viewer
 * through ACTION_VIEW, and anything else is decoded into the zoomable image viewer. Failures
 * finish the activity.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.helper.MCCustomImageViewer;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.File;
import java.io.IOException;

public class MCReportAttachmentViewer extends BaseActivity implements View.OnClickListener{
		
	private Intent mDataIntent;
	private TextView mTitleLeft, mTitleCentre, mTitleRight;
	private MCCustomImageViewer mImageViewer;
	private MCCustomDialog downloadProgress;
	/**
	 * Shared controller instance; the task uses it to resolve the local path and displayReport
	 * uses it to decrypt.
	 */
	private MCAttechmentController mAttachmentContoller;
	/**
	 * Source URL of the report; besides being downloaded it decides the file extension in onCreate
	 * and in displayReport.
	 */
	private String imgReportUrl;
	/**
	 * Base name plus extension, e.g. "scan" becomes "scan.pdf" when getMimeType returns ".pdf" for
	 * the URL.
	 */
	private String mAttachmentFileName;
		
	/**
	 * Static launcher; the two extra keys written here are the ones onCreate reads back.
	 */
	public static void actionMCReportAttachmentViewer(Context context, String imagePath, String fileName){
		Intent intent = new Intent(context, MCReportAttachmentViewer.class);
		intent.putExtra("imaging_report_url", imagePath);
		intent.putExtra("report_file_name", fileName);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		mImageViewer = new MCCustomImageViewer(this);
	
		setContentView(R.layout.image_viewer_activity);		
		FrameLayout view = (FrameLayout)findViewById(R.id.preview_image_older);
		view.addView(mImageViewer);
		
		//title left view
		mTitleLeft = (TextView)findViewById(R.id.title_left_view);
		Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
		mTitleLeft.setCompoundDrawablePadding(10);
		mTitleLeft.setOnClickListener(this);
		
		//title centre view
		mTitleCentre = (TextView)findViewById(R.id.title_centre_view);
		mTitleCentre.setText(R.string.lbl_imaging_details);
		
		//title right view
		mTitleRight = (TextView)findViewById(R.id.title_right_view);
		mTitleRight.setText(R.string.title);
		mTitleRight.setVisibility(View.INVISIBLE);
		
		mDataIntent = getIntent();
		mAttachmentContoller = MCAttechmentController.getInstance();
		
		if(mDataIntent.hasExtra("imaging_report_url")){
			imgReportUrl = mDataIntent.getStringExtra("imaging_report_url");
		}
		if (mDataIntent.hasExtra("report_file_name")) {
			// The extension comes from the URL, not from the given name, so the stored file name
			// matches what displayReport later tests against ".pdf".
			mAttachmentFileName = mDataIntent.getStringExtra("report_file_name")+ MCUtil.getMimeType(imgReportUrl);
		}
		
		// Runs on every onCreate, so a recreated activity starts a new task, which skips the
		// network if the file already exists.
		downloadAttachment();
	}
		
	private void downloadAttachment() {	
		if(imgReportUrl == null){
			Toast.makeText(this, getString(R.string.msg_err_download), Toast.LENGTH_SHORT).show();
			finish();
		}else{
			DownloadAndShowImage downloadTask = new DownloadAndShowImage(mAttachmentFileName);
			// The thread-pool executor lets this download run alongside other AsyncTasks instead
			// of queuing behind them on the default serial executor.
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	}
	
	@Override
	public void onClick(View view) {
		MCUtil.performClickVibrate();
		final int id = view.getId();
		if(id == R.id.title_left_view){
			finish();
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The task's dialog is dismissed here so it is not left attached to a destroyed window.
		if(null != downloadProgress){
			if(downloadProgress.isShowing()){
				downloadProgress.dismiss();
			}
		}
	}
	
	/**
	 * Returns true whenever the decrypted file exists, whichever branch then runs; it returns
	 * false when the file is missing or decryption throws IOException.
	 */
	private boolean displayReport(String imgFilePath) {

		boolean isDocumentOpened = false;
		String ext = MCUtil.getMimeType(imgReportUrl);
		String decryptedImagePath = "";
		try {
			// The viewer is given the decrypted copy's path, not the downloaded file passed in.
			decryptedImagePath = MCAttechmentController.getInstance().decryptReport(imgFilePath);
			File documentFile = new File(decryptedImagePath);
			
			if(documentFile.exists()){
				Intent reportIntent = new Intent(Intent.ACTION_VIEW);
				
				if (ext.equals(".pdf")) {//Opening file in other external readers
					Uri reportUri = null;
					
					// Below Android M a plain file URI is used; from M on, a FileProvider content
					// URI with a read grant lets the external reader open the app's private file.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						reportUri = Uri.fromFile(documentFile);
						reportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					} else {
						reportUri = FileProvider.getUriForFile(this, "com.fenranex.aconyx.mc.fileprovider", documentFile);
						reportIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						reportIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// NO_HISTORY keeps the external viewer out of the back stack once the user
						// leaves it.
						reportIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					}
					
					reportIntent.setDataAndType(reportUri, "application/pdf");
					startActivity(reportIntent);
					// After handing the PDF off, this screen has nothing to show, so it closes.
					finish();
				}else{
					//open file in device
					boolean isImageShown = displayImage(decryptedImagePath);
					if(!isImageShown){
						Toast.makeText(MobileCare.app, getString(R.string.msg_download_failed), Toast.LENGTH_SHORT).show();
                       	finish();
					}
                }
				isDocumentOpened = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isDocumentOpened;
	}
	
	private boolean displayImage(String imgFilePath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// A sample size of 2 halves both dimensions, e.g. a 4000x3000 image decodes as 2000x1500,
		// a quarter of the pixels, to limit memory.
		opt.inSampleSize = 2;
		// decodeFile returns null when the data cannot be decoded as an image, which the caller
		// turns into a toast and finish.
		final Bitmap bitmap = BitmapFactory.decodeFile(imgFilePath, opt);
		if (bitmap == null) {
			return false;
		}
		mImageViewer.setImageBitmap(bitmap);
		mImageViewer.setMaxZoom(8);
		
		return true;
	}
	
	/**
	 * Download-then-display task; its parameters are ignored and its result is the attachment file
	 * name.
	 */
	public class DownloadAndShowImage extends AsyncTask<String, Integer, String> {
		
		File file;
		String fileToDisplay;
		String attachmentFileName;
		boolean isDownload = false;
		public DownloadAndShowImage(String attachmentFileName){
			super();
			try {
				this.attachmentFileName = attachmentFileName;				
				// The resolved path is both the download target and the file later decrypted and
				// shown.
				fileToDisplay = mAttachmentContoller.sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH,this.attachmentFileName);
				file = new File(fileToDisplay);
			} catch (IOException e) {
				LogAdapter.trace("DownloadAndShowImage",e);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {
                // An existing file is treated as already downloaded, so a cached report opens
                // without a network call.
                if (!file.exists()) {
                    MCController.getInstance().downloadReportAttachment(imgReportUrl, fileToDisplay);
                }
				// Reached only when no exception was thrown, so onPostExecute can tell success
				// from failure.
				isDownload = true;
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return attachmentFileName;
		}
		
		@Override
		protected void onPostExecute(final String attachFileName) {
			super.onPostExecute(attachFileName);
			
			 
			if(null != downloadProgress){
				if(downloadProgress.isShowing()){
					downloadProgress.dismiss();
				}
			}
			
			if(isDownload){
                // Storage permission is required before the file is read; a refusal just closes
                // the screen.
                PermissionHelper.checkStoragePermission(MCReportAttachmentViewer.this, new PermissionHelper.MCPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        boolean isDocumentOpened = displayReport(fileToDisplay);
                    /* If unable to display the report, close the screen */
                        if (!isDocumentOpened) {
                            Toast.makeText(MobileCare.app, getString(R.string.msg_download_failed), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    @Override
                    public void onPermissionReject() {
                        finish();
                    }
                });
			}else{
				Toast.makeText(MobileCare.app, getString(R.string.msg_download_failed), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog appears only when a download will happen, and no second dialog is created
			// while one is already showing.
			if (!file.exists()) {
                if (null != downloadProgress && downloadProgress.isShowing()) {
                    return;
                }
                downloadProgress = new MCCustomDialog(MCReportAttachmentViewer.this, MCCustomDialog.TYPE_PROGRESS, false,
                        R.string.downloading_attachment_title, R.string.downloading_attachment_progress);
                downloadProgress.setConfirmationText(R.string.cancel);
                downloadProgress.setOnConfirmationListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MCUtil.performClickVibrate();
                        downloadProgress.dismiss();
                        // cancel(true) interrupts the background work; onCancelled then runs
                        // instead of onPostExecute.
                        cancel(true);
                        finish();
                    }
                });
                downloadProgress.show();
            }
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Deleting the file removes a partial download, so the exists() check in
			// doInBackground does not mistake it for a complete one next time.
			if(file.exists()){
                file.delete();
            }
		}
	}
}
