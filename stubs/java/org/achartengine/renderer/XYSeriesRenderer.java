// Stand-in for achartengine's renderer (org.achartengine): how one series is drawn; values are
// only kept.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

    private int mColor;
    private float mLineWidth;
    private PointStyle mPointStyle = PointStyle.POINT;
    private boolean mFillPoints;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
        mPointStyle = pointStyle;
    }

    public void setFillPoints(boolean fillPoints) {
        mFillPoints = fillPoints;
    }
}
