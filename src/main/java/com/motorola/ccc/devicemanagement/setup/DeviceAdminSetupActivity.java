/*
 * Runs the device-admin setup screen. Its status text is built from the current admin, account and
 * permission state. Yes first requests any missing permissions. After that, each doActivation call
 * starts at most one step (admin activation, then account), and the matching result callback calls
 * it again until onComplete runs. onComplete broadcasts ACTION_COMPLETED, then opens the
 * confirmation screen, shows an unverified-account dialog, or just finishes. No or Back removes an
 * active admin.
 */
package com.motorola.ccc.devicemanagement.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.devicemanagement.DeviceAdmin;
import com.motorola.ccc.devicemanagement.R;
import com.motorola.ccc.devicemanagement.locate.Locate;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdminSetupActivity extends Activity implements View.OnClickListener {

  private static final int REQUEST_ADD_ACCOUNT     = 2;
  private static final int REQUEST_ACTIVATE_ADMIN  = 1;
  private static final int REQUEST_PERMISSIONS = 1503;

  private static final String TAG = "3CDM.DevAdminSetup";
  private DeviceAdmin mAdmin;
  /**
   * Cached between calls; getAccount reloads it when it is null or no longer exists.
   */
  private MotoAccount mAccount;
  private DevicePolicyManager mDevicePolicyManager;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d(TAG, "started");

    mAdmin = new DeviceAdmin(this);
    initContentView();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshed on every resume, because admin activation, account creation and permission grants
    // all happen in other screens and change this text.
    updateContentView();
  }

  private void initContentView() {
    setContentView(R.layout.device_admin_setup);

    final Button yesBtn = (Button)findViewById(R.id.yes);
    final Button noBtn  = (Button)findViewById(R.id.no);
    yesBtn.setOnClickListener(this);
    noBtn.setOnClickListener(this);
  }

  private void updateContentView() {
    final boolean adminActivated = mAdmin.isActive();
    final boolean accountAdded   = getAccount() != null;

    Log.d(TAG, "admin: " + adminActivated + ", account: " + accountAdded);

    final String motoCareUrl = DeviceAdminSetup.getMotoCareUrl();
    // Placeholders: {0} is the support URL. {3} holds the permission paragraph only while some
    // permission is still missing. {1} describes what is ready. {2} is filled only when both the
    // admin and the account are ready.
    String text = getString(R.string.device_admin_setup_text).replace("{0}", motoCareUrl);
    if (!getPermissionList().isEmpty()) {
      text = text.replace("{3}", getString(R.string.device_admin_location_permission_text));
    } else {
      text = text.replace("{3}", "");
    }

    if(adminActivated && accountAdded) {
      text = text
        .replace("{1}", getString(R.string.device_admin_setup_all_ready))
        .replace("{2}", getString(R.string.device_admin_setup_yes));
    } else if(accountAdded) {
      text = text.replace("{1}", getString(R.string.device_admin_setup_account_ready));
    } else if(adminActivated) {
      // With only the admin active, the {1} slot is removed together with the blank line before
      // it, so no gap is left.
      text = text.replace("\n\n{1}", "");
    } else {
      text = text.replace("{1}", getString(R.string.device_admin_setup_nothing_ready));
    }

    final SpannableString styledText = new SpannableString(text);
    if(!TextUtils.isEmpty(motoCareUrl)) {
      final int start = text.indexOf(motoCareUrl);
      final int end = start + motoCareUrl.length();
      styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), start, end, 0);
    }
    final TextView textView = (TextView)findViewById(R.id.text);
    textView.setText(styledText);
  }

  @Override
  public void onClick(View view) {
    final int id = view.getId();
    if(id == R.id.yes) {

      // doActivation then runs either right away or from onRequestPermissionsResult.
      checkAndRequestPermissions();

    } else if(id == R.id.no) {

      if(mAdmin.isActive()) {
        mDevicePolicyManager = (DevicePolicyManager)getApplicationContext().getSystemService(DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.removeActiveAdmin(mAdmin.getComponentName());
      }

      // Counts as a declined setup: onComplete(false) still broadcasts ACTION_COMPLETED, but it
      // skips the account checks and just finishes.
      onComplete(false);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "got result=" + resultCode + ", request=" + requestCode);

    switch (requestCode) {

      case REQUEST_ACTIVATE_ADMIN:
        if (resultCode == RESULT_OK) {
          // Called again after the admin is accepted. activateAdmin now returns true, so the flow
          // moves on to the account step. A non-OK result leaves the screen open.
          doActivation();
        }
        break;

      case REQUEST_ADD_ACCOUNT:
        if (resultCode == RESULT_OK) {
          // AccountSetupActivity returns RESULT_OK for both sign-in and opt-out, so onComplete
          // re-reads the account to tell them apart.
          onComplete(true);
        }
        break;

      default:
        finish();
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSIONS: {
        // If request is cancelled, the result arrays are empty.
        doActivation();
        for (int i = 0; i < permissions.length; i++) {
          if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {
              Locate locate = Locate.getInstance();
              if (locate != null) {
                locate.registerPhoneStateListener();
              }
            }
          }
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Unlike No, Back sends no ACTION_COMPLETED, so setup is not marked completed from here.
    if(mAdmin.isActive()) {
      mDevicePolicyManager = (DevicePolicyManager)getApplicationContext().getSystemService(DEVICE_POLICY_SERVICE);
      mDevicePolicyManager.removeActiveAdmin(mAdmin.getComponentName());
    }
    finish();
  }

  private void doActivation() {
    // Short-circuits: while activateAdmin has started the admin request and returned false,
    // addAccount is not called. The next call, after the admin result, reaches the account step.
    if(activateAdmin() && addAccount()) {
      onComplete(true);
    }
  }

  private void onComplete(boolean activated) {
    Log.d(TAG, "done");
    // Sent first on every path, declined setup included. ACTION_COMPLETED is the action the
    // receiver handles by marking setup completed and cancelling the launch notification.
    BSUtils.sendBroadcast(this, new Intent(DeviceAdminSetup.ACTION_COMPLETED));

    final MotoAccount account = getAccount();
    if(activated && account != null) {
      // For an unverified account, the login is recorded as pending, the dialog is shown, and the
      // method returns without finishing; the dialog's dismiss listener opens account settings and
      // finishes instead.
      if(!isVerified(account)) {

        final String login = getLogin(account);
        DeviceAdminSetup.setMotoIDPendingVerification(login);
        showUnverifiedAccountDialog(login);
        return;

      } else {

        DeviceAdminSetup.setMotoIDPendingVerification(null);
        DeviceAdminSetup.sendWelcomeEmail(this);
        startActivity(new Intent(this, DeviceSetupConfirmationActivity.class));
      }
    }
    // Reached after the verified path, after a declined setup, or when no account exists, as after
    // opting out.
    finish();
  }

  private void showUnverifiedAccountDialog(String login) {
    // Not cancelable, so OK is the only way out, and it triggers the dismiss listener set below.
    AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.device_admin_setup_unverified_account_dialog_title)
            .setMessage(Html.fromHtml(getString(R.string.device_admin_setup_unverified_account_dialog_text, login)))
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(false)
            .show();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        final MotoAccountManager am = MotoAccountManager.get(DeviceAdminSetupActivity.this);
        startActivity(am.newAccountSettingsIntent());
        finish();
      }
    });
  }

  /**
   * Returns true only when the admin is already active. Otherwise it starts the system add-admin
   * screen and returns false, so the caller waits for that result.
   */
  private boolean activateAdmin() {
    boolean activated = true;
    if(!mAdmin.isActive()) {
      Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
      intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdmin.getComponentName());
      startActivityForResult(intent, REQUEST_ACTIVATE_ADMIN);
      activated = false;
    }
    return activated;
  }

  /**
   * Same contract as activateAdmin: returns true when an account exists; otherwise it starts
   * AccountSetupActivity and returns false.
   */
  private boolean addAccount() {
    boolean added = true;
    if(getAccount() == null) {
      Intent intent = new Intent(this, AccountSetupActivity.class);
      startActivityForResult(intent, REQUEST_ADD_ACCOUNT);
      added = false;
    }
    return added;
  }

  private MotoAccount getAccount() {
    if(mAccount == null || !mAccount.exists()) {
      mAccount = MotoAccountManager.get(this).getAccount();
    }
    return mAccount;
  }

  /**
   * Like isVerified below, swallows AccountNotFoundException, so a missing account or that
   * exception gives null here and false there.
   */
  private static String getLogin(MotoAccount account) {
    String login = null;
    try {
      if(account != null) {
        login = account.getLogin();
      }
    } catch(AccountNotFoundException ignored) {
    }
    return login;
  }

  private static boolean isVerified(MotoAccount account) {
    boolean verified = false;
    try {
      if(account != null) {
        verified = account.isVerified();
      }
    } catch(AccountNotFoundException ignored) {
    }
    return verified;
  }


  /**
   * Lists the missing permissions in a fixed order: fine location, coarse location, call phone.
   * For example, with only CALL_PHONE granted it returns the two location permissions. An empty
   * list means all three are held.
   */
  private List<String> getPermissionList () {
    int fineLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    int coarseLocation = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    int callPhone = checkSelfPermission(Manifest.permission.CALL_PHONE);

    List<String> listPermissionsNeeded = new ArrayList<>();
    if (fineLocation != PackageManager.PERMISSION_GRANTED) {
      listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
      listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    if (callPhone != PackageManager.PERMISSION_GRANTED) {
      listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
    }
    return listPermissionsNeeded;
  }

  private void checkAndRequestPermissions () {
    List<String> listPermissionsNeeded = getPermissionList();
    if (!listPermissionsNeeded.isEmpty()) {
      String[] listPermissionArrays = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
      requestPermissions(listPermissionArrays, REQUEST_PERMISSIONS);
    } else {
      doActivation();
    }
  }
}
