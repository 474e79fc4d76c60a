/*
 * Collects a name, e-mail and password for a new account: signUp validates all three inline and
 * sends a create request, and the CreateUser.Response broadcast arrives in onResponseReceived.
 * Success sets RESULT_OK and shows a completion dialog; a taken e-mail or a rejected name format
 * from the server is shown under that field, and other errors in a dialog.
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
import com.motorola.ccc.sso.client.CreateUser;
import com.motorola.ccc.sso.ui.MotoAccountActivity;
import com.motorola.ccc.sso.ui.widget.InlineError;

/**
 * Creates a Moto ID with a name, an e-mail and a password, and signs it in. Returns RESULT_OK
 * once the account exists.
 */
public class SignUpActivity extends MotoAccountActivity {

  private static final String TAG = "MotAcct.SignUp";

  private EditText mName;
  private TextView mNameError;
  private EditText mEmail;
  private TextView mEmailError;
  private EditText mPassword;
  private TextView mPasswordError;

  @Override
  protected String logTag() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.motoid_sign_up);

    mName = (EditText) findViewById(R.id.name);
    mNameError = (TextView) findViewById(R.id.name_error);
    mEmail = (EditText) findViewById(R.id.email);
    mEmailError = (TextView) findViewById(R.id.email_error);
    View passwordEditor = findViewById(R.id.password_editor);
    mPassword = (EditText) passwordEditor.findViewById(R.id.password);
    mPassword.setHint(R.string.motoid_password_hint);
    mPasswordError = (TextView) passwordEditor.findViewById(R.id.password_error);

    findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signUp();
      }
    });
    enableResponseReceiver(new IntentFilter(CreateUser.Response.ACTION));
  }

  private void signUp() {
    String name = getTrimmedText(mName);
    String login = getTrimmedText(mEmail);
    // Unlike name and e-mail, the password is not trimmed, so spaces at its ends stay part of it.
    String password = mPassword.getText().toString();
    boolean valid = InlineError.show(mNameError, Validation.validateName(name, this));
    // &= runs every check, so all three fields show their errors at once: a blank name and a bad
    // e-mail with a valid password show two lines and keep valid false.
    valid &= InlineError.show(mEmailError, Validation.validateEmail(login, this));
    valid &= InlineError.show(mPasswordError, Validation.validatePassword(password, this));
    if (!valid) {
      return;
    }
    hideKeyboard();
    sendRequest(getUserAuthClient().createUser(name, login, password));
  }

  @Override
  protected void onResponseReceived(Intent intent) {
    dismissProgressDialog();
    ErrorCodes error = getResponseError(CreateUser.Response.fromIntent(intent));
    switch (error) {
      case None:
        // Set before the dialog, so a caller waiting on this result, such as the sign-in screen
        // with REQUEST_SIGN_UP, sees RESULT_OK and finishes too.
        setResult(RESULT_OK);
        showCustomDialog(new AlertDialog.Builder(this)
            .setTitle(R.string.motoid_sign_up_complete_dialog_title)
            .setMessage(R.string.motoid_sign_up_complete_dialog_text)
            .setPositiveButton(R.string.ok, null), true);
        break;
      // Errors only the server can find, such as an e-mail already in use, are mapped to the field
      // they concern.
      case AlreadyExists:
        InlineError.show(mEmailError, getString(R.string.motoid_inline_error_email_already_taken));
        break;
      case InvalidNameFormatError:
        InlineError.show(mNameError, getString(R.string.motoid_inline_error_bad_name_format));
        break;
      default:
        showErrorDialog(error);
        break;
    }
  }
}
