/*
 * Runs in the background over the given addresses and brings each contact's stored avatar in line
 * with the avatar time on the address. A zero time deletes the stored and cached avatar. A
 * non-zero time starts a download only when storage reports the saved copy as older than that
 * time. The app user's own entry is skipped.
 */
package com.fenranex.aconyx.mc.util;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.util.ArrayList;

public class FetchUserAvatarTask extends AsyncTask<Void, Void, Void> {
	
	ArrayList<Address> mUserList;

	public FetchUserAvatarTask(ArrayList<Address> mUserList) {
		this.mUserList = mUserList;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Download images here
		UserAvtarDownloader avtarDownloader = UserAvtarDownloader.getInstance();
		avtarDownloader.setPlaceholder(BitmapFactory.decodeResource(
				MobileCare.app.getResources(), R.drawable.avatar));
		for (Address temp : mUserList) {
			String userId = temp.getUserId();
			long timeStamp = temp.getAvtarLastUpdatedTime();

			if (userId.equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
				continue;
			}

			// A zero time means no avatar. A storage failure is only logged, so the cache removal
			// and the remaining users still go ahead.
			if (timeStamp == 0) {
				try {
					MobileCare.getMCAvtarStorage().removeAvatar(userId);
				} catch (UnavailableStorageException e) {
					LogAdapter.trace("FetchUserAvatarTask", e);
				}
				avtarDownloader.removeAvtarFromCache(userId);
			} else {
				try {
					if (MobileCare.getMCAvtarStorage().isUserAvatarOld(userId,
							timeStamp)) {
						avtarDownloader.downloadAndSaveAvatar(userId, true,
								timeStamp);
					}
				} catch (UnavailableStorageException e) {
					LogAdapter.trace("FetchUserAvatarTask", e);
				}
			}

		}
		return null;
	}

}
