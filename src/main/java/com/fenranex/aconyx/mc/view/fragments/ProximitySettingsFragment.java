/*
 * Lets the user turn proximity handling on or off and set a proximity threshold, while showing the
 * sensor's live reading. Both settings are written straight to static MCConstants fields: the
 * checkbox to PROXIMITY_ENABLED, and the text box to PROXIMITY_VALUE on every edit. The sensor
 * listener is registered in onStart and unregistered in onStop, so realTimeValue updates only
 * while the fragment is started. onCreate relies on actContext, which onAttach sets earlier in the
 * lifecycle.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

/**
 * Fragment to configure the proximity sensor settings.
 */

public class ProximitySettingsFragment extends Fragment implements SensorEventListener {

	private static final String TAG = "ProximitySettingsFragme";
	private Activity actContext;

	private AppCompatTextView realTimeValue;

	private AppCompatCheckBox enableProximityCheckbox;
	private AppCompatEditText enteredProximityValue;
	private TextWatcher proximityWatcher;

	/**
	 * Looked up in onCreate and used for registering and unregistering in onStart and onStop.
	 */
	private SensorManager mSensorManager;
	private Sensor mProximity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.proximity_setting, container, false);
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.secondary_toolbar);
		toolbar.setTitle(R.string.proximity_setting);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get an instance of the SensorManager
		mSensorManager = (SensorManager) actContext.getSystemService(Context.SENSOR_SERVICE);
		// Get an instance of the TYPE_PROXIMITY Sensor
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	@Override
	public void onStart() {
		super.onStart();
		LogAdapter.debug(TAG, "onStart: ");
		// Unlike the other setup in this package, initViews runs on every start, so it has to
		// tolerate being repeated.
		initViews();
		// Register a listener for the sensor.
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void initViews() {
		realTimeValue = (AppCompatTextView) actContext.findViewById(R.id.real_time_value);

		enableProximityCheckbox = (AppCompatCheckBox) actContext.findViewById(R.id.enable_proximity_checkbox);
		enteredProximityValue = (AppCompatEditText) actContext.findViewById(R.id.entered_proximity_value);

		enableProximityCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MCConstants.PROXIMITY_ENABLED = isChecked;
			}
		});
		// The listener is attached before setChecked, so loading the stored state also writes the
		// same value back to PROXIMITY_ENABLED.
		enableProximityCheckbox.setChecked(MCConstants.PROXIMITY_ENABLED);
		// Removing the previous watcher keeps a repeated onStart from stacking several watchers on
		// the same field.
		if (proximityWatcher != null) {
			enteredProximityValue.removeTextChangedListener(proximityWatcher);
		}
		proximityWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				String inputString = s.toString();
				// Partial decimals are completed before parsing: ".5" becomes "0.5" and "3."
				// becomes "3.0"; an empty field becomes "1", so clearing the box sets a threshold
				// of 1.
				if (s.length() > 0) {
					if (inputString.startsWith(".")) {
						inputString = "0" + inputString;
					}
					if (inputString.endsWith(".")) {
						inputString = inputString + "0";
					}
				} else {
					inputString = "1";
				}
				LogAdapter.debug(TAG, "onTextChanged: " + inputString);
				MCConstants.PROXIMITY_VALUE = Float.parseFloat(inputString);
			}
		};
		enteredProximityValue.addTextChangedListener(proximityWatcher);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Be sure to unregister the sensor when the fragment stops.
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// For a proximity sensor the first value is the distance reading, shown unformatted
			// through float-to-string concatenation.
			float proximity = event.values[0];
			realTimeValue.setText(proximity + "");
			LogAdapter.debug(TAG, "onSensorChanged: TYPE_PROXIMITY near " + proximity);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		LogAdapter.debug(TAG, "onAccuracyChanged() called with: " + "sensor = [" + sensor + "], accuracy = [" + accuracy + "]");
	}
}
