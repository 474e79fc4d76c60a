/*
 * Runs the sign-in screen: the user types an e-mail and password, signIn checks both fields inline
 * and sends a login request, and the answer comes back as a LoginUser.Response broadcast to
 * onResponseReceived. The Google button and the sign-up button start other screens for a result,
 * and onActivityResult ends this screen with RESULT_OK when either of them reports success. Each
 * path that signs an account in ends in setResult(RESULT_OK) followed by finish().
 */
package com.motorola.ccc.sso.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.GoogleAuthenticator;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.accounts.Utils.Validation;
import com.motorola.ccc.sso.client.LoginUser;
import com.motorola.ccc.sso.ui.motorola.ResetPasswordActivity;
import com.motorola.ccc.sso.ui.motorola.SignUpActivity;
import com.motorola.ccc.sso.ui.widget.InlineError;

/**
 * Signs in with a Moto ID e-mail and password, or hands over to the Google sign-in or the sign-up.
 * Returns RESULT_OK once an account is signed in.
 */
public class MultiProviderLoginActivity extends MotoAccountActivity
    implements View.OnClickListener {

  private static final String TAG = "MotAcct.MultiProviderLogin";

  /**
   * Distinct request codes let onActivityResult tell the Google sign-in result from the sign-up
   * result, although both lead to the same outcome.
   */
  private static final int REQUEST_GOOGLE_LOGIN = 1;
  private static final int REQUEST_SIGN_UP = 2;

  private EditText mEmail;
  private TextView mEmailError;
  private EditText mPassword;
  private TextView mPasswordError;
  private TextView mSignInError;

  @Override
  protected String logTag() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.motoid_sign_in);
    // The custom back button shows unless the caller passes EXTRA_HIDE_UP_BUTTON as true; a
    // missing extra counts as false.
    setCustomBackButtonEnabled(!getBoolExtra(getIntent(), EXTRA_HIDE_UP_BUTTON, false));

    mEmail = (EditText) findViewById(R.id.email);
    mEmailError = (TextView) findViewById(R.id.email_error);
    View passwordEditor = findViewById(R.id.password_editor);
    mPassword = (EditText) passwordEditor.findViewById(R.id.password);
    mPassword.setHint(R.string.motoid_password_hint);
    mPasswordError = (TextView) passwordEditor.findViewById(R.id.password_error);
    mSignInError = (TextView) findViewById(R.id.moto_sign_in_error);

    String login = getStringExtra(getIntent(), EXTRA_LOGIN);
    if (login != null) {
      mEmail.setText(login);
    }
    findViewById(R.id.third_party_sign_in_panel).setVisibility(
        isProviderSupported(Provider.Google) ? View.VISIBLE : View.GONE);
    for (int id : new int[] { R.id.moto_sign_in_button, R.id.google_sign_in_button,
        R.id.moto_sign_up_button, R.id.forgot_password_button }) {
      findViewById(id).setOnClickListener(this);
    }
    enableResponseReceiver(new IntentFilter(LoginUser.Response.ACTION));
  }

  @Override
  public void onClick(View v) {
    final int id = v.getId();
    if (id == R.id.moto_sign_in_button) {
      signIn();
    } else if (id == R.id.google_sign_in_button) {
      startActivityForResult(GoogleAuthenticator.get(this).newAccountLoginIntent(null),
          REQUEST_GOOGLE_LOGIN);
    } else if (id == R.id.moto_sign_up_button) {
      startActivityForResult(new Intent(this, SignUpActivity.class), REQUEST_SIGN_UP);
    } else if (id == R.id.forgot_password_button) {
      // Passes the trimmed e-mail as typed, even if it is empty or invalid, and the reset screen
      // prefills its field with it.
      startActivity(new Intent(this, ResetPasswordActivity.class)
          .putExtra(EXTRA_LOGIN, getTrimmedText(mEmail)));
    }
  }

  private void signIn() {
    String login = getTrimmedText(mEmail);
    String password = mPassword.getText().toString();
    // The server error line is not one of the validated fields, so it is hidden here by hand; each
    // validated line is shown or hidden by InlineError.show itself.
    mSignInError.setVisibility(View.GONE);
    boolean valid = InlineError.show(mEmailError, Validation.validateEmail(login, this));
    // &= evaluates both sides, so both checks run and both errors show together: an empty e-mail
    // and a bad password give two visible lines and valid stays false.
    valid &= InlineError.show(mPasswordError, Validation.validatePassword(password, this));
    if (!valid) {
      return;
    }
    hideKeyboard();
    // The request is built from the trimmed e-mail and the password exactly as typed, so spaces at
    // the password's ends are kept.
    sendRequest(getUserAuthClient().loginUser(login, password));
  }

  @Override
  protected void onResponseReceived(Intent intent) {
    dismissProgressDialog();
    ErrorCodes error = getResponseError(LoginUser.Response.fromIntent(intent));
    switch (error) {
      case None:
        setResult(RESULT_OK);
        finish();
        break;
      // Wrong credentials and an unverified account are reported in the inline line on the form;
      // any other error goes to a dialog.
      case InvalidCredsError:
        InlineError.show(mSignInError, getString(R.string.motoid_inline_error_wrong_credentials));
        break;
      case AccountUnverifiedError:
        InlineError.show(mSignInError, getString(R.string.motoid_inline_error_account_unverified));
        break;
      default:
        showErrorDialog(error);
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled or failed Google sign-in or sign-up leaves this screen open so the user can try
    // again.
    if (resultCode == RESULT_OK
        && (requestCode == REQUEST_GOOGLE_LOGIN || requestCode == REQUEST_SIGN_UP)) {
      setResult(RESULT_OK);
      finish();
    }
  }
}
