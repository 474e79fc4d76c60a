/*
 * Asks the user to sign in to an account or opt out, and returns RESULT_OK to its caller when
 * either path succeeds or an account already exists. The buttons start the MotoAccountManager
 * create-account intent or AccountSetupOptOutActivity for a result, and onActivityResult finishes
 * on an OK result from either one.
 */
package com.motorola.ccc.devicemanagement.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.motorola.ccc.devicemanagement.R;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

public class AccountSetupActivity extends Activity implements View.OnClickListener {

  private static final String TAG = "3CDM.AcctSetup";

  private static final int REQUEST_ADD_ACCOUNT = 1;
  private static final int REQUEST_ACCOUNT_OPTOUT = 2;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "started");
    initContentView();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Checked on every resume, so returning here after an account was added elsewhere finishes
    // with RESULT_OK without a click.
    if(accountExists()) {
      setResult(RESULT_OK);
      finish();
    }
  }

  private void initContentView() {
    setContentView(R.layout.account_setup);

    final Button signinButton = (Button)findViewById(R.id.signin);
    final Button optoutButton = (Button)findViewById(R.id.optout);
    signinButton.setOnClickListener(this);
    optoutButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    final int id = view.getId();

    if(id == R.id.signin) {
      Intent intent = MotoAccountManager.get(this).newCreateAccountIntent(null, null, false);
      startActivityForResult(intent, REQUEST_ADD_ACCOUNT);
    }

    else if(id == R.id.optout) {
      Intent intent = new Intent(this, AccountSetupOptOutActivity.class);
      startActivityForResult(intent, REQUEST_ACCOUNT_OPTOUT);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "got result=" + resultCode + ", request=" + requestCode);

    switch (requestCode) {

      // Both requests end the same way, so the caller gets RESULT_OK whether the user signed in or
      // opted out. Any other result code leaves this screen open for another try.
      case REQUEST_ADD_ACCOUNT:
        if (resultCode == RESULT_OK) {
          setResult(RESULT_OK);
          finish();
        }
        break;

      case REQUEST_ACCOUNT_OPTOUT:
        if (resultCode == RESULT_OK) {
          setResult(RESULT_OK);
          finish();
        }
        break;
    }
  }

  private boolean accountExists() {
    return MotoAccountManager.get(this).getAccount() != null;
  }
}
