/*
 * Static helpers shared by the setup screens and DeviceAdminSetupReceiver: setup flags persisted
 * through DeviceAdminConfigUtils, broadcasts that drive the receiver, and the notifications that
 * lead the user into setup. enableIfNeeded turns the receiver on and sends ACTION_ENABLED. The
 * receiver later shows the launch notification; tapping it opens ACTION_LAUNCH, and dismissing it
 * broadcasts ACTION_COMPLETED. The resume, activate-admin and add-account notifications each open
 * a screen directly, and all posting and cancelling goes through the two private helpers at the
 * end.
 */
package com.motorola.ccc.devicemanagement.setup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.devicemanagement.Configuration;
import com.motorola.ccc.devicemanagement.DeviceAdminConfigUtils;
import com.motorola.ccc.devicemanagement.NotificationConstants;
import com.motorola.ccc.devicemanagement.R;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

public class DeviceAdminSetup {

  // application specific intent actions and extras.
  // they are intended to be static and statically accessed by other components
  protected static final String ACTION_LAUNCH =
    "com.motorola.ccc.devicemanagement.setup.action.LAUNCH";
  protected static final String ACTION_COMPLETED =
    "com.motorola.ccc.devicemanagement.setup.action.COMPLETED";
  protected static final String ACTION_ENABLED =
    "com.motorola.ccc.devicemanagement.setup.action.ENABLED";
  protected static final String ACTION_SEND_WELCOME_EMAIL =
            "com.motorola.ccc.devicemanagement.setup.action.SEND_WELCOME_EMAIL";
  /**
   * Boolean extra on ACTION_ENABLED. When true, the receiver clears the postponed flag and shows
   * the launch notification at once instead of waiting another hour.
   */
  protected static final String EXTRA_ACTIVATE_IMMEDIATELY = "activateImmediately";

  /**
   * Keys into the configuration store. Each flag below is read with its own default when the key
   * has never been written.
   */
  private static final String SETUP_COMPLETED = "com.motorola.ccc.devicemanagement.setup.completed";
  private static final String SETUP_POSTPONED = "com.motorola.ccc.devicemanagement.setup.postponed";
  private static final String MOTOID_PENDING_VERIFICATION =
          "com.motorola.ccc.devicemanagement.setup.MotoIDPendingVerification";

  /**
   * Does nothing once setup is completed. The receiver is enabled before the broadcast goes out,
   * because a disabled component would not receive ACTION_ENABLED.
   */
  public static void enableIfNeeded(Context context) {
    if(!DeviceAdminSetup.isCompleted()) {
      DeviceAdminSetupReceiver.setEnabled(context, true);
      BSUtils.sendBroadcast(context, new Intent(ACTION_ENABLED));
    }
  }

