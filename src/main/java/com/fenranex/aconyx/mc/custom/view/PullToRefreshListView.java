package com.fenranex.aconyx.mc.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that asks for a refresh when it is pulled down while it shows its first row. The
 * listener runs once per pull; onRefreshComplete lets the next pull refresh again.
 */
public class PullToRefreshListView extends ListView {

    /** Distance (dp) the list must be pulled down from its top to refresh. */
    private static final int PULL_THRESHOLD_DP = 80;

    private OnRefreshListener mOnRefreshListener;
    private float mStartY = -1;
    private boolean mRefreshing;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    /** The refresh has finished; the next pull starts another one. */
    public void onRefreshComplete() {
        mRefreshing = false;
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mStartY = isAtTop() ? event.getY() : -1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mStartY < 0 && isAtTop()) {
                mStartY = event.getY();
            }
            break;
        case MotionEvent.ACTION_UP:
            float threshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
            if (mStartY >= 0 && event.getY() - mStartY > threshold && !mRefreshing
                    && mOnRefreshListener != null) {
                mRefreshing = true;
                mOnRefreshListener.onRefresh();
            }
            mStartY = -1;
            break;
        case MotionEvent.ACTION_CANCEL:
            mStartY = -1;
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);
    }
}
