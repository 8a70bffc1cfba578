/*
 * An image view that draws through its own Matrix. fitImage runs on every size change and every
 * new drawable: it sets a base scale that fits the whole image centred and resets mZoom to 1. A
 * pinch multiplies the matrix around the gesture's focus point, keeping mZoom between 1 and
 * mMaxZoom. A one-finger drag translates the matrix, but only while zoomed in. After each change,
 * keepInView shifts the matrix so the image either covers the view or stays centred in it.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view for attachments that fits the image in the view and lets the user zoom it with
 * two fingers (from the fitted size up to the maximum zoom) and drag it while zoomed.
 */
public class MCCustomImageViewer extends AppCompatImageView {

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final PointF mLastTouch = new PointF();
    /**
     * The largest zoom, as a multiple of the fitted size.
     */
    private float mMaxZoom = 3.0f;
    /**
     * The current zoom relative to the fitted image, where 1 means fitted. The matrix's own scale
     * is this value times the fit scale.
     */
    private float mZoom = 1.0f;

    public MCCustomImageViewer(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The new zoom is clamped, and the factor is recomputed so the matrix only reaches
                // the limit. For example, with mZoom 2.5, mMaxZoom 3 and a gesture factor of 1.5,
                // the clamped zoom is 3 and the matrix is scaled by 3 / 2.5 = 1.2.
                float zoom = Math.max(1.0f, Math.min(mMaxZoom, mZoom * factor));
                factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every event goes to the scale detector first so it can follow both pointers. Its
                // isInProgress state then decides whether a move counts as a drag.
                mScaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouch.set(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Dragging is ignored during a pinch and at the fitted size. The last
                        // touch point is still updated, so a drag that starts after a pinch does
                        // not jump.
                        if (!mScaleDetector.isInProgress() && mZoom > 1.0f) {
                            mMatrix.postTranslate(event.getX() - mLastTouch.x, event.getY() - mLastTouch.y);
                            keepInView();
                        }
                        mLastTouch.set(event.getX(), event.getY());
                        break;
                    default:
                        break;
                }
                // Returning true consumes every touch, so the view receives the whole gesture.
                return true;
            }
        });
    }

    /** Largest zoom relative to the fitted image. */
    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    /** Scales the image to fit the view, centred, and resets the zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // A missing drawable or a view with no size yet leaves the matrix unchanged. mMatrix can
        // be null only if this runs before this class's fields are initialised.
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || mMatrix == null) {
            return;
        }
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        // The smaller ratio fits both sides. For a 1000x500 view and a 2000x500 image, the scale
        // is min(0.5, 1) = 0.5, giving a 1000x250 image that is moved down by (500 - 250) / 2 =
        // 125.
        float fitScale = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        mZoom = 1.0f;
        mMatrix.reset();
        mMatrix.postScale(fitScale, fitScale);
        mMatrix.postTranslate((getWidth() - imageWidth * fitScale) / 2, (getHeight() - imageHeight * fitScale) / 2);
        setImageMatrix(mMatrix);
    }

    /** Keeps a zoomed image covering the view and a smaller one centred in it. */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        float[] values = new float[9];
        mMatrix.getValues(values);
        // The drawn size is the intrinsic size times the matrix scale; the translation entries are
        // the image's left and top edges in the view.
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float height = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        float dx = correction(values[Matrix.MTRANS_X], width, getWidth());
        float dy = correction(values[Matrix.MTRANS_Y], height, getHeight());
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    /**
     * Returns how far to move one edge. A smaller image is centred. A larger one has any gap at
     * the start or end closed. For a 1000-wide view and a 1500-wide image at offset 100, the
     * result is -100. At offset -700 the right edge lies at 800, so the result is 1000 - 1500 +
     * 700 = 200, moving the left edge to -500.
     */
    private static float correction(float offset, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2 - offset;
        }
        if (offset > 0) {
            return -offset;
        }
        if (offset + imageSize < viewSize) {
            return viewSize - imageSize - offset;
        }
        return 0;
    }
}
