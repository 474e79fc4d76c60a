/*
 * Each push becomes one onHandleIntent call. Red-button pushes are forwarded to
 * NotificationActivity, while for a message each set type bit is acted on in a fixed order, so one
 * message can trigger several commands. The helpers call DeviceAdmin, store values through
 * DeviceAdminConfigUtils, start an activity, or post a notification whose id and request code are
 * the message type. Ringing hands off to the main thread and keeps a static receiver there until
 * the user unlocks. The static logEvent helpers publish check-in events; here they report
 * malformed settings commands.
 */
package com.motorola.ccc.devicemanagement;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.JsonReader;

import com.motorola.blur.checkinutil.CheckinEventWrapper;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.Log;
import com.motorola.ccc.devicemanagement.syncSettings.CommandDispatcher;
import com.motorola.ccc.sso.accounts.AccountAuthException;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.client.UserAuthClient;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out the cloud's device-management pushes, which DeviceAdminPushReceiver hands over
 * unchanged on Moto devices, one at a time on a worker thread. A push carries either a
 * DeviceAdminMessage in the "message" extra, whose type bits name the commands, or a red-button
 * setting in the "KEY" and "VALUE" extras. The message data is the update-settings document for a
 * settings sync, and a JSON object for the other commands that need values:
 * ring {"duration":ms} (0 stops ringing), lost mode {"lost":bool,"phone":…,"message":…},
 * locate {"notificationId":n}.
 */
public class DeviceManagementNotifierService extends IntentService {

    private static final String TAG = DMLoggerTag.TAG + ".NotifierSvc";

    /**
     * Check-in events go under this tag and version; logEvent adds a status and an optional
     * reason.
     */
    private static final String CHECKIN_TAG = "MOT_DM_STATS";
    private static final String CHECKIN_VER = "1.0";
    /**
     * Notification channel id, created on Android O and later in showNotification.
     */
    private static final String CHANNEL_ID = "devicemanagement";

    /**
     * Config keys holding the owner's phone and message, written before lost mode is switched on.
     */
    private static final String NOTIFY_PHONE = "com.motorola.ccc.devicemanagement.notify_phone";
    private static final String NOTIFY_OWNER_MSG = "com.motorola.ccc.devicemanagement.notify_owner_msg";

    /**
     * Any one of these bits makes the message show a notification.
     */
    private static final int NOTIFICATION_TYPES = DeviceAdminMessage.MESSAGE_TYPE_NOTIFY
            | DeviceAdminMessage.MESSAGE_TYPE_NAG | DeviceAdminMessage.MESSAGE_TYPE_RESET_PASSWORD
            | DeviceAdminMessage.MESSAGE_TYPE_OTA_UPDATE;

    /** Stops the ringing when the user unlocks the phone; registered while a ring is on. */
    private static BroadcastReceiver sUserPresentReceiver = null;

