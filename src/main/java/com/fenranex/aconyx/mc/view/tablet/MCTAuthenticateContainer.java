/*
 * Sign-in container that hosts AuthenticateFragment and passes it the launch extras. The toolbar
 * title depends on the app mode. A long press on the toolbar closes this screen and opens the
 * configuration screen. Back sends the user to the device home screen instead of a previous
 * screen.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCConfigApp;
import com.fenranex.aconyx.mc.view.fragments.AuthenticateFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTAuthenticateContainer extends BaseActivity {

    private AuthenticateFragment authenticationFragment;

    private Toolbar toolbar;

    @Override
    public void onBackPressed() {
        MCUtil.launchDeviceHomeScreen(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing FLAG_SECURE allows screenshots and recents previews of this screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.signin_container);

        toolbar = findViewById(R.id.toolbar);

        // The unify title is used in unify mode or mixed mode; any other mode uses the standard
        // app name.
        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed())
            toolbar.setTitle(R.string.unify_app_name);
        else
            toolbar.setTitle(R.string.mc_app_name);

        toolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The sign-in screen is finished before the configuration screen opens, with this
                // class name as the caller and false as its flag.
                finish();
                MCConfigApp.actionMCConfigApp(MCTAuthenticateContainer.this, MCTAuthenticateContainer.class.getName(), false);
                return true;
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        authenticationFragment = new AuthenticateFragment();
        // Forwards the launch extras unchanged; if the intent has none, the fragment gets null
        // arguments.
        authenticationFragment.setArguments(getIntent().getExtras());
        fragmentTransaction.replace(R.id.frag_signin_screen, authenticationFragment);
        fragmentTransaction.commit();
    }
}
