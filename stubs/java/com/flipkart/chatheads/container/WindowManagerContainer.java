// Stand-in for flipkart chatheads' WindowManagerContainer: keeps the heads as overlay windows.
package com.flipkart.chatheads.container;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class WindowManagerContainer {

    private final WindowManager windowManager;
    private final List<View> views = new ArrayList<>();

    public WindowManagerContainer(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    void addView(View view, int size) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(view, params);
        views.add(view);
    }

    /** Moves a head's window to the head's x and y. */
    void updatePosition(View view) {
        if (views.contains(view)) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            params.x = (int) view.getX();
            params.y = (int) view.getY();
            windowManager.updateViewLayout(view, params);
        }
    }

    void removeView(View view) {
        if (views.remove(view)) {
            windowManager.removeView(view);
        }
    }

    /** Removes every head from the screen. */
    public void destroy() {
        for (View view : new ArrayList<>(views)) {
            removeView(view);
        }
    }
}
