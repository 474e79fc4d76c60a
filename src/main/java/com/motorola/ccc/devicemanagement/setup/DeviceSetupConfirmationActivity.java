/*
 * Shows the final setup confirmation screen and closes it with RESULT_OK when the done button is
 * tapped. onCreate builds the layout through initContentView, which puts the URL from
 * DeviceAdminSetup into the reminder text, colors it green, and wires the button to onClick. It
 * also tries to hide the system back button, so the done button is the only way out of the screen.
 */
package com.motorola.ccc.devicemanagement.setup;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.motorola.blur.service.blur.Log;
import com.motorola.ccc.devicemanagement.R;

import java.lang.reflect.Field;

/**
 * Activity that confirms the device setup and shows a reminder with the MotoCare URL.
 */
public class DeviceSetupConfirmationActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "3CDM.DeviceSetupConf";

	private CheckBox mOptInCheckbox = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "started");
		initContentView();
	}

	private void initContentView() {
		setContentView(R.layout.device_setup_confirmation);
		String url = DeviceAdminSetup.getMotoCareUrl();
		// add url to reminder text here
		String reminderText = getString(R.string.reminder_text).replace("{0}", url);
		// The URL must be non-null here, because String.replace throws on a null replacement; an
		// empty URL just removes the placeholder.
		SpannableString formattedReminderText = new SpannableString(reminderText);

		int linkColor = getResources().getColor(R.color.green);
		// With an empty URL nothing is colored. indexOf finds only the first match, so for url
		// "a.b" at index 10 the span covers 10 to 13, with the end exclusive.
		if (!TextUtils.isEmpty(url)) {
			//add color to url
			int start = reminderText.indexOf(url);
			int end = start + url.length();
			formattedReminderText.setSpan(new ForegroundColorSpan(linkColor), start, end, 0);
		}

		TextView textView = (TextView) findViewById(R.id.reminder_text);
		textView.setText(formattedReminderText);
		Button doneButton = (Button) findViewById(R.id.done);
		doneButton.setOnClickListener(this);

		// Runs after setContentView, so the decor view already exists.
		hideBackButton();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.done) {
			onComplete();
		}
	}

	protected void onComplete() {
		setResult(RESULT_OK);
		finish();
	}

	private void hideBackButton() {
		try {
			// The flag is read by reflection. If it is missing or cannot be read, the exception is
			// only logged and the back button stays. The value is ORed into the current flags so
			// the others are kept.
			Field f = View.class.getDeclaredField("STATUS_BAR_DISABLE_BACK");
			final int statusBarDisableBack = f.getInt(null);
			int visibilityFlags = getWindow().getDecorView().getSystemUiVisibility() | statusBarDisableBack;
			getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
		} catch (Exception e) {
			Log.w(TAG,"got "+e);
		}
	}
}
