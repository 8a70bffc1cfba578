package com.fenranex.aconyx.mc.view.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView that sets its height to fit all of its rows, so that it does not
 * scroll on its own.
 */
public class ExpandedListView extends ListView {



	private int count = 0;
	private ViewGroup.LayoutParams params;
	boolean isHeightAdded = false;

	public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {	
    	// Height is recomputed only when the row count changes, and every row is assumed to be as
    	// tall as the first child.
    	if(getCount() != count){
	    	count = getCount();
	    	params = this.getLayoutParams();
	    	
	    	View test = getChildAt(0);
	    	
	    	// If no child is laid out yet, the previous height is reapplied unchanged.
	    	if(test != null){
	    		if(!isHeightAdded){
		    		/* extra 15 per row is added only the first time */
		    		params.height = (test.getHeight() + 15) * getCount();
		    		isHeightAdded = true;
		    	}else{
		    		params.height = test.getHeight() * getCount();
		    	}
	    		
	    	}
	    	
	    	setLayoutParams(params);
    	}

        super.onDraw(canvas);
    }

}
