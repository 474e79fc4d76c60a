/*
 * Shows an opt-in checkbox for marketing e-mail for the current account and, on Done, broadcasts
 * the account's login with the checkbox state, then finishes with RESULT_OK whatever was chosen.
 * Without a login it cancels before any layout is set.
 */
package com.motorola.ccc.sso.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.R;

/**
 * Asks the signed-in user whether to receive marketing e-mail, and hands the answer with the
 * account's e-mail to the opt-in submitter.
 */
public class PrivacyConsentActivity extends MotoAccountActivity {

  private static final String TAG = "MotAcct.PrivacyConsent";

  private CheckBox mOptIn;

  @Override
  protected String logTag() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final String login = getLogin(getAccount());
    if (login == null) {
      onCancel();
      return;
    }
    setContentView(R.layout.motoid_privacy_consent);

    mOptIn = (CheckBox) findViewById(R.id.email_optin_checkbox);
    // The default is stored as a string; Boolean.parseBoolean gives true only for "true" in any
    // case, so null or any other value leaves the box unchecked.
    mOptIn.setChecked(Boolean.parseBoolean(CCESettings.getValue(this,
        Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.dbName(),
        Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.defaultValue())));
    findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // login is final so the click listener can capture it.
        BSUtils.sendBroadcast(PrivacyConsentActivity.this,
            new Intent("com.motorola.ccc.cce.email.action.SUBMIT_M7G_OPTIN_STATE")
                .putExtra("email", login)
                .putExtra("optin", mOptIn.isChecked()));
        setResult(RESULT_OK);
        finish();
      }
    });
  }
}
