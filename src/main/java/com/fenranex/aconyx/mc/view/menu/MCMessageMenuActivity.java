package com.fenranex.aconyx.mc.view.menu;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingAppCompatActivity;

/**
 * Base of the screens that open the message attachment menu from the side: the menu (a
 * MessageMenuListFragment of the menu resource given to the constructor) sits behind the content
 * and reports the chosen entry to the listener set with setOnAttachmentSelectListener.
 */
public class MCMessageMenuActivity extends SlidingAppCompatActivity {

    protected int menuItemsId;
    protected MessageMenuListFragment messageMenuFragment;
    private boolean mSlidingActionBarEnabled = true;

    public MCMessageMenuActivity(int menuItems) {
        this.menuItemsId = menuItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MCController.getInstance().setSecureScreenShots(this);
        setBehindContentView(R.layout.menu_frame);
        // After recreation the FragmentManager restores the menu fragment itself.
        if (savedInstanceState == null) {
            messageMenuFragment = new MessageMenuListFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.menu_frame, messageMenuFragment);
            ft.commit();
        } else {
            messageMenuFragment = (MessageMenuListFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        }
    }

    /** The listener told about the entry chosen in the menu; onCreate must have run. */
    protected void setOnAttachmentSelectListener(OnAttachmentSelectListener listener) {
        if (messageMenuFragment != null) {
            messageMenuFragment.setOnAttachmentSelectListener(listener);
        }
    }

    /** Whether the action bar slides along with the content when the menu opens. */
    public void setSlidingActionBarEnabled(boolean enabled) {
        mSlidingActionBarEnabled = enabled;
    }
}
