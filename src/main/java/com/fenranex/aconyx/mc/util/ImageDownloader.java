package com.fenranex.aconyx.mc.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.file.FileAdapter;

import java.io.File;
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
 * Process-wide singleton that loads images into ImageViews through a two-level memory cache and a
 * pool of download threads.
 */
public class ImageDownloader {

	private static ImageDownloader imageDownloader;
	private int placeholder;

	/**
	 * At most ten bitmaps are held strongly. The true flag in the constructor keeps the map in
	 * access order, so the eldest entry is the least recently used one.
	 */
	private static final int HARD_CACHE_CAPACITY = 10;
	// Hard cache, with a fixed maximum capacity, in access order
	private final HashMap<String, Bitmap> hardBitmapCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			// Runs after each put. The eleventh entry pushes the least recently used bitmap into
			// softBitmapCache instead of discarding it.
			if (size() > HARD_CACHE_CAPACITY) {
				// Entries push-out of hard reference cache are transferred to
				// soft reference cache
				softBitmapCache.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else
				return false;
		}
	};

	/**
	 * At most five downloads run at once; further requests wait in the pool's queue.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(5);

	// Soft cache for bitmaps kicked out of hard cache
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>> softBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	/**
	 * Holds the last URL asked for each view, so a late result for an older URL is not shown. Weak
	 * keys let discarded views be collected.
	 */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public static synchronized ImageDownloader getInstance() {
		if (imageDownloader == null) {
			imageDownloader = new ImageDownloader();
		}
		return imageDownloader;
	}

	private ImageDownloader() {

	}

	/**
	 * @param placeholder
	 *            the placeholder to set
	 */
	public void setPlaceholder(int placeholder) {
		this.placeholder = placeholder;
	}

	public void downloadImage(String imageUrl, String imageName,
			ImageView imageView) {
		// Recorded before the cache lookup so that a pending download for an earlier URL on this
		// view is ignored when it arrives.
		imageViews.put(imageView, imageUrl);
		Bitmap bitmap = getImageFromCache(imageUrl);

		if (bitmap == null) {
			startDownloadingImage(imageUrl, imageName, imageView);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private void startDownloadingImage(final String imageUrl,
			final String imageName, final ImageView imageView) {

		// Clears the old bitmap and shows the placeholder background until the download completes.
		imageView.setImageBitmap(null);
		imageView.setBackgroundResource(placeholder);
		queueImageDownload(imageUrl, imageName, imageView);

	}

	/**
	 * Must be called on a thread with a Looper, normally the main thread. The Handler created here
	 * binds to the calling thread, and results are delivered there.
	 */
	public void queueImageDownload(final String imageUrl,
			final String imageName, final ImageView imageView) {
		// Sets the bitmap only if the view still waits for this URL
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				String tag = imageViews.get(imageView);
				if (tag != null && tag.equals(imageUrl)) {
					// A failed load gives null, which leaves the placeholder showing.
					if (message.obj != null) {
						imageView.setImageBitmap((Bitmap) message.obj);
					}
				}
			}
		};

		pool.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = downloadAndSaveImage(imageUrl, imageName);
				Message message = Message.obtain();
				message.obj = bmp;
				// Send the bitmap as the message obj to main thread Handler
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Network and IO errors are only printed. Either way, the bitmap is then read back by name
	 * from the Download folder.
	 */
	private Bitmap downloadAndSaveImage(String imageUrl, String imageName) {
		NetworkAdapter networkAdapter = new NetworkAdapter(5000);
		try {
			File dirFile = new File(MobileCare.app.getExternalFilesDir(null),
					"Download");
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}

			File imageFile = new File(dirFile, imageName + ".png");

			InputStream stream = networkAdapter.downloadFile(imageUrl, 20000);
			FileAdapter fileAdapter = new FileAdapter(
					imageFile.getAbsolutePath());
			fileAdapter.writeToFile(stream);
		} catch (NetworkException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = MCController.getInstance().createBitmap(imageName,
				"Download");
		if (bitmap != null) {
			addImageToCache(imageUrl, bitmap);
		}
		return bitmap;
	}

	public void addImageToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			// Pool threads add entries, and LinkedHashMap is not thread-safe, so every access
			// locks on the map.
			synchronized (hardBitmapCache) {
				hardBitmapCache.put(url, bitmap);
			}
		}
	}

	private Bitmap getImageFromCache(String url) {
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
		// Entries whose bitmap the garbage collector has cleared are removed at lookup. A bitmap
		// found here is not moved back into the hard cache.
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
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

}
