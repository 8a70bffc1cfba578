// Stand-in for achartengine's renderer (org.achartengine): how a chart and its axes are drawn;
// the settings are only kept.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private int[] mMargins;
    private String mXTitle = "";
    private String mYTitle = "";
    private double mXAxisMin = Double.MAX_VALUE;
    private double mYAxisMin = Double.MAX_VALUE;
    private double mYAxisMax = -Double.MAX_VALUE;
    private boolean mClickEnabled;
    private int mSelectableBuffer = 15;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public void setYTitle(String title) {
        mYTitle = title;
    }

    public void setXAxisMin(double min) {
        mXAxisMin = min;
    }

    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    public void setSelectableBuffer(int buffer) {
        mSelectableBuffer = buffer;
    }

    /**
     * From here on each setter drops its argument, unlike achartengine, which keeps it for
     * drawing; the settings above are stored, but no code in this stub reads them.
     */
    public void setLegendTextSize(float size) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setLabelsTextSize(float size) {
    }

    public void setPointSize(float size) {
    }

    public void setAxesColor(int color) {
    }

    public void setLabelsColor(int color) {
    }

    public void setXLabelsPadding(float padding) {
    }

    public void setXLabelsAngle(float angle) {
    }

    public void setYLabelsPadding(float padding) {
    }

    public void setShowGrid(boolean showGrid) {
    }

    public void setXLabelsAlign(Paint.Align align) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setApplyBackgroundColor(boolean apply) {
    }

    public void setBackgroundColor(int color) {
    }

    public void setMarginsColor(int color) {
    }

    public void setZoomButtonsVisible(boolean visible) {
    }
}
