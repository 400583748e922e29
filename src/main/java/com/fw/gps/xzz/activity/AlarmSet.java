/*
 * Shows two switches bound to the sound and vibration settings: each starts from the stored value
 * and writes straight back through AppSettings whenever the user flips it, with no save step.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.R;

/**
 * Alarm settings: whether warning notifications sound and vibrate. Alert picks its channel from
 * these two values for the next warning.
 */
public class AlarmSet extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_set);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		CompoundButton sound = (CompoundButton) findViewById(R.id.switch_sound);
		// The stored value is set before the listener is attached, so this first setChecked writes
		// nothing back.
		sound.setChecked(AppSettings.getInstance(this).isSound());
		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance(AlarmSet.this).setSound(isChecked);
			}
		});

		CompoundButton vibration = (CompoundButton) findViewById(R.id.switch_vibration);
		// Same order as for sound: value first, listener second.
		vibration.setChecked(AppSettings.getInstance(this).isVibration());
		vibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance(AlarmSet.this).setVibration(isChecked);
			}
		});
	}
}
