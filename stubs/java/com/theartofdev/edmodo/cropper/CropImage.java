// Stand-in for android-image-cropper (com.theartofdev.edmodo.cropper): instead of showing the crop
// screen it crops the picture to its centred square, saves it in the cache folder and hands the
// result to the fragment's onActivityResult as the crop activity would.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final String CROP_IMAGE_EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    public static final String CROP_IMAGE_EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT_URI);
        String error = data.getStringExtra(CROP_IMAGE_EXTRA_RESULT_ERROR);
        // The library hands back the exception itself; this stub rebuilds it as a plain Exception
        // carrying only the message, so its type and stack are lost.
        return new ActivityResult(uri, error != null ? new Exception(error) : null);
    }

    public static final class ActivityBuilder {
        private final Uri mSource;

        ActivityBuilder(Uri source) {
            mSource = source;
        }

        public void start(Context context, final Fragment fragment) {
            final Intent data = new Intent();
            int resultCode;
            try {
                data.putExtra(CROP_IMAGE_EXTRA_RESULT_URI, cropToSquare(context, mSource));
                resultCode = Activity.RESULT_OK;
            } catch (Exception e) {
                data.putExtra(CROP_IMAGE_EXTRA_RESULT_ERROR, String.valueOf(e.getMessage()));
                resultCode = CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE;
            }
            final int code = resultCode;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The library starts the crop activity from the fragment, so the result also
                    // goes through the host activity; this stub calls the fragment's
                    // onActivityResult directly, so the activity never sees it.
                    fragment.onActivityResult(CROP_IMAGE_ACTIVITY_REQUEST_CODE, code, data);
                }
            });
        }

        private static Uri cropToSquare(Context context, Uri source) throws Exception {
            Bitmap bitmap;
            InputStream in = context.getContentResolver().openInputStream(source);
            try {
                // The library samples large pictures down while decoding; this stub decodes the
                // whole picture at full size.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            if (bitmap == null) {
                throw new Exception("Failed to load sampled bitmap: " + source);
            }
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                    (bitmap.getHeight() - size) / 2, size, size);
            File out = new File(context.getCacheDir(), "cropped" + System.currentTimeMillis() + ".png");
            OutputStream os = new FileOutputStream(out);
            try {
                square.compress(Bitmap.CompressFormat.PNG, 100, os);
            } finally {
                os.close();
            }
            return Uri.fromFile(out);
        }
    }

    public static final class ActivityResult {
        private final Uri mUri;
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }

        public boolean isSuccessful() {
            return mError == null;
        }
    }
}