  public static void sendLaunch(Context context) {
    final Intent intent = new Intent(context, DeviceAdminSetupActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Defaults to false, so a fresh install counts as not completed.
   */
  public static boolean isCompleted() {
    return DeviceAdminConfigUtils.getBoolConfigValue(SETUP_COMPLETED, false);
  }

  public static void setCompleted(boolean completed) {
    DeviceAdminConfigUtils.setBoolConfigValue(SETUP_COMPLETED, completed);
  }

  /**
   * Defaults to true, so the first ACTION_ENABLED without EXTRA_ACTIVATE_IMMEDIATELY postpones the
   * notification. Only setPostponed(false) ends that.
   */
  public static boolean isPostponed() {
    return DeviceAdminConfigUtils.getBoolConfigValue(SETUP_POSTPONED, true);
  }

  public static void setPostponed(boolean postponed) {
    DeviceAdminConfigUtils.setBoolConfigValue(SETUP_POSTPONED, postponed);
  }

  /**
   * A missing stored login and an empty one both count as no pending verification.
   */
  public static boolean hasMotoIDPendingVerification() {
    return !TextUtils.isEmpty(getMotoIDPendingVerification());
  }

  public static String getMotoIDPendingVerification() {
    return DeviceAdminConfigUtils.getConfigValue(MOTOID_PENDING_VERIFICATION);
  }

  /**
   * DeviceAdminSetupActivity stores the login here for an unverified account, and passes null once
   * the account is verified.
   */
  public static void setMotoIDPendingVerification(String login) {
    DeviceAdminConfigUtils.setConfigValue(MOTOID_PENDING_VERIFICATION, login);
  }

  /**
   * Follows the same order as enableIfNeeded: the requester receiver is enabled first so the
   * SEND_WELCOME_EMAIL broadcast can reach it.
   */
  public static void sendWelcomeEmail(Context context) {
    WelcomeEmailRequesterReceiver.setEnabled(context, true);
    BSUtils.sendBroadcast(context, new Intent(ACTION_SEND_WELCOME_EMAIL));
  }

  /**
   * Falls back to the configuration default when the stored value is null or empty. Screens that
   * put the URL into text therefore get the default instead of an empty stored value.
   */
  public static String getMotoCareUrl() {
    String url = DeviceAdminConfigUtils.getConfigValue(Configuration.DEVICE_ADMIN_MOTOCARE_URL.dbName());
    if(TextUtils.isEmpty(url)) {
      url =Configuration.DEVICE_ADMIN_MOTOCARE_URL.defaultValue();
    }
    return url;
  }

  public static void showLaunchSetupNotification(Context context) {
    // Opened by action rather than by class, so whichever activity answers ACTION_LAUNCH handles
    // the tap.
    final Intent contentIntent = new Intent(ACTION_LAUNCH);
    contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // Dismissing the notification broadcasts ACTION_COMPLETED, which the receiver treats as the
    // end of setup. Because auto-cancel is off, a tap leaves the notification in place.
    final Intent deleteIntent = new Intent(ACTION_COMPLETED);

    final Notification notification = new Notification.Builder(context)
      .setTicker(         context.getString(R.string.device_admin_setup_notification_title))
      .setContentTitle(   context.getString(R.string.device_admin_setup_notification_title))
      .setContentText(    context.getString(R.string.device_admin_setup_notification_text))
      .setContentIntent(  PendingIntent.getActivity(context, 0, contentIntent, 0))
      .setDeleteIntent(   PendingIntent.getBroadcast(context, 0, deleteIntent, 0))
      .setSmallIcon(      R.drawable.stat_notify_logo)
      .setColor(          context.getResources().getColor(R.color.notif_accent))
      .setOngoing(        false)
      .setAutoCancel(     false)
      .build();

    showNotification(context, notification, NotificationConstants.SETUP_NOTIFICATION_ID);
  }

  public static void cancelLaunchSetupNotification(Context context) {
    cancelNotification(context, NotificationConstants.SETUP_NOTIFICATION_ID);
  }

  public static void showResumeSetupNotification(Context context) {
    final Intent contentIntent = new Intent(context, DeviceSetupConfirmationActivity.class);
    contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    final Notification notification = new Notification.Builder(context)
            .setTicker(         context.getString(R.string.device_admin_setup_notification_title))
            .setContentTitle(   context.getString(R.string.device_admin_resume_setup_notification_title))
            .setContentText(    context.getString(R.string.device_admin_resume_setup_notification_text))
            .setContentIntent(  PendingIntent.getActivity(context, 0, contentIntent, 0))
            .setSmallIcon(      R.drawable.stat_notify_logo)
            .setColor(          context.getResources().getColor(R.color.notif_accent))
            .setOngoing(        false)
            .setAutoCancel(     true)
            .build();

    // Uses the same id as the launch notification, so posting this one replaces it.
    // cancelLaunchSetupNotification and cancelResumeSetupNotification each remove whichever of the
    // two is showing.
    showNotification(context, notification, NotificationConstants.SETUP_NOTIFICATION_ID);
  }

  public static void cancelResumeSetupNotification(Context context) {
    cancelNotification(context, NotificationConstants.SETUP_NOTIFICATION_ID);
  }

  public static void showActivateAdminNotification(Context context) {
    final Intent contentIntent = new Intent(context, DeviceAdminAddActivity.class);
    contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    final Notification notification = new Notification.Builder(context)
      .setContentTitle(   context.getString(R.string.device_admin_deactivated_notification_title))
      .setContentText(    context.getString(R.string.device_admin_deactivated_notification_text))
      .setContentIntent(  PendingIntent.getActivity(context, 0, contentIntent, 0))
      .setSmallIcon(      R.drawable.stat_notify_logo)
      .setColor(          context.getResources().getColor(R.color.notif_accent))
      .setAutoCancel(     true)
      .build();

    showNotification(context, notification, NotificationConstants.ADD_ADMIN_NOTIFICATION_ID);
  }

  public static void cancelActivateAdminNotification(Context context) {
    cancelNotification(context, NotificationConstants.ADD_ADMIN_NOTIFICATION_ID);
  }

  public static void showAddAccountNotification(Context context) {
    final Intent contentIntent = MotoAccountManager.get(context).newCreateAccountIntent(null, null, false);
    // CLEAR_TOP closes any activities above an existing instance of the target activity in its
    // task, so the tap lands on that instance.
    contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    final Notification notification = new Notification.Builder(context)
      .setContentTitle(   context.getString(R.string.device_admin_no_account_notification_title))
      .setContentText(    context.getString(R.string.device_admin_no_account_notification_text))
      .setContentIntent(  PendingIntent.getActivity(context, 0, contentIntent, 0))
      .setSmallIcon(      R.drawable.stat_notify_logo)
      .setColor(          context.getResources().getColor(R.color.notif_accent))
      .setAutoCancel(     true)
      .build();

    showNotification(context, notification, NotificationConstants.ADD_ACCOUNT_NOTIFICATION_ID);
  }

  public static void cancelAddAccountNotification(Context context) {
    cancelNotification(context, NotificationConstants.ADD_ACCOUNT_NOTIFICATION_ID);
  }

  /**
   * Notifications posted under the same id replace each other, so each id shows at most one
   * notification at a time.
   */
  private static void showNotification(Context context, Notification notification, int id) {
    final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(id, notification);
  }

  private static void cancelNotification(Context context, int id) {
    final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(id);
  }
}
