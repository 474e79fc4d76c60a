/*
 * Shows the Moto ID settings and drives sign-up, resending the verification e-mail and sign-out
 * through the shared account activity base. onResume and every logout response call updateViews,
 * which picks the panel from the current account and rebuilds the options menu. Button clicks and
 * menu items both end in starting a screen or sending a UserAuthClient request. The answers come
 * back as broadcasts to onResponseReceived, which turns them into dialogs.
 */
package com.motorola.ccc.sso.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.app.ChangeAccountActivity;
import com.motorola.ccc.sso.client.LogoutUser;
import com.motorola.ccc.sso.client.VerifyUser;
import com.motorola.ccc.sso.ui.motorola.ChangePasswordActivity;

/**
 * The Moto ID settings: without an account, the way to sign in or create one; with an account, its
 * name and provider, the verification mail for an unverified one, sign out, and the menu to change
 * the password (Motorola provider) or the account.
 */
public class MainSettingsActivity extends MotoAccountActivity implements View.OnClickListener {

  private static final String TAG = "MotAcct.MainSettings";

  /**
   * Menu ids start at Menu.FIRST and are matched in onCustomOptionsItemSelected.
   */
  private static final int MENU_CHANGE_PASSWORD = Menu.FIRST;
  private static final int MENU_CHANGE_ACCOUNT = Menu.FIRST + 1;
  private static final int MENU_SIGN_OUT = Menu.FIRST + 2;

  @Override
  protected String logTag() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.motoid_main_settings);
    // All three buttons share this activity as listener, and onClick tells them apart by view id.
    for (int id : new int[] { R.id.create_account_button, R.id.resend_email_button,
        R.id.sign_out_button }) {
      findViewById(id).setOnClickListener(this);
    }
    // Only verify and logout responses are received, which lets onResponseReceived treat any
    // action other than verify as logout.
    IntentFilter filter = new IntentFilter(VerifyUser.Response.ACTION);
    filter.addAction(LogoutUser.Response.ACTION);
    enableResponseReceiver(filter);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The panels are rebuilt on every resume, so an account added, changed or removed in another
    // screen shows up here.
    updateViews();
  }

  private void updateViews() {
    MotoAccount account = getAccount();
    // Exactly one of the setup and account panels is visible, chosen by whether an account exists.
    findViewById(R.id.setup_panel).setVisibility(account == null ? View.VISIBLE : View.GONE);
    findViewById(R.id.account_panel).setVisibility(account == null ? View.GONE : View.VISIBLE);
    if (account != null) {
      ((TextView) findViewById(R.id.login)).setText(getLogin(account));
      ((ImageView) findViewById(R.id.provider_logo)).setImageResource(
          getProvider(account) == Provider.Google ? R.drawable.motoid_ic_google : R.drawable.motoid_ic_small);
      findViewById(R.id.verification_panel).setVisibility(
          isVerified(account) ? View.GONE : View.VISIBLE);
    }
    // The menu depends on the account and its provider, so it is rebuilt whenever the views are.
    invalidateCustomOptionsMenu();
  }

  @Override
  protected void onCreateCustomOptionsMenu(Menu menu) {
    MotoAccount account = getAccount();
    if (account != null) {
      // Only accounts with the Motorola provider get the change-password entry; without an account
      // the menu stays empty.
      if (getProvider(account) == Provider.Motorola) {
        menu.add(0, MENU_CHANGE_PASSWORD, 0, R.string.motoid_change_password_menu);
      }
      menu.add(0, MENU_CHANGE_ACCOUNT, 0, R.string.motoid_change_account);
      menu.add(0, MENU_SIGN_OUT, 0, R.string.motoid_sign_out_menu);
    }
  }

  @Override
  protected boolean onCustomOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_CHANGE_PASSWORD:
        startActivity(new Intent(this, ChangePasswordActivity.class));
        return true;
      case MENU_CHANGE_ACCOUNT:
        startActivity(new Intent(this, ChangeAccountActivity.class));
        return true;
      case MENU_SIGN_OUT:
        confirmSignOut();
        return true;
      default:
        return false;
    }
  }

  @Override
  public void onClick(View v) {
    final int id = v.getId();
    if (id == R.id.create_account_button) {
      startActivity(getMotoAccountManager().newCreateAccountIntent(null, null, false));
    } else if (id == R.id.resend_email_button) {
      sendRequest(getUserAuthClient().verifyUser());
    } else if (id == R.id.sign_out_button) {
      confirmSignOut();
    }
  }

  private void confirmSignOut() {
    // Sign-out from the button or from the menu goes through this dialog; the logout request is
    // sent only from the positive button.
    showCustomDialog(new AlertDialog.Builder(this)
        .setTitle(R.string.motoid_sign_out_dialog_title)
        .setMessage(R.string.motoid_sign_out_dialog_text)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.motoid_sign_out, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            sendRequest(getUserAuthClient().logoutUser());
          }
        }));
  }

  @Override
  protected void onResponseReceived(Intent intent) {
    // Both kinds of response dismiss the progress dialog before anything else is shown.
    dismissProgressDialog();
    if (VerifyUser.Response.ACTION.equals(intent.getAction())) {
      ErrorCodes error = getResponseError(VerifyUser.Response.fromIntent(intent));
      if (error == ErrorCodes.None) {
        showCustomDialog(new AlertDialog.Builder(this)
            .setMessage(R.string.motoid_verification_email_sent_dialog_text)
            .setPositiveButton(R.string.ok, null));
      } else {
        showErrorDialog(error);
      }
    } else {
      // A logout error is shown in a dialog, and the views are refreshed either way, since the
      // account may or may not still exist.
      ErrorCodes error = getResponseError(LogoutUser.Response.fromIntent(intent));
      if (error != ErrorCodes.None) {
        showErrorDialog(error);
      }
      updateViews();
    }
  }
}
