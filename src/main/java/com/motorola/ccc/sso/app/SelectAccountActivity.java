/*
 * Lets the user pick a Google account, or takes one passed in the launching intent, gets an email
 * and token for it from GoogleAuthActivity, then logs in to the account web service with them.
 * Before auth starts, an existing device account ends the flow with success if its email matches;
 * otherwise a logout is requested first. Web-service replies arrive as broadcasts in
 * onResponseReceive, which can finish, re-run auth, create a new user, or show an error. mEmail,
 * mToken and mName carry state across these asynchronous steps. Request codes 1 and 2 route the
 * picker and auth results back through onActivityResult.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.ui.google.GoogleAuthActivity;

import java.util.Locale;

public class SelectAccountActivity extends MotorolaAccountActivity {
    private static final String TAG = "MotAcct.SelectAccount";

    /**
     * Filled only from the AccountNotFound response extra and sent as the user name when a new
     * account is created.
     */
    private String mName = null;
    /**
     * Set from the launching intent, replaced by the picker's account name, then overwritten by
     * the email GoogleAuthActivity returns.
     */
    private String mEmail = null;
    /**
     * Null until GoogleAuthActivity returns one; passed back to it when auth is relaunched, for
     * example after an invalid-credentials reply.
     */
    private String mToken = null;

    @Override
    protected String logTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "started");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // requested already selected account
            mEmail = intent.getStringExtra(intent.hasExtra("googleId") ? "googleId" : "login");
            setSuppressedUiMode(intent.getBooleanExtra("suppressUI", false));
        }

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.logout.resp");
        // Registered before either branch below, because the preselected-email branch can send a
        // logout request straight away through logoutUserOrFinish.
        enableResponseReceiver(intentFilter);

        if (TextUtils.isEmpty(mEmail)) {
            launchGoogleAccountPicker();
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG,
                        "preselected email: " + MotorolaAccountUtility.Utils.obfuscate(mEmail));
            }

            // Null data keeps the preselected mEmail, because onGoogleAccountSelected reads the
            // account name only from a non-null intent.
            onGoogleAccountSelected(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "got result=" + resultCode + ", request=" + requestCode + ", data=" + data);
        }

        // These codes match the ones passed to startActivityForResult: 1 for the picker and 2 for
        // GoogleAuthActivity. A non-OK result or any unknown code cancels.
        switch (requestCode) {
            case 1: // account picker
                if (resultCode == Activity.RESULT_OK) {
                    onGoogleAccountSelected(data);
                } else {
                    onCancel();
                }
                break;

            case 2: // google auth
                if (resultCode == Activity.RESULT_OK) {
                    onGoogleAuthResult(data);
                } else {
                    onCancel();
                }
                break;

            default:
                onCancel();
                break;
        }
    }

    private void launchGoogleAccountPicker() {
        // trying to find account currently associated with device
        Account currentGoogleAccount = null;
        // If the device already has an account, the Google account with the same email is offered
        // as the picker's preselected choice.
        Account origAccount = MotorolaAccountUtility.Utils.getAccount(getAccountManager());
        if (origAccount != null) {
            String origEmail = MotorolaAccountUtility.Utils.getAccountEmail(getAccountManager(), origAccount);
            currentGoogleAccount = MotorolaAccountUtility.Utils.getGoogleAccount(getAccountManager(), origEmail);
        }

        String accountTypes[] = {
                "com.google"
        };

        String[] features = null;
        final Bundle addAccountOptions = null;
        // Only "com.google" accounts are listed, and true makes the picker prompt even when just
        // one account exists.
        Intent googleAccountPickerIntent = AccountManager.newChooseAccountIntent(
                currentGoogleAccount,
                null,
                accountTypes,
                true,
                null,
                null,
                features,
                addAccountOptions);

        startActivityForResult(googleAccountPickerIntent, 1);
    }

    private void onGoogleAccountSelected(Intent data) {
        if (data != null) {
            mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }

        // Reached with an empty email when the picker returns no account name, which ends the
        // flow.
        if (TextUtils.isEmpty(mEmail)) {
            showTerminalErrorDialog();
        } else {
            showProgressDialog();

            // With a device account present, logoutUserOrFinish either finishes or waits for the
            // logout reply, whose handler starts auth. Only when there is no device account does
            // auth start here.
            if (!logoutUserOrFinish()) {
                launchGoogleAuth();
            }
        }
    }

    private void launchGoogleAuth() {
        Intent authIntent = new Intent(this, GoogleAuthActivity.class);
        authIntent.putExtra("email", mEmail);
        authIntent.putExtra("token", mToken);
        authIntent.putExtra("suppressUI", isSuppressedUiMode());
        startActivityForResult(authIntent, 2);
    }

    private void onGoogleAuthResult(Intent data) {
        mEmail = (data != null) ? data.getStringExtra("email") : null;
        mToken = (data != null) ? data.getStringExtra("token") : null;

        // Both values are needed for the web-service login. Missing data or an empty extra ends
        // the flow.
        if (TextUtils.isEmpty(mEmail) || TextUtils.isEmpty(mToken)) {
            showTerminalErrorDialog();
        } else {
            loginUser();
        }
    }

    private void loginUser() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG,
                    "request login user with email: "
                            + MotorolaAccountUtility.Utils.obfuscate(mEmail));
        }

        startWaitingForResponse();

        // Null profile and account info ask for a plain login of an existing account. An
        // AccountNotFound reply then leads to loginNewUser.
        getAccountWSClient().loginUser(
                mEmail,
                mToken,
                MotorolaAccountUtility.Utils.Provider.GOOGLE.toString(),
                null, null, false);
    }

    private void loginNewUser() {
        final String password = MotorolaAccountUtility.Utils.generateRandomPassword();

        // If the generated password fails the same validity check, nothing is sent and the flow
        // ends with an error.
        if (!MotorolaAccountUtility.Utils.isPasswordValid(password)) {
            showTerminalErrorDialog();
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG,
                        "request login new user with email: "
                                + MotorolaAccountUtility.Utils.obfuscate(mEmail));
            }

            startWaitingForResponse();

            // Same login call as loginUser, but it carries a profile with mName and the default
            // locale, plus a CREATE action with the random password.
            getAccountWSClient().loginUser(
                    mEmail,
                    mToken,
                    MotorolaAccountUtility.Utils.Provider.GOOGLE.toString(),

                    MotoAccount.UserProfile.newBuilder()
                            .setUserName(mName)
                            .setLanguage(Locale.getDefault().toString())
                            .build(),

                    MotoAccount.AccountInfo.newBuilder()
                            .setPassword(password)
                            .setAction(MotoAccount.AccountInfo.Action.CREATE)
                            .build(),

                    false);
        }
    }

    /**
     * @return true if an account already exists and was either finished with or a logout was requested
     */
    private boolean logoutUserOrFinish() {
        boolean handled = false;

        Account origAccount = MotorolaAccountUtility.Utils.getAccount(getAccountManager());
        if (origAccount != null) {
            // True whenever a device account exists, whether this call finishes or requests a
            // logout. The caller then must not start auth itself.
            handled = true;
            String origEmail = MotorolaAccountUtility.Utils.getAccountEmail(getAccountManager(), origAccount);
            if (TextUtils.isEmpty(origEmail) || !origEmail.equalsIgnoreCase(mEmail)) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "request logout user");
                }

                startWaitingForResponse();
                getAccountWSClient().logoutUser();
            } else {
                onSuccess();
            }
        }

        return handled;
    }

    @Override
    protected void onResponseReceive(Intent intent) {
        String action = intent.getAction();

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "got response " + action);
        }

        if ("com.motorola.blur.service.blur.accountsetup.newsession.resp".equals(action)) {
            NewUserSessionWS.Response response = new NewUserSessionWS.Response(intent);
            int statusCode = response.getStatusCode();

            // Status 0 means the session was created and the account is signed in.
            if (statusCode == 0) {
                onSuccess();
            } else if (statusCode == ErrorTranslator.ErrorCodes.InvalidCredsError.toValue()) {
                // invalid credentials: launch auth again
                launchGoogleAuth();
            } else if (statusCode == ErrorTranslator.ErrorCodes.AccountNotFound.toValue()) {
                // The reply's extra supplies the user name used for account creation.
                mName = response.getExtra();
                loginNewUser();
            } else {
                showErrorDialog(statusCode, true);
            }
        } else if ("com.motorola.blur.service.blur.accountsetup.logout.resp".equals(action)) {
            UserLogoutWS.Response response = new UserLogoutWS.Response(intent);
            int statusCode = response.getStatusCode();

            if (statusCode == 0) {
                // logout is done: launch auth workflow
                launchGoogleAuth();
            } else {
                showErrorDialog(statusCode, true);
            }
        }
    }

    @Override
    protected void onResponseTimeout() {
        Log.e(TAG, "service is not available at the moment");
        // Reached when no broadcast reply arrives. The service-unavailable title and text are
        // shown instead of a status-based message.
        showErrorDialog(R.string.service_unavailable_title,
                getString(R.string.service_unavailable_text), true);
    }

    private void onSuccess() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // In suppressed UI mode the back key does nothing, so the user cannot leave part-way
        // through the flow.
        if (!isSuppressedUiMode()) {
            super.onBackPressed();
        }
    }

    /**
     * Used wherever the flow cannot continue: no email, no token, or an unusable generated
     * password.
     */
    private void showTerminalErrorDialog() {
        showErrorDialog(
                R.string.error_title,
                getString(R.string.error_try_again),
                true);
    }
}
