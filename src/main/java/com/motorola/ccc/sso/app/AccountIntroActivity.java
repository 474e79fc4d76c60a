/*
 * Intro screen for adding an account. It draws a fixed intro text and sends the sign-in button to
 * SelectAccountActivity for a result, closing with RESULT_OK once that screen reports success.
 * Each resume cancels the screen when an account already exists, and a configuration change
 * redraws the layout while keeping focus.
 */
package com.motorola.ccc.sso.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.ccc.cce.R;

public class AccountIntroActivity extends MotorolaAccountActivity implements View.OnClickListener {

    private static final String TAG = "MotAcct.AccountIntro";

    @Override
    protected String logTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "started");
        }
        initContentView(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation, so returning here after an account was
        // added elsewhere also leaves the screen.
        if (MotorolaAccountUtility.Utils.accountExists(getAccountManager())) {
            // cancel if account exists
            onCancel();
        }
    }

    private void initContentView(Bundle savedState) {
        setContentView(R.layout.account_intro);
        TextView textView = (TextView) findViewById(R.id.account_intro_text);
        textView.setText(getString(R.string.account_intro_text));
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
        // Focus is saved from the old views before initContentView replaces the layout.
        initContentView(saveContentViewState());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.signin_google) {
            Intent intent = new Intent(this, SelectAccountActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "got result=" + resultCode + ", request=" + requestCode);
        }
        switch (requestCode) {
        case 0:
            // Only RESULT_OK for request 0 closes the intro and passes success back. A cancelled
            // or failed pick leaves the intro open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            break;
        }
    }
}
