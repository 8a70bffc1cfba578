// Stand-in for flipkart chatheads' ChatHeadArrangement: places the heads on the screen.
package com.flipkart.chatheads.arrangement;

import android.view.View;

import java.util.List;

public abstract class ChatHeadArrangement {

    /** Sets the x and y of each head, the screen being the given width wide. */
    public abstract void arrange(List<? extends View> heads, int screenWidth, int headSize);
}
