/*
 * Shows the signed-in account's email and lets the user remove the account by sending a logout
 * request. onCreate registers for the logout response broadcast and draws the layout. onResume
 * finishes when the account is gone or redraws when the email changed, and a configuration change
 * redraws while keeping focus. Removal runs from the overflow menu through a confirmation dialog,
 * a progress dialog and a wait started before logoutUser. onResponseReceive or onResponseTimeout
 * then ends that wait by finishing or by showing an error dialog.
 */
package com.motorola.ccc.sso.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.ccc.cce.R;

public class AccountDetailsActivity extends MotorolaAccountActivity implements View.OnClickListener {
    
    private static final String TAG = "MotAcct.AccountDetails";
    @Override
    protected String logTag() {
        return TAG;
    }

    private static final int MENU_REMOVE_ACCOUNT_ID = Menu.FIRST;
    
    private String mEmail = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "started");
        }
        // The filter must hold the logout response action, because that is the only action
        // onResponseReceive acts on.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.logout.resp");
        enableResponseReceiver(intentFilter);
        initContentView(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!accountExists()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "account doesn't exist, finishing");
            }
            finish();
        } else {
            if (pullAccountData()) {
                // update content view if some account data was changed
                initContentView(null);
            }
        }
    }
    
    /**
     * Returns true only when the freshly read email differs from mEmail, with TextUtils.equals
     * treating two nulls as equal. That way onResume redraws just when the shown email changed.
     */
    private boolean pullAccountData() {
        String email = MotorolaAccountUtility.Utils.getAccountEmail(this);
        boolean changed = !TextUtils.equals(mEmail, email);
        if (changed) {
            mEmail = email;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "email: " + MotorolaAccountUtility.Utils.obfuscate(mEmail));
            }
        }
        return changed;
    }
    
    private String getEmail() {
        // Turns a null mEmail into "" so the replace and indexOf below never receive null.
        return !TextUtils.isEmpty(mEmail) ? mEmail : "";
    }
    
    private void initContentView(Bundle savedState) {
        setContentView(R.layout.account_details);
        
        String email = getEmail();
        String text = getString(R.string.account_details_text).replace("{0}", email);
        // Bolds the first occurrence of the email in the substituted text. For an empty email,
        // start and end are both 0 and the span covers nothing.
        int start = text.indexOf(email);
        int end = start + email.length();
        SpannableString formattedText = new SpannableString(text);
        formattedText.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
        
        TextView textView = (TextView) findViewById(R.id.account_details_text);
        textView.setText(formattedText);
        
        Button viewButton = (Button) findViewById(R.id.google_account_picker);
        viewButton.setText(email);
        
        restoreContentViewState(savedState);
    }
    
    private Bundle saveContentViewState() {
        return saveContentViewFocus();
    }
    
    private void restoreContentViewState(Bundle savedState) {
        if (savedState != null) {
            restoreContentViewFocus(savedState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The focus bundle is taken from the old hierarchy before initContentView replaces the
        // layout, then reapplied to the new views.
        initContentView(saveContentViewState());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.google_account_picker) {
            Intent intent = new Intent(this, SelectAccountActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_NEVER keeps the remove entry in the overflow menu rather than on the
        // action bar.
        menu.add(Menu.NONE, MENU_REMOVE_ACCOUNT_ID, Menu.NONE, getString(R.string.remove_account))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        // The remove item is consumed here; any other item goes to the superclass.
        case MENU_REMOVE_ACCOUNT_ID:
            removeAccount();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    private void removeAccount() {
        // Nothing is sent unless the user confirms. The negative button has no listener and just
        // closes the dialog.
        showCustomDialog(new AlertDialog.Builder(this)
                .setTitle(getString(R.string.remove_account_title))
                .setMessage(getString(R.string.remove_account_text))
                .setPositiveButton(R.string.remove_account, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showProgressDialog();
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "request remove account");
                        }
                        // The wait starts before logoutUser is called, so the request is never
                        // outstanding without a pending wait.
                        startWaitingForResponse();
                        getAccountWSClient().logoutUser();
                    }
                })
                .setNegativeButton(R.string.cancel, null));
    }
    
    @Override
    protected void onResponseReceive(Intent intent) {
        String action = intent.getAction();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "got response " + action);
        }
        // The progress dialog is dismissed for every delivered action. A logout status code of 0
        // means success and the screen closes; any other code goes to showErrorDialog.
        dismissProgressDialog();
        if ("com.motorola.blur.service.blur.accountsetup.logout.resp".equals(action)) {
            UserLogoutWS.Response resp = new UserLogoutWS.Response(intent);
            int responseCode = resp.getStatusCode();
            if (responseCode == 0) {
                finish();
            } else {
                showErrorDialog(responseCode);
            }
        }
    }
    
    @Override
    protected void onResponseTimeout() {
        Log.e(TAG, "service is not available at the moment");
        // Called when the wait ends without a logout response, so the user sees a
        // service-unavailable dialog instead of a status code.
        showErrorDialog(R.string.service_unavailable_title,
                getString(R.string.service_unavailable_text), false);
    }
}
