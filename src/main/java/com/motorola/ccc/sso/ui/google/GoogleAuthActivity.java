package com.motorola.ccc.sso.ui.google;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.GoogleAuthenticator;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.client.LoginUser;
import com.motorola.ccc.sso.ui.MotoAccountActivity;

/**
 * Gets a Google auth token for a Google account, letting the user act when Google asks for it.
 * <p>
 * Started with "email" (and "token" to invalidate, "suppressUI"), it returns RESULT_OK with
 * "email" and "token". Started with "login", the Moto account's Google login, it also signs the
 * Moto account in again with the new token and returns once the sign-in is answered. Any failure
 * gives RESULT_CANCELED.
 */
public class GoogleAuthActivity extends MotoAccountActivity {
  private static final String TAG = "MotAcct.GoogleAuthActivity";

  private static final int REQUEST_AUTH_INTENT = 1;

  private String mLogin;
  private String mEmail;
  private String mOldToken;
  private String mToken;

  @Override
  protected String logTag() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent intent = getIntent();
    setSuppressedUiMode(getBoolExtra(intent, EXTRA_SUPPRESS_UI, false));
    mLogin = getStringExtra(intent, EXTRA_LOGIN);
    mEmail = TextUtils.isEmpty(mLogin) ? getStringExtra(intent, "email") : mLogin;
    mOldToken = getStringExtra(intent, EXTRA_TOKEN);

    if (TextUtils.isEmpty(mEmail)) {
      Log.e(TAG, "no account given");
      onCancel();
      return;
    }

    enableResponseReceiver(new IntentFilter(LoginUser.Response.ACTION));
    showProgressDialog();
    requestAuthToken();
  }

  /**
   * AccountManager works on its own threads and calls back on the main thread. The old token is
   * invalidated on the first request only.
   */
  private void requestAuthToken() {
    try {
      GoogleAuthenticator.get(this).getAuthToken(mEmail, new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
          onAuthTokenResult(future);
        }
      }, mOldToken);
      mOldToken = null;
    } catch (AccountNotFoundException e) {
      Log.e(TAG, "got " + e.getMessage());
      onCancel();
    }
  }

  private void onAuthTokenResult(AccountManagerFuture<Bundle> future) {
    final Bundle result;
    try {
      result = future.getResult();
    } catch (Exception e) {
      Log.e(TAG, "got " + e);
      onCancel();
      return;
    }

    final String token = result.getString(AccountManager.KEY_AUTHTOKEN);
    final Intent userIntent = result.getParcelable(AccountManager.KEY_INTENT);
    if (!TextUtils.isEmpty(token)) {
      onAuthToken(token);
    } else if (userIntent != null) {
      // Google needs the user (sign-in or consent); ask again once the user is done
      startActivityForResult(userIntent, REQUEST_AUTH_INTENT);
    } else {
      Log.e(TAG, "no auth token received");
      onCancel();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_AUTH_INTENT && resultCode == RESULT_OK) {
      requestAuthToken();
    } else {
      onCancel();
    }
  }

  private void onAuthToken(String token) {
    mToken = token;
    if (TextUtils.isEmpty(mLogin)) {
      finishWithToken();
      return;
    }
    final LoginUser.Request request = getUserAuthClient().loginUser(mLogin, token, Provider.Google);
    if (request == null) {
      onCancel();
    } else {
      addPendingRequest(request);
    }
  }

  @Override
  protected void onResponseReceived(Intent intent) {
    final ErrorCodes error = getResponseError(LoginUser.Response.fromIntent(intent));
    if (error == ErrorCodes.None) {
      finishWithToken();
    } else {
      setResult(RESULT_CANCELED);
      showErrorDialog(error, true);
    }
  }

  private void finishWithToken() {
    final Intent data = new Intent();
    data.putExtra("email", mEmail);
    data.putExtra("token", mToken);
    setResult(RESULT_OK, data);
    finish();
  }
}
