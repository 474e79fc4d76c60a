package com.motorola.ccc.sso.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Changes the account from the settings: the Google account picker, then the old account is
 * signed out and the chosen one signed in (SelectAccountActivity without a preselected account).
 */
public class ChangeAccountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SelectAccountActivity.class));
        finish();
    }
}