    public DeviceManagementNotifierService() {
        super("DeviceManagementNotifierService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent, and then there is nothing to do.
        if (intent == null) {
            return;
        }
        // A red-button push carries no message, so it is forwarded as is and the rest is skipped.
        if (intent.hasExtra("KEY")) {
            Intent redbutton = new Intent(this, NotificationActivity.class);
            redbutton.putExtra("KEY", intent.getStringExtra("KEY"));
            redbutton.putExtra("VALUE", intent.getStringExtra("VALUE"));
            redbutton.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(redbutton);
            return;
        }
        // The extras must unparcel with this app's class loader for the message class to be found.
        intent.setExtrasClassLoader(DeviceAdminMessage.class.getClassLoader());
        DeviceAdminMessage msg = intent.getParcelableExtra("message");
        if (msg == null) {
            Log.w(TAG, "push without a message: " + intent);
            return;
        }
        int type = msg.getType();
        Log.i(TAG, "message type " + type);
        // Each bit is tested on its own, in this order: lock, wipe, ring, lost, locate, settings
        // sync, notification, email verify, mother message. A type of LOCK | RING locks first,
        // then rings.
        DeviceAdmin admin = new DeviceAdmin(this);

        if ((type & DeviceAdminMessage.MESSAGE_TYPE_LOCK_DEVICE) != 0) {
            Log.i(TAG, "lock: " + admin.lockDevice(msg.getPin()));
        }
        if ((type & DeviceAdminMessage.MESSAGE_TYPE_WIPE_DEVICE) != 0) {
            Log.i(TAG, "wipe: " + admin.wipeData());
        }
        if ((type & DeviceAdminMessage.MESSAGE_TYPE_RING_DEVICE) != 0) {
            // A missing duration reads as 0, which stops ringing.
            ring(getData(msg).optLong("duration"));
        }
        if ((type & DeviceAdminMessage.MESSAGE_TYPE_LOST_DEVICE) != 0) {
            lost(admin, getData(msg));
        }
        if ((type & DeviceAdminMessage.MESSAGE_TYPE_MULTIPLE_LOCATE) != 0) {
            // A missing id reads as 0.
            admin.reportLocation(getData(msg).optLong("notificationId"));
        }
        if ((type & DeviceAdminMessage.MESSAGE_TYPE_SYNC_SETTINGS) != 0) {
            syncSettings(msg);
        }
        if ((type & NOTIFICATION_TYPES) != 0) {
            showNotification(msg);
        }
        if ((type & DeviceAdminMessage.MESSAGE_TYPE_EMAIL_VERIFY) != 0) {
            new UserAuthClient(this).syncUserInfo();
        }
        if ((type & DeviceAdminMessage.MESSAGE_TYPE_MOTHER_MESSAGE) != 0) {
            motherMessage(msg);
        }
    }

    public static void logEventSuccess(ContentResolver resolver, String event) {
        logEvent(resolver, event, "success", null);
    }

    public static void logEventFailure(ContentResolver resolver, String event, String reason) {
        logEvent(resolver, event, "failure", reason);
    }

    /**
     * Any failure in building or publishing is logged and swallowed, so a check-in problem never
     * stops a command.
     */
    private static void logEvent(ContentResolver resolver, String event, String status, String reason) {
        try {
            CheckinEventWrapper checkin = new CheckinEventWrapper(CHECKIN_TAG, event, CHECKIN_VER);
            checkin.setValue("status", status);
            if (reason != null) {
                checkin.setValue("reason", reason);
            }
            checkin.publish(resolver);
        } catch (Exception e) {
            Log.e(TAG, "check-in event " + event + " not logged: " + e);
        }
    }

    /**
     * Null bytes or bad JSON give an empty object, so the callers' opt reads fall back to false, 0
     * or an empty string.
     */
    private static JSONObject getData(DeviceAdminMessage msg) {
        try {
            if (msg.getBytes() != null) {
                return new JSONObject(new String(msg.getBytes(), StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad message data: " + e);
        }
        return new JSONObject();
    }

    /** The ring's timer ticks on the main thread. A duration of 0 stops the ringing. */
    private void ring(final long duration) {
        // Set before the post: "false" while a ring runs, "true" when it is stopped.
        DeviceAdminConfigUtils.setConfigValue(DeviceAdmin.USER_PRESENT, duration > 0 ? "false" : "true");
        // The application context outlives this service, which stops once the worker returns while
        // the receiver may still be registered.
        final Context context = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only one receiver at a time, so a further ring while one is registered reuses
                // it. A stop (duration 0) leaves it registered until the next unlock.
                if (duration > 0 && sUserPresentReceiver == null) {
                    sUserPresentReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context ctx, Intent intent) {
                            DeviceAdminConfigUtils.setConfigValue(DeviceAdmin.USER_PRESENT, "true");
                            BSUtils.unregisterReceiver(context, this);
                            // Cleared so that the next ring registers a fresh receiver.
                            sUserPresentReceiver = null;
                        }
                    };
                    BSUtils.registerReceiver(context, sUserPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
                }
                Log.i(TAG, "ring: " + new DeviceAdmin(context).ringDevice(duration));
            }
        });
    }

