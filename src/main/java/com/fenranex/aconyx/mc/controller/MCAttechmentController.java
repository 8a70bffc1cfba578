/*
 * Stores, loads and prepares image and report files under the app's external files directory.
 * Every path goes through sanitizeImagePath or sanitizeFilePath, which prefix that directory and a
 * folder, add an extension and return an empty string when storage is not mounted. Images are
 * decoded with power-of-two subsampling, rotated from their EXIF orientation, or cropped and
 * scaled to 200-pixel PNG thumbnails. When encryption is required, reports and images are
 * decrypted through FileAdapter into fixed temporary files, and those paths are returned. One
 * shared instance is used, and the encryption flag is read when it is created.
 */
package com.fenranex.aconyx.mc.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.file.FileAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class MCAttechmentController {

	private static MCAttechmentController sMCAttacControllerInstance = null;

	/**
	 * Read from MCController each time an instance is built, so clearInstance followed by
	 * getInstance picks up a changed setting.
	 */
	private static boolean sEncryptionEnabled;

	private MCAttechmentController() {
		sEncryptionEnabled = MCController.getInstance().isEncryptionRequired();
	}

	public synchronized static MCAttechmentController getInstance() {
		if (sMCAttacControllerInstance == null) {
			sMCAttacControllerInstance = new MCAttechmentController();
		}
		return sMCAttacControllerInstance;
	}

	public synchronized static void clearInstance() {
		sMCAttacControllerInstance = null;
	}

	/**
	 * Does nothing for a null name; otherwise deletes the file at the sanitized path if it exists.
	 */
	public void discardSentAttechment(String folder, String name, Context context) throws IOException {
		if (name != null) {
			// delete the file
			String path = sanitizeImagePath(folder, name);
			if (path != null) {
				File file = new File(path).getAbsoluteFile();
				if (file.exists()) {
					file.delete();
				}
			} else {
				// Mode 0 opens the app-private file of that name for writing, which truncates it
				// to zero length.
				FileOutputStream fos = context.openFileOutput(name, 0);
				fos.flush();
			}
		}
	}

	public void saveAvtarPicture(ByteArrayOutputStream compressedImage, String name) throws IOException {
		// The picture lands in the upload folder under name, with .png added when name has no dot;
		// an existing file is overwritten.
		File dest = new File(sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, name));
		dest.createNewFile();

		FileOutputStream fo = null;

		fo = new FileOutputStream(dest);
		try {
			fo.write(compressedImage.toByteArray());
		} finally {
			fo.close();
		}

	}

	/**
	 * Copies the file at path name into the upload folder under id. A missing source returns
	 * without copying, and an IOException is logged, not thrown.
	 */
	public void saveAttachmentImage(String name, String id) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {

			File source = new File(name);
			File dest = new File(sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, id));

			if (!source.exists()) {
				return;
			}
			fis = new FileInputStream(source);
			inChannel = fis.getChannel();

			fos = new FileOutputStream(dest);
			outChannel = fos.getChannel();
			// transferFrom copies the whole source, size bytes from position 0, into the
			// destination.
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} catch (IOException e) {
			LogAdapter.trace("saveAttachmentImage failed", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (IOException e) {
				}
			}
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Decodes twice: the first pass only reads the size, and the second decodes with the chosen
	 * sample size. Returns null when the file is missing.
	 */
	public Bitmap openAttachmentThumb(String folder, String name) throws IOException {

		Bitmap b = null;
		File file = new File(sanitizeImagePath(folder, name));

		if (file.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			FileInputStream in = null;
			in = new FileInputStream(file);

			BitmapFactory.decodeStream(in, null, opts);
			in.close();

			// calculate the largest scale that would fit into target thumb size
			int thumbSize = 200;
			int i = 1;
			if (opts.outHeight > thumbSize || opts.outWidth > thumbSize) {

				double scale = (double) thumbSize / (double) Math.max(opts.outHeight, opts.outWidth);
				// Rounds the number of halvings, so the result may exceed 200 pixels. For example,
				// 1600x1200 gives scale 0.125, 3 halvings and sample 8 (200x150), while a
				// 1000-pixel side gives scale 0.2, 2.32 rounded to 2, and sample 4 (250).
				i = (int) Math.round(Math.log(scale) / Math.log(0.5d));
				i = (int) Math.pow(2d, i);
			}
			// The sample size is never below 2, so even a 100x100 image decodes at half size.
			i = i >= 2 ? i : 2;
			opts = new BitmapFactory.Options();
			opts.inSampleSize = i;
			b = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			System.gc();
		}
		return b;

	}

	/**
	 * Decodes at half size in each dimension; returns null when the file is missing.
	 */
	public Bitmap openAttachment(String folder, String name) throws IOException {

		Bitmap b = null;
		String d = sanitizeImagePath(folder, name);
		File file = new File(d);

		if (file.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 2;
			b = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			System.gc();
		}
		return b;
	}

	public Bitmap openReportAttachment(String folder, String name) throws IOException {

		Bitmap b = null;
		String d = sanitizeImagePath(folder, name);
		File file = new File(d);

		if (file.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 2;
			// With encryption on, decryptReport writes a plain copy to a temporary file and the
			// bitmap is decoded from there; otherwise the original path is used.
			file = new File(decryptReport(file.getAbsolutePath()));
			b = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			System.gc();
		}
		return b;
	}

	/**
	 * Only the EXIF orientations rotate 90, 180 and 270 change the file. A normal, flipped or
	 * unreadable orientation leaves it alone, and a missing file shows a toast.
	 */
	public void RotateAndSaveBitmap(String folder, String name) throws IOException {

		String d = sanitizeImagePath(folder, name);
		File file = new File(d);
		int exifOrientation = 0;
		if (file.exists()) {

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 4;
			// Decoded at a quarter of each dimension, so a rotated file is rewritten at that
			// smaller size.
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			try {
				exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch (Exception e) {
				e.printStackTrace();
			}
			switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotateandsave(90, file, bitmap);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotateandsave(180, file, bitmap);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotateandsave(270, file, bitmap);
				break;
			}
		} else {
			Toast.makeText(MobileCare.app, R.string.img_not_available, Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Overwrites file with the rotated bitmap as a PNG at full quality, whatever its extension.
	 */
	private void rotateandsave(int angle, File file, Bitmap bitmap) throws IOException {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// saving the files on the same path
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fOut = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		fOut.flush();
		fOut.close();
	}

	/**
	 * E.g. path "uploads", name "abc" gives <external files dir>/uploads/abc.png, the folder made if
	 * absent. A name with any dot keeps its extension, a name already under the external files dir
	 * is kept as is, and unmounted storage gives "".
	 */
	public String sanitizeImagePath(String path, String name) throws IOException {
		String filePath = name;
		if (!filePath.startsWith("/")) {
			filePath = "/" + filePath;
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!name.contains(".")) {
			filePath = filePath + ".png";
		}

		// prefix with the app's external files directory unless already there
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (!filePath.startsWith(MobileCare.app.getExternalFilesDir(null).getAbsolutePath())) {
				filePath = MobileCare.app.getExternalFilesDir(null).getAbsolutePath() + path + filePath;
			}
			// the folder is made on first use, so files can be written at the returned path
			new File(filePath).getParentFile().mkdirs();

		} else {
			return "";
		}
		return filePath;
	}

	/**
	 * Crops a square then scales. E.g. 1200x900: crop starts at x = 400 - 300 = 100 and is
	 * 900x900, the matrix scales it to 200x200, and extractThumbnail keeps that as a 200x200 PNG.
	 */
	public ByteArrayOutputStream compressPhoto(Bitmap bitmap) {

		ByteArrayOutputStream compressedImage = new ByteArrayOutputStream();

		final int THUMBSIZE = 200;

		int width = bitmap.getWidth();

		int height = bitmap.getHeight();

		// The factor maps the shorter side to 200, so the square crop of that side becomes
		// 200x200; images smaller than 200 are scaled up.
		float scaleWidth = (float) THUMBSIZE / Math.min(width, height);
		
		float scaleHeight = scaleWidth;

		Bitmap corpedImage = bitmap;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		if (bitmap.getWidth() >= bitmap.getHeight()) {
			corpedImage = Bitmap.createBitmap(bitmap, (bitmap.getWidth() / 3) - (bitmap.getHeight() / 3), 0, height,
					height, matrix, true);

		} else {
			corpedImage = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() / 3) - (bitmap.getWidth() / 3), width,
					width, matrix, true);
		}

		Bitmap bitmapScaled = ThumbnailUtils.extractThumbnail(corpedImage, THUMBSIZE, THUMBSIZE);

		bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, compressedImage);

		return compressedImage;
	}
	
	/**
	 * Decodes at a quarter size, stretches to targetwid by targethei without filtering, then crops
	 * and scales to the 200x200 PNG of compressPhoto.
	 */
	public ByteArrayOutputStream resizeGalleryImage(String path,int targethei,int targetwid){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 4;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		bitmap = Bitmap.createScaledBitmap(bitmap,targetwid,targethei, false);
		ByteArrayOutputStream compressedImage = compressPhoto(bitmap);
		
		return compressedImage;
	}
	
	

	/**
	 * Works like sanitizeImagePath, but the extension is always appended and no folder is created.
	 * For example, ("reports", "r1", "pdf") gives <external files dir>/reports/r1.pdf, and the
	 * result is "" when storage is not mounted.
	 */
	public String sanitizeFilePath(String path, String name, String extension) throws IOException {

		String filePath = name;
		if (!filePath.startsWith("/")) {
			filePath = "/" + filePath;
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		filePath = filePath + "." + extension;

		// prefix with the app's external files directory unless already there
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (!filePath.startsWith(MobileCare.app.getExternalFilesDir(null).getAbsolutePath())) {
				filePath = MobileCare.app.getExternalFilesDir(null).getAbsolutePath() + path + filePath;
			}
		} else {
			return "";
		}

		return filePath;
	}

	// this api will decrypt the encrypted file and provide the url to
	// local file
	public String decryptImage(String url) throws IOException {
		// A URL is decrypted only with encryption on and only if it contains "Image"; other URLs
		// are returned unchanged. The result always goes to the same cache file, so each call
		// overwrites the previous one.
		if (sEncryptionEnabled) {
			if (url.contains("Image")) {

				String decryptedImage = new File(MobileCare.app.getCacheDir(), "tempImage.png").getAbsolutePath();

				FileAdapter tempFile = new FileAdapter(decryptedImage);

				tempFile.readFromSecureFile(url);

				return decryptedImage;
			}
		}
		return url;
	}

	public String decryptReport(String url) throws IOException {
		if (sEncryptionEnabled) {
			String decryptedImage;
			
			// PDF reports decrypt into tempPdf.pdf under the test data folder; anything else goes
			// into the same cache file tempImage.png that decryptImage uses.
			if (MCUtil.getMimeType(url).equals(".pdf")) {
				decryptedImage = sanitizeImagePath(MCConstants.TEST_DATA_PATH, "tempPdf.pdf");
			}
			else	{
				decryptedImage = new File(MobileCare.app.getCacheDir(), "tempImage.png").getAbsolutePath();
			}
				

			FileAdapter tempFile = new FileAdapter(decryptedImage);

			tempFile.readFromSecureFile(url);

			return decryptedImage;
		}
		return url;
	}
}
