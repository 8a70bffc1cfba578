/*
 * Shows user avatars in ImageViews by trying a memory cache first, then the avatar database, then
 * a download on a five-thread pool whose result is posted back to the main thread. Bitmaps pushed
 * out of the strong cache, which holds up to ten entries, move to a map of soft references. That
 * map is the second place a lookup checks. imageViewMap ties each view to the user it is waiting
 * for, so a late download result for a view that has since been reused is not shown. A finished
 * download stores the bytes and the server update time in the avatar database, records the time in
 * main storage, and caches the bitmap.
 */
package com.fenranex.aconyx.mc.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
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
 * Singleton that shows user avatars from a two-level memory cache, the avatar database, or a
 * background download, as MCPatientAvatarDownloader does for patients. A user without an avatar is
 * shown by the initial of the name.
 */
public class UserAvtarDownloader {
	/**
	 * Created on the first getInstance call. The synchronized getter keeps two threads from each
	 * building their own instance and thread pool.
	 */
	private static UserAvtarDownloader avtarDownloader;
	private static final int HARD_CACHE_CAPACITY = 10;

	/**
	 * The third argument, true, makes this map access-ordered, so its first entry is always the
	 * least recently used. The map is not thread-safe by itself, so every use of it below is
	 * wrapped in synchronized (hardBitmapCache).
	 */
	private final HashMap<String, Bitmap> hardBitmapCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {

		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// This runs after each put. When the eleventh user is added, the eldest entry is
			// handed to the soft cache and dropped here, so the strong map never holds more than
			// ten bitmaps.
			if (size() > HARD_CACHE_CAPACITY) {
				softBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else
				return false;
		}
	};

	/**
	 * The garbage collector may clear these references under memory pressure, so a lookup has to
	 * check get() for null. It is a concurrent map because it is written inside the
	 * hardBitmapCache lock but read and trimmed outside it.
	 */
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	private final ExecutorService pool;
	private Bitmap placeholder;

	/**
	 * Records which user each ImageView is currently waiting for.
	 */
	private Map<ImageView, String> imageViewMap = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public static synchronized UserAvtarDownloader getInstance() {
		if (avtarDownloader == null) {
			avtarDownloader = new UserAvtarDownloader();
		}
		return avtarDownloader;
	}

	private UserAvtarDownloader() {
		// At most five downloads run at once; further tasks wait in the executor's queue.
		pool = Executors.newFixedThreadPool(5);
	}

	public void setPlaceholder(Bitmap bmp) {
		placeholder = bmp;
	}

	/**
	 * A positive server time means the server has an avatar, checked in the order cache, database,
	 * then network. Zero or less clears the local copies and shows the initial of userName.
	 */
	public void downloadUserAvtar(final String userId, long avtarServerLUT, final ImageView imageView, String userName) {
		Address address = null;
		if (avtarServerLUT > 0) {
			imageViewMap.put(imageView, userId);
			Bitmap avatar = getAvtarFromCache(userId);
			// Even on a cache hit, the database row is read so its stored update time can be
			// compared with the server time.
			if (avatar != null) {
				imageView.setImageBitmap(avatar);
				address = fetchUserAvtarFromDB(userId);
				// For example, a stored time of 1000 against a server time of 2000 starts a
				// refresh download with insertNewEntryFlag false, because a row already exists.
				if (address != null && address.getAvtarLastUpdatedTime() < avtarServerLUT) {
					startDownloadingAvtar(userId, false, avtarServerLUT, imageView);
				}
			} else {
				address = fetchUserAvtarFromDB(userId);
				if (address != null) {
					displayUserAvtar(address.getUserAvtar(), imageView);
					if (address.getAvtarLastUpdatedTime() < avtarServerLUT) {
						startDownloadingAvtar(userId, false, avtarServerLUT, imageView);
					}
				}
			}
			// Reached when there is no database row, whether or not a cached bitmap was shown. The
			// download is then told to insert a new row.
			if (address == null) {
				startDownloadingAvtar(userId, true, avtarServerLUT, imageView);
			}
		} else {
			// Unmapping the view first means any download still running for it will skip this view
			// when it finishes.
			imageViewMap.remove(imageView);
			imageView.setImageDrawable(MCUtil.getTextDrawable(imageView.getContext(), userName));
			removeAvtarFromCache(userId);
			try {
				MobileCare.getMCAvtarStorage().removeAvatar(userId);
				MobileCare.getMCStorage().resetAvtarLUT(userId);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("downloadUserAvtar", e);
			}
		}
	}

