/*
 * Sends a password-reset request for an e-mail address: the field is prefilled from EXTRA_LOGIN
 * when given, sendEmail validates the trimmed text inline and sends the request, and the
 * ResetPassword.Response broadcast arrives in onResponseReceived. Success sets RESULT_OK and shows
 * a message dialog; any failure shows an error dialog.
 */
package com.motorola.ccc.sso.ui.motorola;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.Utils.Validation;
import com.motorola.ccc.sso.client.ResetPassword;
import com.motorola.ccc.sso.ui.MotoAccountActivity;
import com.motorola.ccc.sso.ui.widget.InlineError;

/**
 * Asks the server to e-mail a password reset link to a Moto ID.
 */
public class ResetPasswordActivity extends MotoAccountActivity {

  private static final String TAG = "MotAcct.ResetPassword";

  private EditText mEmail;
  private TextView mEmailError;

  @Override
  protected String logTag() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.motoid_reset_password);

    mEmail = (EditText) findViewById(R.id.email);
    mEmailError = (TextView) findViewById(R.id.email_error);
    String login = getStringExtra(getIntent(), EXTRA_LOGIN);
    // A missing extra leaves the field empty; an empty string from the caller is set as it is.
    if (login != null) {
      mEmail.setText(login);
    }
    findViewById(R.id.send_email_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendEmail();
      }
    });
    enableResponseReceiver(new IntentFilter(ResetPassword.Response.ACTION));
  }

  private void sendEmail() {
    // Trimmed so that stray spaces around the address neither fail validation nor reach the
    // server.
    String login = getTrimmedText(mEmail);
    if (!InlineError.show(mEmailError, Validation.validateEmail(login, this))) {
      return;
    }
    hideKeyboard();
    sendRequest(getUserAuthClient().resetPassword(login));
  }

  @Override
  protected void onResponseReceived(Intent intent) {
    dismissProgressDialog();
    ErrorCodes error = getResponseError(ResetPassword.Response.fromIntent(intent));
    if (error == ErrorCodes.None) {
      // RESULT_OK is set before the message is shown, so the result is already fixed while the
      // user reads it.
      setResult(RESULT_OK);
      showCustomDialog(new AlertDialog.Builder(this)
          .setMessage(R.string.motoid_password_reset_email_sent_dialog_text)
          .setPositiveButton(R.string.ok, null), true);
    } else {
      showErrorDialog(error);
    }
  }
}
