// Stand-in for achartengine (org.achartengine): the series one chart shows.
package org.achartengine.model;

public class XYMultipleSeriesDataset {

    public void addSeries(XYSeries series) {
    }
}
