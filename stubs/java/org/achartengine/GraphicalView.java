// Stand-in for achartengine's chart view (org.achartengine): a plain view that draws nothing.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
                         XYMultipleSeriesRenderer renderer) {
        super(context);
    }

    /** No point is ever hit, since nothing is drawn. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        return null;
    }
}
