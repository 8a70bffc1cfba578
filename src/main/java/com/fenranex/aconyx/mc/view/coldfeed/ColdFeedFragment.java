/*
 * Shows a patient's cold-feed entries in two tabs, the patient's own and "Others", and lets the
 * user add a new image for upload. The toolbar's add item picks a time-based file name and opens a
 * picture chooser. onActivityResult turns a camera or preview result into a file path and passes
 * it to the activity-scoped ColdFeedViewModel, whose upload callbacks drive a notification and a
 * toast. The view model is scoped to the activity, so the tab fragments share it and react to its
 * isUpdated flag after a successful upload.
 */
package com.fenranex.aconyx.mc.view.coldfeed;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.coldfeed.ColdFeedUploadHelper;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.google.android.material.tabs.TabLayout;

public class ColdFeedFragment extends DialogFragment
    implements Toolbar.OnMenuItemClickListener {

  private static final String TAG = "ColdFeedFragment";

  private MCAttechmentController mAttachmentController;
  /**
   * Of these, only mCapturedFileName is kept across recreation, through onSaveInstanceState and
   * onCreate, because the camera result may arrive at a recreated fragment that still needs the
   * same name.
   */
  private String mCapturedFileName, picturePath, mImageName;
  private Toolbar toolbar;
  private EChartPatientDetails patientDetails;
  private ViewPagerAdapter adapter;
  private ViewPager viewPager;
  private TabLayout tabLayout;
  private Bundle arguments;
  private Context context;
  private FragmentActivity activity;
  private ColdFeedViewModel coldFeedViewModel;
  /**
   * Set in onCreateDialog and used by the toolbar's back button on tablets to close the dialog.
   */
  private Dialog dialog;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores the name chosen in onMenuItemClick, so the camera branch of onActivityResult can
    // still find its file after the fragment was recreated.
    if (savedInstanceState != null) {
      mCapturedFileName = savedInstanceState.getString("captured_file_name");
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("captured_file_name", mCapturedFileName);
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_cold_feed, null);
    mAttachmentController = MCAttechmentController.getInstance();
    LogAdapter.debug(TAG, "In ColdFeedFragment ");
    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    activity = getActivity();
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    toolbar = view.findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // On tablets the fragment is shown as a dialog, so back closes it. On phones it lives in
        // ColdFeedActivity, so back goes to the activity's own handling.
        if (MobileCare.sIsTablet) {
          dialog.dismiss();
        } else {
          activity.onBackPressed();
        }
      }
    });
    toolbar.setTitle(R.string.add_coldfeed);
    toolbar.inflateMenu(R.menu.menu_cold_feed);
    toolbar.setOnMenuItemClickListener(this);
    viewPager = view.findViewById(R.id.viewpager);
    tabLayout = view.findViewById(R.id.tabs);
    // Binding happens before an adapter exists; the tabs fill in when setupViewPager sets the
    // adapter below.
    tabLayout.setupWithViewPager(viewPager);
    // Scoped to the activity rather than this fragment, so ColdFeedItemFragment's
    // parentFragmentViewModel, taken from the same activity, is this same instance.
    coldFeedViewModel = new ViewModelProvider(activity).get(ColdFeedViewModel.class);
    setupViewPager(viewPager);
  }

  private void setupViewPager(ViewPager viewPager) {
    // Requires arguments holding "ECHART_DETAILS"; both launch paths in ColdFeedActivity supply
    // them. The tab order is fixed: the patient's full name first, then "Others".
    arguments = getArguments();
    patientDetails = arguments.getParcelable("ECHART_DETAILS");
    adapter = new ViewPagerAdapter(getChildFragmentManager());
    addFragmentToViewPager(patientDetails.getFullName(), false);
    addFragmentToViewPager("Others", true);
    viewPager.setAdapter(adapter);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    dialog = super.onCreateDialog(savedInstanceState);
    Window window = dialog.getWindow();
    if (window != null){
      // requestFeature must come before any content is added to the window, which is why the title
      // bar is removed here, before the dialog is returned.
      window.requestFeature(Window.FEATURE_NO_TITLE);
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    return dialog;
  }

  /**
   * Each tab gets a copy of this fragment's arguments plus IS_OTHERS_VIEW, so both tabs carry the
   * same patient details and differ only in that flag.
   */
  private void addFragmentToViewPager(String title, boolean isOthers) {
    ColdFeedItemFragment coldFeedItemFragment = new ColdFeedItemFragment();
    Bundle bundle = new Bundle();
    bundle.putAll(arguments);
    bundle.putBoolean(ColdFeedItemFragment.IS_OTHERS_VIEW, isOthers);
    coldFeedItemFragment.setArguments(bundle);
    adapter.addFragment(coldFeedItemFragment, title);
  }

  @Override public boolean onMenuItemClick(MenuItem item) {
    if (item.getItemId() == R.id.add_cold_feed) {
      // The current time in milliseconds, as a decimal string, becomes the capture file name. It
      // is new on each tap and is kept for the camera result.
      mCapturedFileName = System.currentTimeMillis() + "";
      MCUtil.showPictureChooserDialog(this, mCapturedFileName);
      // Every item, handled or not, returns false.
      return false;
    }
    return false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Records the use time before any request code is checked, so every returning result counts as
    // app use.
    PINSecurityAdapter.setAppLastUsedTime();
    if (requestCode == MCConstants.CAMERA_REQUEST) {
      // Uses the name chosen when the chooser opened; a null or empty path means nothing is
      // uploaded.
      String cameraFile = MCUtil.onCameraResult(resultCode, this, mCapturedFileName);
      if (cameraFile != null && !cameraFile.equalsIgnoreCase("")) {
        uploadColdFeed(cameraFile);
      }
    } else if (requestCode == MCConstants.GALLERY_REQUEST) {
      // This branch starts no upload itself; uploads start only from the camera branch and the
      // 1003 branch, each when it yields a non-empty path.
      MCUtil.onGalleryResult(resultCode, this, data);
    } else if (requestCode == 1003) {
      String uriPathHelper = MCUtil.onPreviewResult(resultCode, this, data);
      if (uriPathHelper != null && !uriPathHelper.equalsIgnoreCase("")) {
        uploadColdFeed(uriPathHelper);
      }
    }
  }

  private void uploadColdFeed(String filePath) {
    // The listener keeps its own builder and manager, which uploading() creates. NOTIF_ID stays
    // 1001 for all three callbacks, so each update replaces the same notification. The view model
    // sets isUpdated before this onSuccess runs.
    coldFeedViewModel.uploadColdFeed(patientDetails, filePath,
        new ColdFeedUploadHelper.OnColdFeedUploadListener() {
          private ProgressDialog dialog;
          NotificationManager manager;
          NotificationCompat.Builder builder;
          public int NOTIF_ID = 1001;

          @Override public void onSuccess() {
            if (dialog != null) {
              dialog.dismiss();
            }
            builder.setContentText(context.getString(R.string.coldfeed_image_submitted))
                .setProgress(0, 0, false);
            manager.notify(NOTIF_ID, builder.build());
            Toast.makeText(context, R.string.cold_feed_successful, Toast.LENGTH_SHORT).show();
          }

          @Override public void onFailure(int error) {
            if (dialog != null) {
              dialog.dismiss();
            }
            // The builder is still null if failure is reported before uploading() ran, so the
            // notification is skipped then.
            if (builder != null) {
              builder.setContentText(context.getString(R.string.coldfeed_image_upload_failed))
                  .setProgress(0, 0, false);
              manager.notify(NOTIF_ID, builder.build());
            }
            // The int overload of Toast.makeText treats error as a string resource id.
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
          }

          @Override public void uploading() {
            builder = MCController.getNotificationBuilder(context);
            builder.setContentText(getString(R.string.submitting));
            builder.setSmallIcon(R.drawable.upload_codfeed);
            builder.setProgress(0, 0, true);
            manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIF_ID, builder.build());
          }
        });
  }
}
