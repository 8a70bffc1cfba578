/*
 * Full-screen viewer for an image attachment, with the source chosen by message type: type 1 uses
 * the general task, type 2 uses the sent-image task reading from the upload path, and type 6 is a
 * cold-feed image. onCreate reads the name, type and preview flag from the Intent, checks whether
 * a full-resolution copy already exists, and sets up the title bar. It then either shows a
 * cold-feed preview directly or starts one of two AsyncTasks. Each task resolves a local path and
 * downloads only when the file is missing, with a cancellable progress dialog shown meanwhile;
 * when it completes, it decrypts and decodes the file into MCCustomImageViewer. The static
 * mIsCompressed flag is shared across instances and is set back to true when the user leaves or a
 * task is cancelled.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.helper.MCCustomImageViewer;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.File;
import java.io.IOException;

public class MCImageViewer extends BaseActivity implements View.OnClickListener{

    /**
     * Extra key for the attachment name. The cold-feed submit also uses it in the result Intent it
     * returns.
     */
    public static final String IMAGE_NAME = "IMAGENAME";
    private MCCustomImageViewer mImageViewer;
    /**
     * The running download task. It is kept so that onDestroy and the progress dialog's cancel
     * button can cancel it.
     */
    private AsyncTask<String , Integer ,String> mAsyncTask;
    private Intent mDataIntent;
    private String mImageName="";
    private int mMessageType;
    private TextView mTitleLeft, mTitleCentre, mTitleRight;
    /**
     * Static, so the value outlives one viewer instance. true selects the compressed copy.
     * onCreate overwrites it from whether a full-resolution file exists, unless the path lookup
     * throws, in which case the previous value remains.
     */
    private static boolean mIsCompressed = true;
    private MCAttechmentController mAttechmentContoller;
    private boolean isColdFeed = false;
    private boolean isPreview = false;
    /**
     * Progress dialog shared by both task classes. onPreExecute creates it only when a download is
     * needed; onPostExecute or onDestroy dismisses it.
     */
    private MCCustomDialog downloadAudioProgress;
    
    /**
     * View mode, without the preview flag: the title-right button offers the full image when only
     * the compressed copy is on disk.
     */
    public static void actionMCImageViewer(Context fromActivtiy, String imageName, int messageType) {
        Intent intent = new Intent(fromActivtiy, MCImageViewer.class);
        intent.putExtra(IMAGE_NAME, imageName);
        intent.putExtra("MESSAGETYPE", messageType);
        fromActivtiy.startActivity(intent);
    }
    
    /**
     * Preview mode sets img_att_preview_flag, which hides the title-right button unless the type
     * is cold feed.
     */
    public static void actionMCImagePreview(Context fromActivtiy, String imageName, int messageType) {
        Intent intent = new Intent(fromActivtiy, MCImageViewer.class);
        intent.putExtra(IMAGE_NAME, imageName);
        intent.putExtra("MESSAGETYPE", messageType);
        intent.putExtra("img_att_preview_flag", true);
        fromActivtiy.startActivity(intent);
    }
    
    /**
     * Started by action string rather than by class, so Android resolves the target from intent
     * filters. The caller receives RESULT_OK with IMAGE_NAME from the cold-feed Submit tap, or
     * RESULT_CANCELED on back.
     */
    public static void actionMCImagePreview(Fragment fromFragment, String imageName, int messageType, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(IMAGE_NAME, imageName);
        intent.putExtra("MESSAGETYPE", messageType);
        intent.putExtra("img_att_preview_flag", true);
        intent.setAction("android.activity.for.MC_IMAGE_VIEWER");
        fromFragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The image view is built in code and added to the frame, because the layout supplies only
        // its container.
        mImageViewer = new MCCustomImageViewer(this);
        setContentView(R.layout.image_viewer_activity);
        FrameLayout previewImageFrame =(FrameLayout) findViewById(R.id.preview_image_older);
        previewImageFrame.addView(mImageViewer);

        mTitleLeft = (TextView)findViewById(R.id.title_left_view);
        Drawable imgDrawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds( imgDrawable, null, null, null);
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);
        mTitleCentre = (TextView)findViewById(R.id.title_centre_view);
        int appMode = MobileCare.getAppMode();
        // appMode 1 or mixed mode shows the unify app name; every other mode shows the MC name.
        if (appMode == 1 || MobileCare.isMCUnifyMixed()) {
            mTitleCentre.setText(R.string.unify_app_name);
        } else {
            mTitleCentre.setText(R.string.mc_app_name);
        }
        mTitleRight = (TextView)findViewById(R.id.title_right_view);
        mTitleRight.setText(R.string.full_hd);
        mTitleRight.setOnClickListener(this);
        
        mDataIntent = getIntent();
        mAttechmentContoller = MCAttechmentController.getInstance();
        if(mDataIntent.hasExtra(IMAGE_NAME)){
            mImageName = mDataIntent.getStringExtra(IMAGE_NAME);
        }

        if(mDataIntent.hasExtra("MESSAGETYPE")){
            // A missing type stays 0, which downloadImage does not handle: it shows an error toast
            // and finishes.
            mMessageType =  mDataIntent.getIntExtra("MESSAGETYPE",0);
        }

        // Message type 6 is a cold feed image
        if (mMessageType == 6) {
            isColdFeed = true;
        }
        
        if(mDataIntent.hasExtra("img_att_preview_flag")){
            isPreview =  mDataIntent.getBooleanExtra("img_att_preview_flag", false);
        }
        
		if (isColdFeed) {
			mTitleCentre.setText(R.string.cold_feed_lbl);
		}
		
		// An existing full-resolution file makes the flag false, so the full copy is shown and the
		// title-right button is hidden. For example, a first view with nothing saved under
		// FULLIMAGE_FILE_PATH gives true and shows the button.
		try {
			File file = new File(mAttechmentContoller.sanitizeImagePath(
					MCConstants.FULLIMAGE_FILE_PATH, mImageName));
			mIsCompressed = file.exists() ? false : true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The title-right button is visible in only two cases: a cold-feed preview, where it reads
		// Submit, or a non-preview, non-cold-feed view whose full image is not yet on disk.
		if(isPreview) {
			if (isColdFeed) {
				// This hard-coded label replaces full_hd, and in this mode onClick returns the
				// name to the caller instead of downloading.
				mTitleRight.setText("Submit");
				mTitleRight.setVisibility(View.VISIBLE);
			} else {
				mTitleRight.setVisibility(View.INVISIBLE);
			}
		} else if(isColdFeed) {
			mTitleRight.setVisibility(View.INVISIBLE);
		} else if (mIsCompressed) {
			mTitleRight.setVisibility(View.VISIBLE);
		} else {
			mTitleRight.setVisibility(View.INVISIBLE);
		}
		
		// A cold-feed preview passes mImageName straight to displayImage, with no task and no
		// progress dialog. Every other case goes through downloadImage.
		if (isColdFeed && isPreview) {
			displayImage(mImageName);
		} else {
			downloadImage(mIsCompressed);
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void downloadImage(boolean isCompressed) {
      // Type 1 uses the general task with the given flag. Type 6 uses the same task with cold-feed
      // paths and isCompressed forced to false. Type 2 uses the sent-image task. Any other type
      // shows a toast and closes.
      if(mMessageType == 1){
            mAsyncTask = new DownloadAndShowImage(mImageName, isCompressed, false);
            // THREAD_POOL_EXECUTOR runs the download in parallel instead of on AsyncTask's default
            // serial executor.
            mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else if (mMessageType == 2 ) {
            mAsyncTask = new DownloadAndShowSentImage(mImageName, isCompressed);
            mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else if (mMessageType == 6 ) {
            mAsyncTask = new DownloadAndShowImage(mImageName, false, true);
            mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            Toast.makeText(this, R.string.err_msg_download_image, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        int id = v.getId();
        if (id == R.id.title_left_view) {
                // Resets the shared flag before leaving, so a false value from the full-image
                // request does not carry over.
                mIsCompressed = true;
                finish();
        } else if (id == R.id.title_right_view) {
            	// In cold-feed mode the button is Submit and returns the name as RESULT_OK.
            	// Otherwise it requests the full image: a new uncompressed download replaces
            	// mAsyncTask, and the button is hidden so the request cannot be started twice.
            	if (isColdFeed) {
            		Intent intent = new Intent();
            		intent.putExtra(IMAGE_NAME, mImageName);
            		setResult(RESULT_OK, intent);
            		finish();
            	} else {
            		mIsCompressed = false;
            		downloadImage(mIsCompressed);
            		mTitleRight.setVisibility(View.INVISIBLE);
            	}
        }

    }

    @Override
    public void onBackPressed() {
        mIsCompressed = true;
        // Reports RESULT_CANCELED to a caller that used startActivityForResult.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels with interrupt so a running download stops; onCancelled then deletes the target
        // file.
        if (mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mAsyncTask.cancel(true);
        }

        // Dismissing here keeps the dialog from outliving its window. Setting the field to null
        // lets a later task create a fresh dialog.
        if (downloadAudioProgress != null && downloadAudioProgress.isShowing()) {
            downloadAudioProgress.dismiss();
            downloadAudioProgress = null;
        }
    }

    /**
     * Task for types 1 and 6. It downloads into a path that depends on the type when the file is
     * missing, then displays the file. Cold feed uses the cold-feed path and the two-argument
     * download; otherwise isCompressed chooses between the compressed and full-image paths.
     */
    public class DownloadAndShowImage extends AsyncTask<String , Integer ,String>{

        String imageFileName;
        String fileToDisplay;
        boolean isCompressed;
        File file;
        /**
         * Set when doInBackground completes without an exception, including when the file already
         * existed. onPostExecute uses it to choose between displaying and reporting failure.
         */
        boolean isDownload = false;
        /**
         * Shadows the activity's field with the constructor argument, which downloadImage passes
         * as true only for type 6.
         */
        private final boolean isColdFeed;
    
        public  DownloadAndShowImage(String imageFileName, boolean isCompressed, boolean isColdFeed){
            this.imageFileName = imageFileName;
            this.isCompressed = isCompressed;
            this.isColdFeed = isColdFeed;
            // The path is resolved in the constructor, on the calling thread, so onPreExecute can
            // test file before the background work starts.
            try {
            	if (isColdFeed) {
            		fileToDisplay = mAttechmentContoller.sanitizeImagePath(MCConstants.DOWNLOAD_COLD_FEED_IMAGE_PATH, this.imageFileName);
            	} else if(isCompressed) {
            		fileToDisplay = mAttechmentContoller.sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH, this.imageFileName);
            	} else {
            		fileToDisplay = mAttechmentContoller.sanitizeImagePath(MCConstants.FULLIMAGE_FILE_PATH, this.imageFileName);
            	}
                file = new File(fileToDisplay);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The download is skipped when the file is already present, so a cached image is
                // shown without network access.
                if(!file.exists()){
                	if (isColdFeed) {
                		MCController.getInstance().downloadAttachment(imageFileName, fileToDisplay);
                	} else {
                		MCController.getInstance().downloadAttachment(imageFileName, fileToDisplay, isCompressed);
                	}
                }
                isDownload = true;
            } catch (NetworkException | IOException e) {
                e.printStackTrace();
            }
            return imageFileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears only when a download will actually happen. The isShowing check
            // keeps a second task from opening another dialog over one already showing.
            if (!file.exists()) {
                if (downloadAudioProgress == null || !downloadAudioProgress.isShowing()) {

                    downloadAudioProgress = new MCCustomDialog(MCImageViewer.this, MCCustomDialog.TYPE_PROGRESS, false, R.string.downloading_attachment_title,
                            R.string.downloading_attachment_progress);
                    downloadAudioProgress.setConfirmationText(R.string.cancel);
                    // The cancel button dismisses the dialog, cancels the task with interrupt and
                    // closes the viewer. After cancel, AsyncTask calls onCancelled instead of
                    // onPostExecute.
                    downloadAudioProgress.setOnConfirmationListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	MCUtil.performClickVibrate();
                            downloadAudioProgress.dismiss();
                            // Cancel the async task
                            mAsyncTask.cancel(true);
                            finish();
                        }
                    });
                    downloadAudioProgress.show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (downloadAudioProgress != null && downloadAudioProgress.isShowing()) {
                downloadAudioProgress.dismiss();
            }

            // Both isCompressed branches behave the same way: show the image, or toast and finish
            // if decoding yields no bitmap.
            if(isDownload){
                if(isCompressed){
                    if(!displayImage(fileToDisplay)){
                        Toast.makeText(MobileCare.app, R.string.img_download_failed_msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }else{
                    if(!displayImage(fileToDisplay)){
                        Toast.makeText(MobileCare.app, R.string.img_download_failed_msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }else{
                Toast.makeText(MobileCare.app, R.string.img_download_failed_msg, Toast.LENGTH_SHORT).show();
                finish();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Resets the shared flag and deletes the target file. Because doInBackground downloads
            // only when the file is missing, a partly written file would otherwise be treated as
            // cached next time.
            mIsCompressed = true;
            if(file.exists()){
                file.delete();
            }
        }
    }
    
    /**
     * Decrypts the stored file to a readable path, decodes it at half width and height
     * (inSampleSize 2 turns a 4000x3000 image into 2000x1500, a quarter of the pixels), and shows
     * it with up to 8x zoom. Returns false when decryption throws IOException or decoding yields
     * null.
     */
    private boolean displayImage(String fileToDisplay) {
    	boolean isImageExists = false;
        try {
            String imageFilePath = MCAttechmentController.getInstance().decryptImage(fileToDisplay);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            final Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, options);
            
            if (bitmap != null) {
            	mImageViewer.setImageBitmap(bitmap);
            	mImageViewer.setMaxZoom(8.0f);
            	isImageExists =  true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isImageExists;
    }

    private boolean displayImageInGallery(String fileToDisplay){

    boolean isImageExists = false;

        try {
            String imageFilePath = MCAttechmentController.getInstance().decryptImage(fileToDisplay);
            File file = new File(imageFilePath);
            isImageExists = true;
            if(file.exists()){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "image/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } catch (IOException e) {
            e.printStackTrace();
            isImageExists = false;
        }
        return isImageExists;
    }

    /**
     * Task for type 2. It follows the same flow as DownloadAndShowImage, except that the
     * compressed copy lives under UPLOAD_FILE_PATH instead of DOWNLOAD_FILE_PATH, and it has no
     * cold-feed case.
     */
    public class DownloadAndShowSentImage extends AsyncTask<String , Integer ,String>{

        String imageFileName;
        String fileToDisplay;
        boolean isCompressed;
        File file;
        boolean isDownload = false;
        public  DownloadAndShowSentImage(String imageFileName, boolean isCompressed){
            this.imageFileName = imageFileName;
            this.isCompressed = isCompressed;
            try {
                if(isCompressed){
                    fileToDisplay = mAttechmentContoller.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, this.imageFileName);
                }else{
                    fileToDisplay = mAttechmentContoller.sanitizeImagePath(MCConstants.FULLIMAGE_FILE_PATH, this.imageFileName);
                }
                file = new File(fileToDisplay);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The download is skipped when the file already exists; isDownload is still set,
                // so the cached file is displayed.
                if(!file.exists()){
                    MCController.getInstance().downloadAttachment(imageFileName, fileToDisplay, isCompressed);
                }
                isDownload = true;
            } catch (NetworkException | IOException e) {
                e.printStackTrace();
            }
            return imageFileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same dialog rules as the other task: it is shown only when a download is needed and
            // no dialog is already showing.
            if (!file.exists()) {
                if (downloadAudioProgress == null || !downloadAudioProgress.isShowing()) {
                    downloadAudioProgress = new MCCustomDialog(MCImageViewer.this, MCCustomDialog.TYPE_PROGRESS, false, R.string.downloading_attachment_title,
                            R.string.downloading_attachment_progress);
                    downloadAudioProgress.setConfirmationText(R.string.cancel);
                    downloadAudioProgress.setOnConfirmationListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	MCUtil.performClickVibrate();
                            downloadAudioProgress.dismiss();
                            // Cancel the async task
                            mAsyncTask.cancel(true);
                            finish();
                        }
                    });
                    downloadAudioProgress.show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (downloadAudioProgress != null && downloadAudioProgress.isShowing()) {
                downloadAudioProgress.dismiss();
            }

            // A failed decode and a failed download end the same way, with a toast and finish.
            if(isDownload){
                if(isCompressed){
                    if(!displayImage(fileToDisplay)){
                        Toast.makeText(MobileCare.app, R.string.img_download_failed_msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }else{
                    if(!displayImage(fileToDisplay)){
                    Toast.makeText(MobileCare.app, R.string.img_download_failed_msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }else{
                Toast.makeText(MobileCare.app, R.string.img_download_failed_msg, Toast.LENGTH_SHORT).show();
                finish();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Same cleanup as the other task: reset the shared flag and remove the file, so a
            // partial download is not reused.
            mIsCompressed = true;
            if(file.exists()){
                file.delete();
            }
        }
    }
}
