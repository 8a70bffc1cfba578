package com.fenranex.aconyx.mc.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is the Report Attachment Downloader class, which handles download, set and caching the report images
 * 
 */
public class ReportAttachmentDownloader {

	private final ExecutorService pool;
	private Bitmap placeholder;
	/**
	 * Holds the order number most recently requested for each view. Weak keys let discarded views
	 * be collected. The map is synchronized because it is written on the calling thread and read
	 * in the handler.
	 */
	private final Map<ImageView,String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView,String>());
	private static ReportAttachmentDownloader reportAttDownloader;

	/**
	 * This method returns single instance of the ReportAttatchmentDownloader to the caller
	 * 
	 * @return reportAttchDownloader
	 */
	public static synchronized ReportAttachmentDownloader getInstance() {
		if(reportAttDownloader == null)
			reportAttDownloader = new ReportAttachmentDownloader(); 
		return reportAttDownloader;

	}

	private ReportAttachmentDownloader() {
		// At most five downloads run at once, and further requests wait in the pool's queue.
		pool = Executors.newFixedThreadPool(5);
	}

	/**
	 *  This method is used to set the placeHolder Bitmap, which will be displayed while fetching and set the imageView
	 * @param placeholder
	 */
	public void setPlaceholder(Bitmap placeholder) {
		this.placeholder = placeholder;
	}

	/**
	 * This method is used to fetch the report Attachment either from cache directly if it is already
	 * downloaded or from network
	 * @param reportImageUrl
	 * @param orderNumber
	 * @param imageView
	 */
	public void fetchReportAttachment(String reportImageUrl, String orderNumber, ImageView imageView) {

		// The literal string "null" is treated the same as a missing URL.
		if(reportImageUrl != null && !reportImageUrl.equalsIgnoreCase("null")) {
			// The view is registered before the cache check. A download still pending for an
			// earlier order number on this view is then ignored by the handler.
			imageViews.put(imageView, orderNumber);
			// This name must match the one built in downloadAndSaveReportAttachment, or downloaded
			// files are never found in the cache.
			String imageName = "Imaging_Rpt_OrderNumber_"+ orderNumber + MCUtil.getMimeType(reportImageUrl);
			MCAttechmentController cont = MCAttechmentController.getInstance();
			try {
				File file = new File(cont.sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH,imageName));
				if(file.exists()) {
					Bitmap bitmap = cont.openReportAttachment(MCConstants.DOWNLOAD_FILE_PATH, imageName);
					// If decoding returns null, the view keeps whatever it already showed.
					if(bitmap != null)
						imageView.setImageBitmap(bitmap);
				} else {
					downloadReportAttachment(reportImageUrl, orderNumber, imageView);
				}
			} catch (IOException e) {
				LogAdapter.trace("fetchReportAttachment", e);
			}
		}
	}


	/**
	 * This method is used to download the report Attachment into image view
	 * @param reportImageUrl
	 * @param orderNumber
	 * @param imageView
	 */
	private void downloadReportAttachment (String reportImageUrl, String orderNumber, ImageView imageView) {
		imageView.setImageBitmap(placeholder);
		queueReportAttachmentDownload(reportImageUrl,orderNumber,imageView);
	}

	
	 /**
	 * This method is used to queue the report attach download and download to put in a thread
	 * @param reportImageUrl
	 * @param orderNumber
	 * @param imageView
	 */
	public void queueReportAttachmentDownload(final String reportImageUrl, final String orderNumber, final ImageView imageView) {

		// A Handler built without a Looper binds to the calling thread's Looper. This method must
		// therefore run on a Looper thread such as the UI thread, and handleMessage runs there
		// too.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String tagBitmap = imageViews.get(imageView);
				// The bitmap is applied only if the view still maps to this order number, so a
				// reused view never shows a stale report.
				if(tagBitmap != null && tagBitmap.equals(orderNumber)) {
					if(msg.obj != null)
						imageView.setImageBitmap((Bitmap)msg.obj);
				}
			}};

		pool.submit(new Runnable() {
			@Override
			public void run()
			{
				Bitmap bmp = downloadAndSaveReportAttachment(reportImageUrl, orderNumber, imageView);
				Message message = Message.obtain();
				message.obj = bmp;
				// bmp is null when the URL is missing, the download fails or no file appears. The
				// handler ignores null.
				handler.sendMessage(message);
			}
		});
	}


	/**
	 * This method is used to download and save the ReportAttachment to the download directory
	 * @param reportImageUrl
	 * @param orderNumber
	 * @param imageView
	 * @return bmp
	 */
	
	private Bitmap downloadAndSaveReportAttachment (String reportImageUrl, String orderNumber, ImageView imageView) {
		Bitmap bmp = null;
		
		if(reportImageUrl != null && !reportImageUrl.equalsIgnoreCase("null")) {
			
		String imageName = "Imaging_Rpt_OrderNumber_"+ orderNumber + MCUtil.getMimeType(reportImageUrl);
		try {
			MCAttechmentController cont = MCAttechmentController.getInstance();
			String path = cont.sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH, imageName);
			
			//download image
			MCController.getInstance().downloadReportAttachment(reportImageUrl, path);
			
			// inflate the downloaded file into bitmap to set to the image view
			File file = new File(path);
			if(file.exists())
				bmp = cont.openReportAttachment(MCConstants.DOWNLOAD_FILE_PATH, imageName);	

		} catch (NetworkException | IOException e) {
			LogAdapter.trace("downloadAndSaveReportAttachment", e);
		}
		}
		return bmp;
	}
}
