package com.motorola.ccc.devicemanagement.setup;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.motorola.ccc.devicemanagement.DeviceAdmin;
import com.motorola.ccc.devicemanagement.R;

/**
 * Opened from the "device protection is off" notification. When activation is pre-checked it goes
 * straight to the system's add-device-admin screen; otherwise it opens the consent screen. Enabling
 * the admin makes AdminReceiver resume setup and cancel the notification.
 */
public class DeviceAdminAddActivity extends Activity {

  private static final String TAG = "3CDM.DevAdminAdd";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "started");

    if(getResources().getBoolean(R.bool.device_admin_activate_prechecked)) {
      final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
      intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new DeviceAdmin(this).getComponentName());
      intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description));
      startActivity(intent);
    } else {
      DeviceAdminSetup.sendLaunch(this);
    }
    finish();
  }
}
