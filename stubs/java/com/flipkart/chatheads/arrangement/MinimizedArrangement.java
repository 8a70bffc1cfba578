// Stand-in for flipkart chatheads' MinimizedArrangement: all heads stacked at the right edge.
package com.flipkart.chatheads.arrangement;

import android.view.View;

import java.util.List;

public class MinimizedArrangement extends ChatHeadArrangement {

    @Override
    public void arrange(List<? extends View> heads, int screenWidth, int headSize) {
        for (int i = 0; i < heads.size(); i++) {
            heads.get(i).setX(screenWidth - headSize - i * (headSize / 8));
            heads.get(i).setY(headSize);
        }
    }
}
