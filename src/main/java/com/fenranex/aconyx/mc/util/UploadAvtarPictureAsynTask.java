package com.fenranex.aconyx.mc.util;

import android.os.AsyncTask;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.fragments.UserAccountFragment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.File;
import java.io.IOException;

/**
 * Uploads the avatar file saved for the app user (the user's avatar file name, set before the
 * task runs). The earlier avatar was kept with a "_" prefix in the upload or download directory:
 * on success that backup is deleted and the avatar timestamp in storage is updated; on failure the
 * new file is deleted and the backup is renamed back. The cached avatar is then reloaded and the
 * callback told.
 */
public class UploadAvtarPictureAsynTask extends AsyncTask<String, Void, Boolean> {

    private final boolean hadAvtarBefore;
    private final boolean isInUploadDir;
    private final UserAccountFragment.OnProfilePicUpdateListener mProfilePicCallBack;

    /**
     * @param hadAvtarBefore an earlier avatar was kept as a "_" backup
     * @param isInUploadDir  the backup is in the upload directory, else in the download directory
     */
    public UploadAvtarPictureAsynTask(boolean hadAvtarBefore, boolean isInUploadDir,
            UserAccountFragment.OnProfilePicUpdateListener callback) {
        this.hadAvtarBefore = hadAvtarBefore;
        this.isInUploadDir = isInUploadDir;
        this.mProfilePicCallBack = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean status = false;
        try {
            status = MCController.getInstance().changeUserAvatarPicture(params[0],
                    MobileCare.getAppUser().getAvtarFileName());
        } catch (NetworkException | IOException e) {
            LogAdapter.trace("UploadAvtarPictureAsynTask", e);
        }
        return status;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        String userId = MobileCare.getAppUser().getUserId();
        String avtarFileName = MobileCare.getAppUser().getAvtarFileName();
        MCAttechmentController controller = MCAttechmentController.getInstance();
        try {
            if (result) {
                Toast.makeText(MobileCare.app, MobileCare.app.getString(R.string.success_msg_upload_avtar),
                        Toast.LENGTH_SHORT).show();
                try {
                    MobileCare.getMCStorage().updateAvtarLUT(userId, System.currentTimeMillis());
                } catch (UnavailableStorageException e) {
                    LogAdapter.trace("UploadAvtarPictureAsynTask", e);
                }
                deleteFile(controller.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, "_" + avtarFileName));
                deleteFile(controller.sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH, "_" + avtarFileName));
            } else {
                Toast.makeText(MobileCare.app, MobileCare.app.getString(R.string.err_msg_upload_avtar),
                        Toast.LENGTH_SHORT).show();
                deleteFile(controller.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, avtarFileName));
                if (hadAvtarBefore) {
                    String backupDir = isInUploadDir ? MCConstants.UPLOAD_FILE_PATH : MCConstants.DOWNLOAD_FILE_PATH;
                    String otherDir = isInUploadDir ? MCConstants.DOWNLOAD_FILE_PATH : MCConstants.UPLOAD_FILE_PATH;
                    new File(controller.sanitizeImagePath(backupDir, "_" + avtarFileName))
                            .renameTo(new File(controller.sanitizeImagePath(backupDir, avtarFileName)));
                    deleteFile(controller.sanitizeImagePath(otherDir, "_" + avtarFileName));
                }
            }

            UserAvtarDownloader avtarDownloader = UserAvtarDownloader.getInstance();
            avtarDownloader.removeAvtarFromCache(userId);
            if (new File(controller.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, avtarFileName)).exists()) {
                avtarDownloader.addAvtarToCache(userId,
                        controller.openAttachment(MCConstants.UPLOAD_FILE_PATH, avtarFileName));
            } else if (new File(controller.sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH, avtarFileName)).exists()) {
                avtarDownloader.addAvtarToCache(userId,
                        controller.openAttachment(MCConstants.DOWNLOAD_FILE_PATH, avtarFileName));
            }
        } catch (IOException e) {
            LogAdapter.trace("UploadAvtarPictureAsynTask", e);
        }
        if (mProfilePicCallBack != null) {
            mProfilePicCallBack.onProfilePicUpdateListener();
        }
    }

    private static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
