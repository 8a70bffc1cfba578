/*
 * Change-passcode screen: a header with a back image, a title and a "Save" text sits above a
 * ChangePinFragment. The left header image closes the screen, and "Save" calls the fragment's
 * changePin. The system back press goes to the fragment's selBackButton. The fragment field is set
 * in onCreate, and the click and back handlers rely on it.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.ChangePinFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTChangePscodeContainer extends BaseActivity implements View.OnClickListener {


    private ImageView mTitleLeft;
    private TextView mTitleCentre;
    private TextView mTitleRight;


    private ChangePinFragment changePinFragment;

    @Override
    public void onBackPressed() {
        // Delegates back to the fragment; changePinFragment is set in onCreate, so it is non-null
        // by the time back can be pressed.
        changePinFragment.selBackButton();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.change_pin_container);

        // Header buttons
        mTitleLeft = (ImageView) findViewById(R.id.header_change_pin_left);
        // Both header buttons use this activity as their listener; onClick tells them apart by
        // view id.
        mTitleLeft.setOnClickListener(this);
        mTitleCentre = (TextView) findViewById(R.id.header_change_pin_centre);
        mTitleCentre.setText(R.string.change_passcode);
        mTitleRight = (TextView) findViewById(R.id.header_change_pin_right);
        mTitleRight.setText(R.string.save);
        mTitleRight.setOnClickListener(this);


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        changePinFragment = new ChangePinFragment();
        fragmentTransaction.replace(R.id.frag_change_pin, changePinFragment);
        fragmentTransaction.commit();


    }

    @Override
    public void onClick(View v) {
        // Every click vibrates before the id is checked.
        MCUtil.performClickVibrate();

        // The left header closes the screen without calling changePin.
        if (v.getId() == R.id.header_change_pin_left) {
            finish();
            return;
        } else if (v.getId() == R.id.header_change_pin_right) {
            changePinFragment.changePin();
        }
    }
}
