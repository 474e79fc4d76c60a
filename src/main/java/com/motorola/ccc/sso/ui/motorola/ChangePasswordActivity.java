/*
 * Lets the signed-in user change the password: changePassword checks the two fields locally,
 * stopping at the first problem, and only then sends a change request whose answer arrives as a
 * ChangePassword.Response broadcast in onResponseReceived. Accounts of any provider other than
 * Provider.Motorola are cancelled in onCreate before the layout is set. The forgot-password button
 * opens the reset screen with the account's login instead.
 */
package com.motorola.ccc.sso.ui.motorola;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.accounts.Utils.Validation;
import com.motorola.ccc.sso.client.ChangePassword;
import com.motorola.ccc.sso.ui.MotoAccountActivity;
import com.motorola.ccc.sso.ui.widget.InlineError;

/**
 * Changes the password of the signed-in Moto ID. Only accounts of the Motorola provider have one.
 */
public class ChangePasswordActivity extends MotoAccountActivity implements View.OnClickListener {

  private static final String TAG = "MotAcct.ChangePassword";

  private EditText mCurrentPassword;
  private TextView mCurrentPasswordError;
  private EditText mNewPassword;
  private TextView mNewPasswordError;

  @Override
  protected String logTag() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getProvider(getAccount()) != Provider.Motorola) {
      Log.w(TAG, "no Moto ID account with a password");
      onCancel();
      return;
    }
    setContentView(R.layout.motoid_change_password);

    // Both editors share the ids password, password_outer_hint and password_error, so each lookup
    // is scoped to its own editor view; a lookup on the activity would return the first match for
    // both.
    View current = findViewById(R.id.current_password_editor);
    mCurrentPassword = (EditText) current.findViewById(R.id.password);
    mCurrentPassword.setHint(R.string.motoid_current_password_hint);
    ((TextView) current.findViewById(R.id.password_outer_hint)).setText(R.string.motoid_current_password_hint);
    mCurrentPasswordError = (TextView) current.findViewById(R.id.password_error);
    View next = findViewById(R.id.new_password_editor);
    mNewPassword = (EditText) next.findViewById(R.id.password);
    mNewPassword.setHint(R.string.motoid_new_password_hint);
    ((TextView) next.findViewById(R.id.password_outer_hint)).setText(R.string.motoid_new_password_hint);
    mNewPasswordError = (TextView) next.findViewById(R.id.password_error);

    findViewById(R.id.change_password_button).setOnClickListener(this);
    findViewById(R.id.forgot_password_button).setOnClickListener(this);
    enableResponseReceiver(new IntentFilter(ChangePassword.Response.ACTION));
  }

  @Override
  public void onClick(View v) {
    // Only two views get this listener, so anything that is not the forgot button is the change
    // button.
    if (v.getId() == R.id.forgot_password_button) {
      startActivity(new Intent(this, ResetPasswordActivity.class)
          .putExtra(EXTRA_LOGIN, getLogin(getAccount())));
    } else {
      changePassword();
    }
  }

  private void changePassword() {
    String current = mCurrentPassword.getText().toString();
    String next = mNewPassword.getText().toString();
    // Both lines are cleared first because the early returns below leave at most one error
    // showing.
    mCurrentPasswordError.setVisibility(View.GONE);
    mNewPasswordError.setVisibility(View.GONE);
    // Checks run in order and stop at the first failure: empty current, empty new, new equal to
    // current, then the password rules; an empty current and an empty new show only the
    // current-password error.
    if (current.isEmpty()) {
      InlineError.show(mCurrentPasswordError,
          getString(R.string.motoid_inline_error_empty_current_password));
      return;
    }
    if (next.isEmpty()) {
      InlineError.show(mNewPasswordError, getString(R.string.motoid_inline_error_empty_new_password));
      return;
    }
    if (next.equals(current)) {
      InlineError.show(mNewPasswordError,
          getString(R.string.motoid_inline_error_new_password_same_as_current));
      return;
    }
    if (!InlineError.show(mNewPasswordError, Validation.validatePassword(next, this))) {
      return;
    }
    hideKeyboard();
    sendRequest(getUserAuthClient().changePassword(current, next));
  }

  @Override
  protected void onResponseReceived(Intent intent) {
    dismissProgressDialog();
    ErrorCodes error = getResponseError(ChangePassword.Response.fromIntent(intent));
    if (error == ErrorCodes.None) {
      // The result is set before the confirmation dialog, so RESULT_OK is already fixed however
      // the dialog is closed.
      setResult(RESULT_OK);
      showCustomDialog(new AlertDialog.Builder(this)
          .setTitle(R.string.motoid_password_changed_dialog_title)
          .setMessage(R.string.motoid_password_changed_dialog_text)
          .setPositiveButton(R.string.ok, null), true);
    } else if (error == ErrorCodes.InvalidCredsError) {
      // The server's credential error means the current password was wrong, so it goes under that
      // field.
      InlineError.show(mCurrentPasswordError, getString(R.string.motoid_inline_error_wrong_password));
    } else {
      showErrorDialog(error);
    }
  }
}
