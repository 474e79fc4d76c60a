/*
 * Asks for the password of the account's login to sign it in again. onCreate first checks whether
 * confirmation is needed at all, and if not finishes at once, before any layout, with RESULT_OK
 * when the account exists or RESULT_CANCELED otherwise. Otherwise the e-mail field shows the login
 * read-only, a click validates the password and sends a login request, and onResponseReceived
 * finishes on success or shows the error.
 */
package com.motorola.ccc.sso.ui.motorola;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.Utils.Validation;
import com.motorola.ccc.sso.client.LoginUser;
import com.motorola.ccc.sso.ui.MotoAccountActivity;
import com.motorola.ccc.sso.ui.widget.InlineError;

/**
 * Signs the Moto ID in again with its password once its token is no longer valid. The login is
 * the account's and cannot be changed here.
 */
public class ConfirmPasswordActivity extends MotoAccountActivity implements View.OnClickListener {

  private static final String TAG = "MotAcct.ConfirmPassword";

  private String mLogin;
  private EditText mPassword;
  private TextView mPasswordError;

  @Override
  protected String logTag() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MotoAccount account = getAccount();
    if (!needPasswordConfirmation(account)) {
      setResult(accountExists(account) ? RESULT_OK : RESULT_CANCELED);
      finish();
      return;
    }
    mLogin = getLogin(account);
    setContentView(R.layout.motoid_confirm_password);

    EditText email = (EditText) findViewById(R.id.email);
    email.setText(mLogin);
    // The field is disabled because the login comes from the account, not from the user.
    email.setEnabled(false);
    View passwordEditor = findViewById(R.id.password_editor);
    mPassword = (EditText) passwordEditor.findViewById(R.id.password);
    mPassword.setHint(R.string.motoid_password_hint);
    mPasswordError = (TextView) passwordEditor.findViewById(R.id.password_error);

    findViewById(R.id.sign_in_button).setOnClickListener(this);
    findViewById(R.id.forgot_password_button).setOnClickListener(this);
    enableResponseReceiver(new IntentFilter(LoginUser.Response.ACTION));
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.forgot_password_button) {
      // The reset screen is started without a result, so this screen stays open behind it.
      startActivity(new Intent(this, ResetPasswordActivity.class).putExtra(EXTRA_LOGIN, mLogin));
      return;
    }
    String password = mPassword.getText().toString();
    // Only the password is checked; the login is used as the account holds it.
    if (!InlineError.show(mPasswordError, Validation.validatePassword(password, this))) {
      return;
    }
    hideKeyboard();
    sendRequest(getUserAuthClient().loginUser(mLogin, password));
  }

  @Override
  protected void onResponseReceived(Intent intent) {
    dismissProgressDialog();
    ErrorCodes error = getResponseError(LoginUser.Response.fromIntent(intent));
    if (error == ErrorCodes.None) {
      setResult(RESULT_OK);
      finish();
    } else if (error == ErrorCodes.InvalidCredsError) {
      // A wrong password keeps the screen open with the error under the password field.
      InlineError.show(mPasswordError, getString(R.string.motoid_inline_error_wrong_password));
    } else {
      showErrorDialog(error);
    }
  }
}
