// Stand-in for the amsip engine's VideoCameraPreview: a frame holding a SurfaceView that shows
// the camera preview and hands preview frames to the callback; sizes of the floating self view.
package com.beldanix.amsip;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

public class VideoCameraPreview extends FrameLayout implements SurfaceHolder.Callback {

	public static final int FLOATING_WIDTH = 180;
	public static final int FLOATING_HEIGHT = 240;
	public static final int FLOATING_WIDTH_LANDSCAPE = 320;
	public static final int FLOATING_WIDTH_ENLARGED = 270;
	public static final int FLOATING_HEIGHT_ENLARGED = 360;
	public static final int FLOATING_WIDTH_LANDSCAPE_ENLARGED = 480;

	public static int miniWidth = FLOATING_WIDTH;
	public static int miniHeight = FLOATING_HEIGHT;

	private final SurfaceView mSurfaceView;
	private final int mStreamType;
	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCallback;
	private boolean mSurfaceReady;
	private boolean mInBackground;

	public VideoCameraPreview(Context context, AttributeSet attrs, int streamType) {
		super(context, attrs);
		mStreamType = streamType;
		mSurfaceView = new SurfaceView(context);
		mSurfaceView.getHolder().addCallback(this);
	}

	public void addSurfaceView() {
		if (mSurfaceView.getParent() == null) {
			addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void removeSurfaceView() {
		if (mSurfaceView.getParent() != null) {
			removeView(mSurfaceView);
		}
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mCamera != null) {
			mCamera.setPreviewCallback(mPreviewCallback);
			startPreview();
		}
	}

	public void switchCamera(Camera camera) {
		setCamera(camera);
	}

	public void setPreviewCallback(Camera.PreviewCallback callback) {
		mPreviewCallback = callback;
		if (mCamera != null) {
			mCamera.setPreviewCallback(callback);
		}
	}

	/**
	 * While kept in the background the preview keeps running when the surface goes away.
	 */
	public void keepPreviewInBackground(boolean keep) {
		mInBackground = keep;
	}

	public void changeFloatingViewSize(Activity activity, int orientation) {
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		miniWidth = landscape ? FLOATING_WIDTH_LANDSCAPE : FLOATING_WIDTH;
		miniHeight = FLOATING_HEIGHT;
	}

	public void changeFloatingViewSizeToPortrait(Activity activity) {
		miniWidth = FLOATING_WIDTH;
		miniHeight = FLOATING_HEIGHT;
	}

	private void startPreview() {
		if (mCamera == null || !mSurfaceReady) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
			mCamera.startPreview();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		if (mCamera != null && !mInBackground) {
			mCamera.stopPreview();
		}
	}
}
