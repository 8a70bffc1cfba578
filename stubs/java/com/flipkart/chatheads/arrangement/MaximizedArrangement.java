// Stand-in for flipkart chatheads' MaximizedArrangement: heads side by side along the top.
package com.flipkart.chatheads.arrangement;

import android.view.View;

import java.util.List;

public class MaximizedArrangement extends ChatHeadArrangement {

    @Override
    public void arrange(List<? extends View> heads, int screenWidth, int headSize) {
        for (int i = 0; i < heads.size(); i++) {
            heads.get(i).setX(screenWidth - (i + 1) * headSize);
            heads.get(i).setY(0);
        }
    }
}