	/**
	 * Shows the avatar from cache or database without contacting the network, or the initial of
	 * userName if neither has it.
	 */
	public void fetchUserAvtar(String userId, ImageView imageView, String userName) {
		showFromCacheOrDB(userId, imageView, userName, false);
	}

	public void fetchUserAvtarFromCacheOrDB(String userId, ImageView imageView, String userName) {
		showFromCacheOrDB(userId, imageView, userName, false);
	}

	/**
	 * As fetchUserAvtar; with reversed set, the initial is drawn in the reversed colours used on
	 * the menu header (a blue letter on white).
	 */
	public void fetchUserAvtarFromCacheOrDB(String userId, ImageView imageView, String userName, boolean reversed) {
		showFromCacheOrDB(userId, imageView, userName, reversed);
	}

	private void showFromCacheOrDB(String userId, ImageView imageView, String userName, boolean reversed) {
		imageViewMap.put(imageView, userId);
		Bitmap bitmap = getAvtarFromCache(userId);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			// Nothing is pending for the view after a cache hit, so its mapping is dropped.
			imageViewMap.remove(imageView);
			return;
		}
		Address address = fetchUserAvtarFromDB(userId);
		if (address != null && address.getUserAvtar() != null) {
			displayUserAvtar(address.getUserAvtar(), imageView);
			// The view shows the output of decodeAndCompressBytes, while the cache keeps a plain
			// decode of the same bytes. addAvtarToCache ignores a null decode.
			Bitmap saved = BitmapFactory.decodeByteArray(address.getUserAvtar(), 0, address.getUserAvtar().length);
			addAvtarToCache(userId, saved);
		} else if (userName != null && userName.length() > 0) {
			imageView.setImageDrawable(reversed ? MCUtil.getReversedTextDrawable(imageView.getContext(), userName)
					: MCUtil.getTextDrawable(imageView.getContext(), userName));
		} else {
			// A null or empty name falls back to the bitmap given to setPlaceholder, which is null
			// if setPlaceholder was never called.
			imageView.setImageBitmap(placeholder);
		}
	}

	private void startDownloadingAvtar(String userId, boolean insertNewEntryFlag, long avtarServerLUT, ImageView imgView) {
		// This replaces any cached or stored image that downloadUserAvtar has just set, until the
		// download result arrives.
		imgView.setImageBitmap(placeholder);
		queueAvtarDownload(userId, insertNewEntryFlag, avtarServerLUT, imgView);
	}

	private void queueAvtarDownload(final String userId, final boolean isNewAvtar, final long avtarServerLUT,
			final ImageView imageView) {
		// The handler is bound to the main looper so the bitmap is set on the UI thread. It checks
		// that the view still waits for this same userId, because the view may have been given to
		// another user in the meantime.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				String tag = imageViewMap.get(imageView);
				if (tag != null && tag.equals(userId)) {
					// A failed download sends a null obj, which leaves the placeholder in place.
					if (msg.obj != null)
						imageView.setImageBitmap((Bitmap) msg.obj);
				}
			}
		};

		pool.submit(new Runnable() {
			public void run() {
				Bitmap bmp = downloadAndSaveAvatar(userId, isNewAvtar, avtarServerLUT);
				Message message = Message.obtain();
				message.obj = bmp;
				handler.sendMessage(message);
			}
		});
	}

	private void displayUserAvtar(byte[] avtarByteArray, ImageView imageView) {
		if (avtarByteArray != null) {
			Bitmap savedAvtar = MCUtil.decodeAndCompressBytes(avtarByteArray, 200);
			if (savedAvtar != null) {
				imageView.setImageBitmap(savedAvtar);
				// The view is unmapped only after a successful decode. If decoding fails, the view
				// keeps its earlier image and stays mapped.
				imageViewMap.remove(imageView);
			}
		}
	}

	/**
	 * Downloads the user's avatar ("userId.png" on the server), stores it with its last update time
	 * and caches it. Network or IO failure returns null.
	 */
	public Bitmap downloadAndSaveAvatar(String userId, boolean insertNewEntryFlag, long avtarServerLUT) {
		Bitmap bitmap = null;
		String avtarFileName = userId + ".png";
		try {
			InputStream is = MCController.getInstance().getUserProfileAdapter().downloadUserAvatar(avtarFileName);
			byte[] imgArray = MCUtil.convertToByteArray(is);
			Address address = new Address();
			address.setUserId(userId);
			address.setAvtarLastUpdatedTime(avtarServerLUT);
			address.setUserAvtar(imgArray);
			try {
				// The flag is true when fetchUserAvtarFromDB found no row for this user.
				MobileCare.getMCAvtarStorage().saveAvtarDetails(address, insertNewEntryFlag);
				MobileCare.getMCStorage().updateAvtarLUT(userId, avtarServerLUT);
			} catch (UnavailableStorageException e) {
				// A storage failure is only logged; the bitmap is still decoded, cached and
				// returned.
				LogAdapter.trace("downloadAndSaveAvatar", e);
			}
			// decodeByteArray returns null for bytes it cannot decode. addAvtarToCache then skips
			// it and null is returned.
			bitmap = BitmapFactory.decodeByteArray(imgArray, 0, imgArray.length);
			addAvtarToCache(userId, bitmap);
		} catch (NetworkException e) {
			LogAdapter.trace("downloadAndSaveAvatar", e);
		} catch (IOException e) {
			LogAdapter.trace("downloadAndSaveAvatar", e);
		}
		return bitmap;
	}

	private Address fetchUserAvtarFromDB(String userId) {
		Address address = null;
		try {
			address = MobileCare.getMCAvtarStorage().fetchUserAvtar(userId);
		} catch (UnavailableStorageException e) {
			// Unavailable storage gives null, which callers treat the same as having no stored
			// avatar.
			LogAdapter.trace("fetchUserAvtarFromDB", e);
		}
		return address;
	}

	public void addAvtarToCache(String userId, Bitmap bitmap) {
		if (bitmap != null && userId != null) {
			synchronized (hardBitmapCache) {
				hardBitmapCache.put(userId, bitmap);
			}
		}
	}

	private Bitmap getAvtarFromCache(String userId) {
		if (userId == null) {
			return null;
		}
		synchronized (hardBitmapCache) {
			final Bitmap bitmap = hardBitmapCache.get(userId);
			if (bitmap != null) {
				// Removing the entry and putting it back marks it as most recently used.
				hardBitmapCache.remove(userId);
				hardBitmapCache.put(userId, bitmap);
				return bitmap;
			}
		}
		SoftReference<Bitmap> bitmapReference = softBitmapCache.get(userId);
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
			if (bitmap != null) {
				// A soft hit is returned but not moved back into the strong map.
				return bitmap;
			} else {
				// The reference was cleared by the collector, so its empty entry is dropped.
				softBitmapCache.remove(userId);
			}
		}
		return null;
	}

	/**
	 * Clearing both levels makes the next lookup fall through to the database or the network.
	 */
	public void removeAvtarFromCache(String userId) {
		if (userId != null) {
			synchronized (hardBitmapCache) {
				hardBitmapCache.remove(userId);
			}
			softBitmapCache.remove(userId);
		}
	}
}
