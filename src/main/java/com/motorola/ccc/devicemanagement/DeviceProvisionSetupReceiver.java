/*
 * Decides on each broadcast whether this device should be provisioned and, when every condition
 * holds, sends the CCE_PROVISION_DEVICE action. The checks run in this order: a usable intent, the
 * background service, recording TOS acceptance, admin user, no existing device ID, an active
 * connection, accepted terms, and finally the provisioning flags, which are read on a worker
 * thread. Once a device ID exists, the receiver disables itself so later broadcasts stop reaching
 * it. A failed check returns and waits for the next broadcast.
 */
package com.motorola.ccc.devicemanagement;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.motorola.android.provider.MotorolaSettings;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.StartupReceiver;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;

public class DeviceProvisionSetupReceiver extends BroadcastReceiver {
  private static final String TAG = "DeviceProvSetupRec";
  private static final String ACTION_SETUP_TOS_ACCEPTED = "com.motorola.ccc.cce.SETUP_TOS_ACCEPTED";
  private static final String LENOVO_SETUP_APP_PKG_NAME = "com.lenovo.setupwizard";

  @Override
  public void onReceive(final Context context, final Intent intent) {
    if(intent == null || intent.getAction() == null) {
      Log.i(TAG,"Null Intent or Action");
      return;
    }
    // Only asks for the service to start and then goes on with the checks without waiting for it.
    if (!StartupReceiver.isServiceRunning(context)) {
      Log.i(TAG, "Blur Service is not up yet, starting it");
      startProxyMother(context);
    }
    // Record TOS acceptance reported by the setup wizard
    if (ACTION_SETUP_TOS_ACCEPTED.equals(intent.getAction()))
      CCESettings.insertValue(context, Configuration.TOS_ACCEPTED.dbName(), "1");

    // Comes after the TOS value is stored, so acceptance is still recorded even when the user is
    // not an admin and provisioning stops here.
    if (!CCEUtils.isAdminUser(context)){
        Log.i(TAG,"Not a primary user, So aborting Device Provisioning");
        return;
    }

    // A null or empty device ID counts as not created.
    boolean deviceIDCreated = !TextUtils.isEmpty(CCESettings.getDeviceID(context));

    // check if deviceID already exists
    if (deviceIDCreated) {
      Log.d(TAG, "Device ID was already created." +
                 "  No need to recreate it again.");
      Log.i(TAG, "Disabling DeviceProvisionSetupReceiver components.");
      // DONT_KILL_APP keeps the running process alive while the component state changes; a failure
      // is only logged, and the return below happens either way.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            ComponentName component = new ComponentName(context,
                                           DeviceProvisionSetupReceiver.class);
            context.getPackageManager()
                    .setComponentEnabledSetting(component,
                                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                PackageManager.DONT_KILL_APP);
          } catch (Exception e) {
            Log.e(TAG, " Error while disabling the Component ");
          }
        }
      }).start();
      return;
      }
      // check if there is a network connection
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                                                     Context.CONNECTIVITY_SERVICE);
      // A missing ConnectivityManager and no active network both count as disconnected; a network
      // that is still connecting fails the check too.
      NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
      boolean connected = ni != null &&
                          ni.getState() == NetworkInfo.State.CONNECTED;
      if (!connected) {
        Log.i(TAG, "No network connection.  Wait for next trigger.");
        return;
      }

      // check if terms of service is accepted
      if (!isTOSAccepted(context)) {
        Log.i(TAG, "TOS not accepted yet.  Wait for next trigger.");
        return;
      }

     // if all conditions are met, then provision the device
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Both flags are read here on the worker thread, and each is true only when its stored
          // text parses to 1.
          if (isGlobalDeviceProvisioningEnabled(context) && !isSingleParentMode(context)) {
            // Non-Moto devices get an in-process local broadcast, and all others get a regular
            // broadcast, both through BSUtils.
            if (CCEUtils.isNonMotoDevice(context)) {
              BSUtils.sendLocalBroadcast(context, new Intent(
                                        "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE"));
            } else {
              BSUtils.sendBroadcast(context, new Intent(
                      "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE"));
            }
          }
        }
      }).start();
  }



  /**
   * A null value means the setting is unset and gives false. Otherwise the text must be numeric,
   * because Integer.parseInt throws NumberFormatException for anything else; "1" gives true, while
   * "0" or "2" give false.
   */
  public static boolean isSingleParentMode(final Context context) {
      String propertyValue = CCESettings.getValue(context,Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(),null);
      return propertyValue != null && Integer.parseInt(propertyValue) == 1;
  }

  public static boolean isGlobalDeviceProvisioningEnabled (final Context context) {
      String propertyValue = CCESettings.getValue(context,Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(),
              null);
      return propertyValue != null && Integer.parseInt(propertyValue) == 1;
  }

  /**
   * Checked in the order watch, Moto, non-Moto, and a device matching none of them stays false. On
   * a Moto device an absent secure setting reads as -1, so only an explicit 1 passes.
   */
  public static boolean isTOSAccepted(Context context) {
      boolean tosAccepted = false;
      if (CCEUtils.isDeviceTypeWatch(context)) {
          tosAccepted = true;
      } else if (CCEUtils.isMotoDevice(context)) {
          int value = MotorolaSettings.Secure.getInt(context.getContentResolver(),
                       "privacy_motorola_terms_of_service", -1);
          tosAccepted = value == 1;
      } else if (CCEUtils.isNonMotoDevice(context)) {
          // Reads the same TOS_ACCEPTED key that onReceive sets to "1" on the SETUP_TOS_ACCEPTED
          // action; an unset key defaults to "0" and fails.
          String tos = CCESettings.getValue(context, Configuration.TOS_ACCEPTED.dbName(), "0");
          tosAccepted = "1".equals(tos);
      }
      return tosAccepted;
  }

  /**
   * Starts BlurServiceMother through an explicit package and class name; onReceive calls this only
   * when StartupReceiver reports the service is not running.
   */
  public static void startProxyMother(final Context context) {
    Intent intent = new Intent();
    intent.setClassName("com.motorola.ccc.devicemanagement",
                        BlurServiceMother.class.getName());
    context.startService(intent);
  }
}
