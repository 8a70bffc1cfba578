/*
 * Hosts the chat fragment and keeps a static handle to itself while it is in the foreground.
 * onResume stores the instance and onPause clears it, so actionEndChatScreen finishes the screen
 * only while it is resumed; a paused or stopped chat screen is left running.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.fragments.MMCChatFragment;

public class MCMMCChatScreen extends AppCompatActivity {
  /**
   * Non-null only between onResume and onPause of the current screen.
   */
  public static MCMMCChatScreen instance = null;

  public static void actionMessage(Context context) {
    Intent intent = new Intent();

    intent.setClass(context, MCMMCChatScreen.class);
    context.startActivity(intent);
  }

  /**
   * Does nothing when no chat screen is resumed.
   */
  public static void actionEndChatScreen() {
    if (instance != null) {
      instance.finish();
    }
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    // Applied before the layout is set.
    MCController.getInstance().setSecureScreenShots(this);

    setContentView(R.layout.frag_container);

    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    MMCChatFragment fragment = new MMCChatFragment();
    ft.replace(R.id.frag, fragment);
    ft.commit();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cleared here rather than in onDestroy, so a paused screen can't be finished through
    // actionEndChatScreen.
    instance = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    instance = this;
  }

}
