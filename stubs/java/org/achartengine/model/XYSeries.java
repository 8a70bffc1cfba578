// Stand-in for achartengine (org.achartengine): a titled series of (x, y) points, kept in order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final String mTitle;
    private final List<Double> mX = new ArrayList<>();
    private final List<Double> mY = new ArrayList<>();

    public XYSeries(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Points keep their insertion order here, while achartengine's XYSeries keeps them ordered by
     * x.
     */
    public synchronized void add(double x, double y) {
        mX.add(x);
        mY.add(y);
    }

    public synchronized int getItemCount() {
        return mX.size();
    }

    public synchronized double getX(int index) {
        return mX.get(index);
    }

    public synchronized double getY(int index) {
        return mY.get(index);
    }

    public synchronized void clear() {
        mX.clear();
        mY.clear();
    }
}