    private void lost(DeviceAdmin admin, JSONObject data) {
        // A missing flag reads as false and turns lost mode off.
        if (data.optBoolean("lost")) {
            DeviceAdminConfigUtils.setConfigValue(NOTIFY_PHONE, data.optString("phone"));
            DeviceAdminConfigUtils.setConfigValue(NOTIFY_OWNER_MSG, data.optString("message"));
            // The finder screen starts only when lost mode reports success.
            if (admin.lostDevice(true) == DeviceAdmin.RESULT_SUCCESS) {
                Intent finder = new Intent(this, FinderNotificationActivity.class);
                finder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(finder);
            }
        } else {
            admin.lostDevice(false);
        }
    }

    private void syncSettings(DeviceAdminMessage msg) {
        try {
            // Null bytes make this throw NullPointerException, which is caught below like a parse
            // error.
            String command = new String(msg.getBytes(), StandardCharsets.UTF_8);
            CommandDispatcher.processCommand(this, new JsonReader(new StringReader(command)));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "bad settings command: " + e);
            logEventFailure(getContentResolver(), "CS_Notif_Sync", "malformed_command");
        }
    }

    private void motherMessage(DeviceAdminMessage msg) {
        MotoAccountManager am = MotoAccountManager.get(this);
        switch (msg.getMotherMessage()) {
            case ACCOUNT_DELETED:
                am.requestAccountRemovalWithLogout();
                break;
            case PASSWORD_MISMATCH:
                // the stored token no longer works: sign in again, or ask the user to
                MotoAccount account = am.getAccount();
                // Without an account there is nothing to refresh.
                if (account != null) {
                    try {
                        account.invalidateMotoAuthToken();
                        // A failure here means the user must sign in, and it is only logged.
                        am.validateAccountAuthenticated();
                    } catch (AccountNotFoundException | AccountAuthException e) {
                        Log.i(TAG, "sign-in needed: " + e.getMessage());
                    }
                }
                break;
            // Every other mother message falls back to a notification.
            default:
                showNotification(msg);
                break;
        }
    }

    /** Summary, body and a link to the message's url or action; a nag stays until acted on. */
    private void showNotification(DeviceAdminMessage msg) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist from Android O on, and creating one that already exists makes no second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // A nag is ongoing and not auto-cancelled, so a tap doesn't dismiss it.
        boolean nag = (msg.getType() & DeviceAdminMessage.MESSAGE_TYPE_NAG) != 0;
        String body = msg.getBody();
        builder.setSmallIcon(R.drawable.stat_notify_logo)
                .setContentTitle(msg.getSummary())
                .setContentText((msg.isHtml() && body != null) ? Html.fromHtml(body) : body)
                .setOngoing(nag)
                .setAutoCancel(!nag);
        Intent target = null;
        // A url wins over an action; with neither, the notification has no tap target and no
        // button.
        if (!TextUtils.isEmpty(msg.getUrl())) {
            target = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getUrl()));
        } else if (!TextUtils.isEmpty(msg.getAction())) {
            target = new Intent(msg.getAction());
        }
        if (target != null) {
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code is the message type, so each type gets its own PendingIntent.
            PendingIntent pending = PendingIntent.getActivity(this, msg.getType(), target, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pending);
            // The button reuses the tap intent and appears only when there is a target and button
            // text.
            if (!TextUtils.isEmpty(msg.getButtonText())) {
                builder.addAction(new Notification.Action.Builder(null, msg.getButtonText(), pending).build());
            }
        }
        // The id is the message type, so a later message of the same type replaces the one shown.
        // A mother message that also has a notification bit is posted twice under one id, and the
        // second replaces the first.
        nm.notify(msg.getType(), builder.build());
    }
}
