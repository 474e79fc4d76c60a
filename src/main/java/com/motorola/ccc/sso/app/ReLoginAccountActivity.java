/*
 * Signs the Motorola account in again through Google when its tokens are missing or marked
 * expired. onCreate calls needRelogin, which also saves the account email. Then either
 * GoogleAuthActivity is started with that email or the activity cancels. A RESULT_OK from request
 * 2 sends ACCOUNT_VALIDATION_REQUESTED, and every result path finishes the activity.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.sso.ui.google.GoogleAuthActivity;

public class ReLoginAccountActivity extends MotorolaAccountActivity {
    private final static String TAG = "MotAcct.ReLoginAccount";

    private String mEmail = null;

    @Override
    protected String logTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "started");

        if (needRelogin()) {
            launchGoogleAuth();
        } else {
            onCancel();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "re-starting");

        if (!isFinishing()) {
            // Ending this instance and starting a new one makes onCreate run needRelogin again
            // against the current account state.
            finish(); // This one should die!
        }

        // Launch itself again
        startActivity(new Intent(this, ReLoginAccountActivity.class));
    }

    /**
     * Re-login is needed when the Google token or the Motorola token is empty or the expired flag
     * is set. The email is saved in mEmail here, so this must run before launchGoogleAuth. A
     * missing account returns false.
     */
    private boolean needRelogin() {
        boolean relogin = false;

        AccountManager am = AccountManager.get(this);
        Account account = MotorolaAccountUtility.Utils.getAccount(am);

        if (account == null) {
            Log.e(TAG, "account not found");
        } else {
            String googleToken = MotorolaAccountUtility.Utils.getAccountGoogleAuthToken(am, account);
            String motoToken = MotorolaAccountUtility.Utils.getAccountAuthToken(am, account);

            if (TextUtils.isEmpty(googleToken) ||
                TextUtils.isEmpty(motoToken) ||
                MotorolaAccountUtility.Utils.isAccountAuthTokenExpired(am, account)) {

                mEmail = MotorolaAccountUtility.Utils.getAccountEmail(am, account);
                relogin = true;
            } else {
                Log.i(TAG, "user already logged in");
            }

        }
        return relogin;
    }

    private void launchGoogleAuth() {
        // The progress dialog stays up while GoogleAuthActivity runs.
        showProgressDialog();

        Intent intent = new Intent(this, GoogleAuthActivity.class);
        // "login": GoogleAuthActivity signs the account in again with the new token.
        intent.putExtra("login", mEmail);
        // Request code 2 is the only code onActivityResult treats specially.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "got result=" + resultCode + ", request=" + requestCode + ", data=" + data);

        switch (requestCode) {
        case 2:
            switch (resultCode) {
            // Only RESULT_OK sends the validation broadcast; a cancel or failure just finishes.
            case RESULT_OK:
                BSUtils.sendBroadcast(this, new Intent("com.motorola.ccc.sso.action.ACCOUNT_VALIDATION_REQUESTED"));
            }
            finish();
            break;

        // Any other request code just finishes the activity.
        default:
            finish();
        };
    }
}
