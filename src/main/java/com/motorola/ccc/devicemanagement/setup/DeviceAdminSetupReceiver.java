/*
 * Receives setup broadcasts and decides when to show the launch notification. ACTION_ENABLED and
 * the post-setup-wizard action either defer it by an hour with an alarm or show it.
 * ACTION_COMPLETED, or any broadcast once setup is completed, marks setup done, cancels the
 * notification and disables this receiver.
 */
package com.motorola.ccc.devicemanagement.setup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.motorola.blur.service.blur.Log;
import com.motorola.ccc.util.PackageUtils;

public class DeviceAdminSetupReceiver extends BroadcastReceiver {

  private static final String TAG = "3CDM.DevAdminSetupRcvr";

  private static final String ACTION_POST_SETUP_WIZARD =
    "com.motorola.blur.setupprovider.action.POST_SETUP";

  private Context mContext;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Kept so that onSetupCompleted can use the context of the current broadcast.
    mContext = context;
    final String action = intent.getAction();
    Log.d(TAG, "received " + action);

    if(DeviceAdminSetup.isCompleted()) {
      onSetupCompleted();
    } else if(DeviceAdminSetup.ACTION_ENABLED.equals(action) || ACTION_POST_SETUP_WIZARD.equals(action)) {
      // The post-setup-wizard action always proceeds. ACTION_ENABLED proceeds when
      // isDeviceSetupCompleted returns true, which it always does.
      if(ACTION_POST_SETUP_WIZARD.equals(action) || isDeviceSetupCompleted()) {
        // Clearing postponed is persisted, so once the alarm has fired, later broadcasts show the
        // notification at once.
        if(intent.getBooleanExtra(DeviceAdminSetup.EXTRA_ACTIVATE_IMMEDIATELY, false)) {
          DeviceAdminSetup.setPostponed(false);
        }
        if(DeviceAdminSetup.isPostponed()) {
          Log.d(TAG, "postpone notification for 1 hour");

          final Intent launch = new Intent(DeviceAdminSetup.ACTION_ENABLED);
          launch.putExtra(DeviceAdminSetup.EXTRA_ACTIVATE_IMMEDIATELY, true);

          // FLAG_CANCEL_CURRENT cancels any earlier matching pending intent, so only the newest
          // postponement's alarm fires.
          final PendingIntent launchIntent =
            PendingIntent.getBroadcast(
              context,
              0,
              launch,
              PendingIntent.FLAG_CANCEL_CURRENT
            );

          final AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

          // ELAPSED_REALTIME does not wake the device. For example, an alarm set at elapsed time
          // 50,000 ms fires at 3,650,000 ms, or at the next wake after that.
          alarmManager.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + DateUtils.HOUR_IN_MILLIS,
            launchIntent
          );

        } else {
          Log.d(TAG, "time to show notification");
          DeviceAdminSetup.showLaunchSetupNotification(mContext);
        }
      }
    } else if(DeviceAdminSetup.ACTION_COMPLETED.equals(action)) {
      onSetupCompleted();
    }
  }

  private void onSetupCompleted() {
    DeviceAdminSetup.setCompleted(true);
    DeviceAdminSetup.cancelLaunchSetupNotification(mContext);
    setEnabled(mContext, false);
  }

  private boolean isDeviceSetupCompleted() {
    return true;
  }

  /**
   * Ignored for a null context.
   */
  protected static void setEnabled(Context context, boolean enabled) {
    if(context != null) {
      PackageUtils.setComponentEnabled(
              context, new ComponentName(context, DeviceAdminSetupReceiver.class), enabled);
    }
  }
}
