/*
 * Shows the activity_m_c_micro_biology layout and nothing else: there are no extras, fragments or
 * click handling.
 */
package com.fenranex.aconyx.mc.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenranex.aconyx.mc.R;

public class MCMicroBiologyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_c_micro_biology);
    }
}
