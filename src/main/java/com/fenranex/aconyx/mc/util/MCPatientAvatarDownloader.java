package com.fenranex.aconyx.mc.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that shows patient avatars from a two-level memory cache, the avatar database, or a
 * background download. The hard cache keeps strong references to at most HARD_CACHE_CAPACITY
 * bitmaps. The bitmaps it evicts move to a soft-reference cache that the GC may clear.
 */
public class MCPatientAvatarDownloader {
	private static MCPatientAvatarDownloader avatarDownloader;
	private static final int HARD_CACHE_CAPACITY = 10;
	/**
	 * Access-ordered LinkedHashMap (third argument true), so the eldest entry is the least
	 * recently used. It is not thread-safe, so every access locks on the map itself.
	 */
	private final HashMap<String, Bitmap> hardBitmapCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {

		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			// With a capacity of 10, the 11th put evicts the least recently used entry into
			// softBitmapCache and keeps the size at 10.
			if (size() > HARD_CACHE_CAPACITY) {
				// Entries push-out of hard reference cache are transferred to
				// soft reference cache
				softBitmapCache
						.put(eldest.getKey(), new SoftReference<Bitmap>(eldest
								.getValue()));
				return true;
			} else
				return false;
		}
	};

	/**
	 * Concurrent map, so it is read and written without the hardBitmapCache lock.
	 */
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	private final ExecutorService pool;
	private Bitmap placeholder;
	
	/**
	 * Records which patient each ImageView is currently waiting for. Weak keys let discarded views
	 * be collected.
	 */
	private Map<ImageView, String> imageViewMap = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public static synchronized MCPatientAvatarDownloader getInstance(){
		if(avatarDownloader == null){		
			avatarDownloader = new MCPatientAvatarDownloader();		
		}
		return avatarDownloader;
	}
	
	private MCPatientAvatarDownloader() {
		// At most 5 downloads run at once; later ones wait in the pool's queue.
		pool = Executors.newFixedThreadPool(5);
	}

	public void setPlaceholder(Bitmap bmp) {
		placeholder = bmp;
	}

	/**
	 * A positive server time means the server has an avatar, checked in the order cache, database,
	 * then network. Zero or less clears the local copies and shows the initial of patientName.
	 */
	public void downloadPatientAvatar(final String patientId,
			long avatarserverLUT, final ImageView imageView, String patientName) {
		final ImageView imgView;
		Address address = null;

		if (avatarserverLUT > 0) {

			imgView = imageView;
			// Tagged before any async work, so a later call for another patient on the same view
			// causes this patient's download result to be dropped.
			imageViewMap.put(imgView, patientId);
			Bitmap avatar = getAvatarFromCache(patientId);

			if (avatar != null) {
				// Display Avatar from Cache
				imgView.setImageBitmap(avatar);
				// Check the last updated time of avatar in database and
				// compare it with lastupdatedtime we got from the server. If
				// it is older, download the new avatar, and save it in
				// cache and its details in db
				address = fetchPatientAvatarFromDB(patientId);
				if (address != null) {
					long avatarDbLUT = address.getAvtarLastUpdatedTime();
					// Downloads only when the stored copy is strictly older; equal times count as
					// current.
					if(avatarDbLUT < avatarserverLUT){
						startDownloadingAvatar(patientId,false,avatarserverLUT,imgView);
					}
						
				}
			} else {
				// Avatar is not available in Cache.
				address = fetchPatientAvatarFromDB(patientId);
				if (address != null) {
					long avatarDbLUT = address.getAvtarLastUpdatedTime();
					displayPatientAvatar(address.getUserAvtar(),imgView);
					if(avatarDbLUT < avatarserverLUT){
						imageViewMap.put(imgView, patientId);
						queueAvatarDownload(patientId,false,avatarserverLUT,imgView);
					}
				}

			}
			// Reached from either branch when there is no database row, so the download inserts a
			// new entry. On a cache hit this replaces the cached image with the placeholder until
			// the download completes.
			if (address == null) {
				// Display Placeholder Image till you download an avatar
				// Download an Avatar and save in DB & Cache
				startDownloadingAvatar(patientId,true,avatarserverLUT,imgView);
			}
		} else {
			imgView = imageView;
			// Without an avatar on the server the patient's initial stands in for it.
			imgView.setImageDrawable(MCUtil.getTextDrawable(imgView.getContext(), patientName));
			imageViewMap.remove(imgView);
			// With the cache and stored avatar gone, the next positive server time finds neither
			// and downloads with insert set.
			removeAvatarFromCache(patientId);
			try {
				MobileCare.getMCAvtarStorage().removePatientAvatar(patientId);
				MobileCare.getMCStorage().resetPatientAvatarLUT(patientId);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("downloadPatientAvatar",e);
			}
		}

	}

	/**
	 * Shows the avatar from cache or database without contacting the network, or the placeholder
	 * if neither has it.
	 */
	public void fetchPatientAvatar(final String patientId,
			final ImageView imageView) {
		final Bitmap bitmap;
		final ImageView imgView;
		Address address = null;		
		imgView = imageView;
		imageViewMap.put(imgView, patientId);
		bitmap = getAvatarFromCache(patientId);

		// Check our UI is still waiting for this image
		String tag = imageViewMap.get(imgView);
		if (tag != null && tag.equals(patientId)) {
			if (bitmap != null) {
				imgView.setImageBitmap(bitmap);
				// Clearing the tag makes any pending download for this view drop its result rather
				// than overwrite this bitmap.
				imageViewMap.remove(imgView);
			} else {
				address = fetchPatientAvatarFromDB(patientId);
				if (address != null)
					displayPatientAvatar(address.getUserAvtar(), imgView);
				else {
					imgView.setImageBitmap(placeholder);
				}
			}
		} else 
			imgView.setImageBitmap(placeholder);	

	}

	private void startDownloadingAvatar(String patientId,boolean insertNewEntryFlag, long avatarServerLUT,ImageView imgView) {
		imgView.setImageBitmap(placeholder);
		queueAvatarDownload(patientId,insertNewEntryFlag,avatarServerLUT,imgView);
	}

	public void queueAvatarDownload(final String patientId,final boolean isNewAvatar,final long avatarServerLUT, final ImageView imageView) {

		// Handler binds to the calling thread's Looper, so this must be called on a Looper thread.
		// handleMessage updates the ImageView on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Check our UI is still waiting for this image
				String tag = imageViewMap.get(imageView);
				if (tag != null && tag.equals(patientId)) {
					// obj is null when the download or decode failed; the placeholder stays.
					if(msg.obj != null)
						imageView.setImageBitmap((Bitmap) msg.obj);
				}
			}
		};

		pool.submit(new Runnable() {
			public void run() {

				Bitmap bmp = downloadAndSaveAvatar(patientId,isNewAvatar,avatarServerLUT);
				Message message = Message.obtain();
				message.obj = bmp;

				handler.sendMessage(message);
			}
		});
	}

	private void displayPatientAvatar(byte[] avatarByteArray,ImageView imageView) {
		Bitmap savedAvatar;
		if(avatarByteArray != null) {
			savedAvatar = MCUtil.decodeAndCompressBytes(avatarByteArray, 200);
			if(savedAvatar != null){
				imageView.setImageBitmap(savedAvatar);
				// The tag is cleared only when decoding gave a bitmap; otherwise a pending
				// download may still fill the view.
				imageViewMap.remove(imageView);
			}
		}
	}

	/**
	 * Runs on a pool thread. A storage failure is only logged; the bitmap is still decoded, cached
	 * and returned. Network or IO failure returns null.
	 */
	private Bitmap downloadAndSaveAvatar(String patientId,boolean insertNewEntryFlag,long avatarServerLUT) {
		InputStream is;
		byte[] imgArray;
		Bitmap bitmap = null;
		// For example, patient "123" requests "123.png".
		String avatarFileName = patientId + ".png";
		try {
			is = MCController.getInstance().downloadPatientAvatar(
					patientId, avatarFileName);
			Address address = new Address();
			address.setUserId(patientId);
			address.setAvtarLastUpdatedTime(avatarServerLUT);
			imgArray = MCUtil.convertToByteArray(is);
			address.setUserAvtar(imgArray);

			try {
				MobileCare.getMCAvtarStorage().savePatientAvatarDetails(
						address,insertNewEntryFlag);
				MobileCare.getMCStorage().updatePatientAvatarLUT(patientId,avatarServerLUT);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("downloadAndSaveAvatar",e);
			}

			// decodeByteArray returns null for bytes that are not an image; addAvatarToCache then
			// stores nothing.
			bitmap = BitmapFactory.decodeByteArray(imgArray, 0,
					imgArray.length);

			addAvatarToCache(patientId, bitmap);

		} catch (NetworkException e) {
			LogAdapter.trace("downloadAndSaveAvatar",e);
		} catch (IOException e) {
			LogAdapter.trace("downloadAndSaveAvatar",e);
		}

		return bitmap;
	}

	/**
	 * Returns null both when no row exists and when storage is unavailable; callers treat both as
	 * "not stored".
	 */
	private Address fetchPatientAvatarFromDB(String patientId) {
		Address address = null;
		// Look for Avatar in Database
		try {
			address = MobileCare.getMCAvtarStorage().fetchPatientAvatar(
					patientId);
		} catch (UnavailableStorageException e) {
			LogAdapter.trace("fetchPatientAvatarFromDB",e);
		}

		return address;

	}

	/**
	 * Null is never stored, so a null lookup always means a miss.
	 */
	public void addAvatarToCache(String patientId, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (hardBitmapCache) {
				hardBitmapCache.put(patientId, bitmap);
			}
		}
	}

	/**
	 * Keys are patient ids despite the parameter name.
	 */
	private Bitmap getAvatarFromCache(String url) {
		// First try the hard reference cache
		synchronized (hardBitmapCache) {
			final Bitmap bitmap = hardBitmapCache.get(url);
			if (bitmap != null) {
				// Bitmap found in hard cache
				// Move element to the most recently used position, so that it is removed last
				hardBitmapCache.remove(url);
				hardBitmapCache.put(url, bitmap);
				return bitmap;
			}
		}

		// Then try the soft reference cache
		SoftReference<Bitmap> bitmapReference = softBitmapCache.get(url);
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
			// A soft hit is returned without being promoted back into the hard cache.
			if (bitmap != null) {
				// Bitmap found in soft cache
				return bitmap;
			} else {
				// Soft reference has been Garbage Collected
				softBitmapCache.remove(url);
			}
		}

		return null;
	}
	
	public void removeAvatarFromCache(String patientId) {
	  // Null ids are skipped; ConcurrentHashMap.remove throws on a null key.
	  if(patientId != null){
		synchronized (hardBitmapCache) {
		    hardBitmapCache.remove(patientId);
		}
		
		softBitmapCache.remove(patientId);
	  }
	}
}
