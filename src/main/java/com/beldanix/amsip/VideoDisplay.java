/*
 * Displays remote video frames on a SurfaceView. When the surface is created, it paints once and
 * registers itself with the AmsipTask held by the SIP service. When the surface is destroyed, it
 * unregisters, unless smallVideo is set. A frame source calls lockIncomingImage to get a bitmap
 * sized for the view, then unlockIncomingImage to paint it through onDraw. The running flag, set
 * by the surface callbacks, gates both calls.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.beldanix.vbyantisip.AmsipService;
import com.beldanix.vbyantisip.ISipService;

public class VideoDisplay extends SurfaceView {

	private final String mTag = "VideoDisplay";
	private static final String TAG = "VideoDisplay";
	private boolean running;

	/**
	 * Shared by every instance. When true, surfaceDestroyed keeps the registration, and sizing
	 * uses the VideoCameraPreview mini dimensions instead of the video_view2 view.
	 */
	public static boolean smallVideo = false;
	private Bitmap mIncomingImage;
	private Bitmap mStaticImage;
	private Paint paint;

	private SurfaceHolder holder;
	/**
	 * Chooses between stretching the frame with orig and dest, or drawing it unscaled at posx and
	 * post.
	 */
	private boolean drawOnFullScreen = true;
	private Rect orig;
	private Rect dest;
	private int posx, post;
	/**
	 * Read once at construction, so a later rotation is not seen by this instance.
	 */
	private final int orientation;

	public VideoDisplay(Context context) {
		super(context);
		running=false;
		paint = new Paint();
		drawOnFullScreen = true;
		orig = null;
		dest = null;
		posx = 0;
		post = 0;
		orientation = getResources().getConfiguration().orientation;
		mStaticImage = BitmapFactory.decodeResource(getResources(),R.drawable.video);
		holder = getHolder();
		holder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Returning here leaves running true and this view still registered with the task.
				if (VideoDisplay.smallVideo) {
					LogAdapter.info(TAG,"videoout: VideoDisplay NOT removed");
					return;
				}
				ISipService service=AmsipService.getService();
				if (service==null) return;
				AmsipTask amsipTask= service.getAmsipTask();
				if (amsipTask==null)
					return;
				 // Cleared before unregistering, so lockIncomingImage and unlockIncomingImage
				 // return early from now on.
				 running = false;
				LogAdapter.info(TAG,"videoout: VideoDisplay removed");
				amsipTask.setvideodisplay(null);
			}
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					// With no incoming frame yet, this first paint only clears the surface to
					// black.
					Canvas canvas = holder.lockCanvas(null);
					if (canvas!=null) {
						onDraw(canvas);
						holder.unlockCanvasAndPost(canvas);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				ISipService service=AmsipService.getService();
				if (service==null) return;
				AmsipTask amsipTask=service.getAmsipTask();
				if (amsipTask==null) return;
				// Registration happens only when both the service and its task exist; otherwise
				// running stays false and every frame is refused.
				amsipTask.setvideodisplay(VideoDisplay.this);
				running = true;
				LogAdapter.info(TAG,"videoout: VideoDisplay provided");
			}
			public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
					int arg3) {			
			}		
		});
	}

	int mVideoViewHeight;
	int mVideoViewWidth;
	/**
	 * Performs the same setup as the context-only constructor, for inflation from a layout.
	 */
	public VideoDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		running=false;
		paint = new Paint();
		drawOnFullScreen = true;
		orig = null;
		dest = null;
		posx = 0;
		post = 0;
		orientation = getResources().getConfiguration().orientation;
		mStaticImage = BitmapFactory.decodeResource(getResources(),R.drawable.video);
		holder = getHolder();
		holder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (VideoDisplay.smallVideo) {
					LogAdapter.info(TAG,"videoout: VideoDisplay NOT removed");
					return;
				}
				ISipService service=AmsipService.getService();
				if (service==null) return;
				AmsipTask amsipTask= service.getAmsipTask();
				if (amsipTask==null)
					return;
				 running = false;
				LogAdapter.info(TAG,"videoout: VideoDisplay removed");
				amsipTask.setvideodisplay(null);
			}
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					Canvas canvas = holder.lockCanvas(null);
					if (canvas!=null) {
						onDraw(canvas);
						holder.unlockCanvasAndPost(canvas);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				ISipService service=AmsipService.getService();
				if (service==null) return;
				AmsipTask amsipTask=service.getAmsipTask();
				if (amsipTask==null) return;
				amsipTask.setvideodisplay(VideoDisplay.this);
				running = true;
				LogAdapter.info(TAG,"videoout: VideoDisplay provided");
			}
			public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
					int arg3) {			
			}		
		});
	}

	public Bitmap lockIncomingImage(int width, int height) {
		// Returns null until the surface has been registered.
		if (running==false) return null;
		// The bitmap is reused while the frame size is unchanged, so the layout is recomputed only
		// when the size changes.
		if (mIncomingImage == null || mIncomingImage.getWidth()!=width
				|| mIncomingImage.getHeight()!=height) {
			LogAdapter.debug(TAG,"videoout: Creating bitmap: "+width+" ht: "+height);
			if (VideoDisplay.smallVideo) {
				mVideoViewWidth = VideoCameraPreview.miniWidth;
				mVideoViewHeight = VideoCameraPreview.miniHeight;
			} else {
				mVideoViewWidth = findViewById(R.id.video_view2).getWidth();
				mVideoViewHeight = findViewById(R.id.video_view2).getHeight();
			}
			paint.setFilterBitmap(true);
			LogAdapter.debug(TAG, "videoout: screen: " + mVideoViewWidth + " ht: " + mVideoViewHeight +" orientation "+orientation);
			// Example: a 640x480 frame is stretched with fullScreen in landscape and scaled with
			// resizeVideo in portrait. A 480x640 frame always goes to resizeVideo.
			if (width > height) {
				if (orientation==Configuration.ORIENTATION_PORTRAIT) {
                    resizeVideo(width, height);
				} else {
				    fullScreen(width, height);
                }
			} else {
				resizeVideo(width,height);
			}
		}
		return mIncomingImage;
	}

    private void fullScreen(int width, int height) {
        mIncomingImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        orig = new Rect(0,0, mIncomingImage .getWidth(), mIncomingImage .getHeight());
        // The destination covers the whole measured view, so the frame's aspect ratio is not kept.
        dest = new Rect(0,0, mVideoViewWidth, mVideoViewHeight);
        drawOnFullScreen = true;
    }

	private void resizeVideo(int width, int height) {
		double scaleh;
		// Scales by the longer side. A 240x320 frame with a view height of 800 gives scale 2.5 and
		// a 600x800 bitmap. A 640x480 frame with a view width of 720 gives 1.125 and a 720x540
		// bitmap.
		if (height> width) {
			scaleh = (double) mVideoViewHeight / height;
		} else {
			scaleh = (double)mVideoViewWidth / width;	
		}
		double scale =  scaleh;
		int ht = getHeight();
		int wh = getWidth();
		mIncomingImage=Bitmap.createBitmap((int)((double)width*scale),(int)((double)height*scale),Bitmap.Config.RGB_565);
		// Centers the bitmap: in a 720x1280 view a 720x540 bitmap gets posx 0 and post 370. The
		// offsets turn negative when the bitmap is larger than the view.
		posx = (wh-mIncomingImage.getWidth())/2;
		post = (ht-mIncomingImage.getHeight())/2;
		drawOnFullScreen = false;
	}

	/**
	 * Synchronized so paints do not overlap; lockIncomingImage is not synchronized.
	 */
	public synchronized void unlockIncomingImage(){
		try{
			if (running==false) return;
			Canvas canvas = holder.lockCanvas(null);		
			if (canvas!=null) {
				onDraw(canvas);
				holder.unlockCanvasAndPost(canvas);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	protected void onDraw(Canvas canvas) {
		int x=0;
		int y=0;
		// Without the static resource, only black is drawn.
		if (mStaticImage == null) {
			canvas.drawColor(Color.BLACK);
			return;
		}
		if (mIncomingImage == null) {
			x = (getWidth() - mStaticImage.getWidth()) / 2;
			y = (getHeight() - mStaticImage.getHeight()) / 2;
			if (canvas!=null) {
				canvas.drawColor(Color.BLACK);
			}
		} else if (canvas!=null) {
			// Cleared first so the margins around a centered bitmap stay black.
			canvas.drawColor(Color.BLACK);
			if (drawOnFullScreen == false) {
				canvas.drawBitmap(mIncomingImage, posx, post, paint);
			} else {
				// orig and dest stay null until fullScreen has run.
				if (orig!=null && dest!=null) {
					canvas.drawBitmap(mIncomingImage, orig, dest, paint);
				}
			}						
		}
	}	
}
