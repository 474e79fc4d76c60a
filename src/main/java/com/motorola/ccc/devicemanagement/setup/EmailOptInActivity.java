/*
 * Setup screen that shows an email opt-in checkbox, a reminder with a URL and a privacy-policy
 * link, and broadcasts the chosen opt-in value. onCreate seeds the state from a configuration
 * default, and initContentView builds the formatted texts and wires the done button. onStop either
 * finishes when the account is gone or sends the current checkbox value. mOptInState and
 * mIsSubmitted together keep a stop from rebroadcasting an unchanged value that was already sent.
 */
package com.motorola.ccc.devicemanagement.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.devicemanagement.Configuration;
import com.motorola.ccc.devicemanagement.DeviceAdminConfigUtils;
import com.motorola.ccc.devicemanagement.R;

public class EmailOptInActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "3CDM.EmailOptInActivity";
    private static final String PRIVACY_POLICY_ACTION =
            "com.motorola.intent.action.MOTOROLA_FULL_PRIVACY_POLICY";

    private CheckBox mOptInCheckbox = null;
    private boolean mOptInState = false;
    private boolean mIsSubmitted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "started");
        mOptInState = getDefaultOptInState();
        Log.d(TAG, "default state: " + mOptInState);
        initContentView();
    }

    private void initContentView() {
        setContentView(R.layout.email_optin);

        // The URL replaces the {0} placeholder. When the URL is non-empty, its first occurrence in
        // the result is colored; an empty URL leaves the text unstyled.
        String url = DeviceAdminSetup.getMotoCareUrl();
        String reminderText = getString(R.string.reminder_text)
                .replace("{0}", url);
        SpannableString formattedReminderText = new SpannableString(reminderText);
        if (!TextUtils.isEmpty(url)) {
            int start = reminderText.indexOf(url);
            int end = start + url.length();
            formattedReminderText.setSpan(new ForegroundColorSpan(
                    getResources().getColor(
                            android.R.color.holo_blue_light)), start, end, 0);
        }

        TextView textView = (TextView) findViewById(R.id.reminder_text);
        textView.setText(formattedReminderText);

        mOptInCheckbox = (CheckBox) findViewById(R.id.email_optin_checkbox);
        mOptInCheckbox.setChecked(mOptInState);

        String privacyPolicy = getString(R.string.privacy_policy);
        String privacyPolicyText = getString(R.string.privacy_policy_text)
                .replace("{1}", privacyPolicy);
        SpannableString formattedPrivacyPolicyText = new SpannableString(privacyPolicyText);
        // The privacy-policy phrase replaces {1} and becomes a clickable span that opens the
        // full-policy action. Setting LinkMovementMethod on the view is what makes that span react
        // to taps.
        if (!TextUtils.isEmpty(privacyPolicy)) {
            int start = privacyPolicyText.indexOf(privacyPolicy);
            int end = start + privacyPolicy.length();
            formattedPrivacyPolicyText.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            startActivity(new Intent(PRIVACY_POLICY_ACTION));
                        }
                    }, start, end, 0);
        }

        textView = (TextView) findViewById(R.id.privacy_policy_text);
        textView.setText(formattedPrivacyPolicyText);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView = (TextView) findViewById(R.id.done);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setOnClickListener(this);

        hideBackButton();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every stop re-checks the account. If it was removed meanwhile, the screen closes without
        // broadcasting; otherwise the current choice is submitted, so leaving by any route still
        // records the value.
        Account account = AccountUtils.getAccount(AccountManager.get(this));
        if (account == null) {
            Log.d(TAG, "account was removed, finish");
            finish();
        } else {
            submitOptInState();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the done view gets this listener here. It reports RESULT_OK and closes, and the
        // broadcast itself happens in the onStop that follows.
        if (id == R.id.done) {
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.email_optin_checkbox) {
            Log.d(TAG, "changed state: " + getCurrentOptInState());
        }
    }

    private void submitOptInState() {
        boolean state = getCurrentOptInState();
        // Sends when the value differs from the last one sent or nothing has been sent yet. For
        // example, an unchanged default of false is still submitted on the first stop, but not
        // again on a second stop.
        if (mOptInState != state || !mIsSubmitted) {
            mOptInState = state;
            Log.d(TAG, "submit state: " + mOptInState);
            Intent intent = new Intent("com.motorola.ccc.cce.email.action.SUBMIT_M7G_OPTIN_STATE");
            intent.putExtra("optin", mOptInState);
            BSUtils.sendBroadcast(this, intent);
            mIsSubmitted = true;
        }
    }

    private boolean getCurrentOptInState() {
        // Until the checkbox has been looked up, the configured default is returned in place of
        // its checked state.
        return mOptInCheckbox != null ? mOptInCheckbox.isChecked() : getDefaultOptInState();
    }

    private boolean getDefaultOptInState() {
        // Reads the stored config flag. The fallback is the entry's default string parsed with
        // Boolean.parseBoolean, which yields true only for "true" in any letter case.
        return DeviceAdminConfigUtils.getBoolConfigValue(Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.dbName(),
                Boolean.parseBoolean(Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.defaultValue()));
    }

    private void hideBackButton() {
        try {
            // Any failure, such as the field not existing on this platform, is logged and leaves
            // the system UI flags unchanged. The flag is ORed into the current visibility so the
            // other bits survive.
            int flag = 0;
            // hidden View field, looked up by reflection
            Field field = View.class.getDeclaredField("STATUS_BAR_DISABLE_BACK");
            flag = field.getInt(null);
            flag |= getWindow().getDecorView().getSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(flag);
        } catch (Exception e) {
            Log.w(TAG, "got " + e);
        }
    }
}
