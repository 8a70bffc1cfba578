/*
 * Shows the service selection screen in a title-less window with a toolbar and hosts
 * ConfigFragment in the frag_config_screen container. A back arrow appears only when the launching
 * intent carries the "status_available" extra set to true; tapping it vibrates and finishes the
 * activity. After recreation the fragment manager restores the existing fragment, so a new one is
 * added only when there is no saved state.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.ConfigFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTConfigContainer extends BaseActivity {

    private Toolbar toolbar;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.config_container);
        // Defaults to false, so an intent without the extra, or with it set to false, gets a
        // toolbar with no navigation icon.
        boolean isBackButtonAvailable = false;
        if (getIntent().hasExtra("status_available")) {
            isBackButtonAvailable = getIntent().getBooleanExtra("status_available", false);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.service_selection_header);
        if (isBackButtonAvailable) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    finish();
                }
            });
        }

        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            ConfigFragment configFragment = new ConfigFragment();
            // The container is filled only on a first start; a restored fragment is kept.
            transaction.replace(R.id.frag_config_screen, configFragment);
            transaction.commit();
        }
    }
}
