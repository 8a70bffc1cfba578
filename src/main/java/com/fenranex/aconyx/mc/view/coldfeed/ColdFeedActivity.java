/*
 * Opens the cold-feed screen for one patient's chart details. On tablets it shows ColdFeedFragment
 * as a dialog. On phones it starts this activity, which hosts the same fragment in its container.
 * Both paths give the fragment an argument bundle whose "ECHART_DETAILS" key carries the patient
 * details; on phones the activity's intent extras become the fragment's arguments.
 */
package com.fenranex.aconyx.mc.view.coldfeed;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.google.android.material.tabs.TabLayout;

public class ColdFeedActivity extends AppCompatActivity {
  private static final String TAG = "ColdFeedActivity";
  private Toolbar toolbar;
  private ViewPager viewPager;

  private TabLayout tabLayout;

  /**
   * The "ECHART_DETAILS" key used on both branches must match the key
   * ColdFeedFragment.setupViewPager and ColdFeedItemFragment read, or they find no patient
   * details.
   */
  public static void actionStartColdFeed(FragmentActivity fragmentActivity,
      EChartPatientDetails details) {
    if (MobileCare.sIsTablet) {
      ColdFeedFragment coldFeedFragment = new ColdFeedFragment();
      Bundle bundle = new Bundle();
      bundle.putParcelable("ECHART_DETAILS", details);
      coldFeedFragment.setArguments(bundle);
      coldFeedFragment.show(fragmentActivity.getSupportFragmentManager(), TAG);
    } else {
      Intent coldFeedIntent = new Intent(fragmentActivity, ColdFeedActivity.class);
      coldFeedIntent.putExtra("ECHART_DETAILS", details);
      fragmentActivity.startActivity(coldFeedIntent);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MCController.getInstance().setSecureScreenShots(this);
    setContentView(R.layout.activity_cold_feed);
    // The fragment is added only on a fresh start, because after recreation the fragment manager
    // restores the existing fragment; adding it again would place a second copy in the container.
    if (savedInstanceState == null) {
      ColdFeedFragment coldFeedFragment = new ColdFeedFragment();
      coldFeedFragment.setArguments(getIntent().getExtras());
      getSupportFragmentManager().beginTransaction()
          .replace(com.fenranex.aconyx.mc.R.id.container, coldFeedFragment).commit();
    }
    LogAdapter.debug(TAG, "Activity created");
  }
}
