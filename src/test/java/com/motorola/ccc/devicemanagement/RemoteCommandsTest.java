/*
 * Delivers the cloud's commands as PUSH_ACTION broadcasts to the app. Most carry a
 * DeviceAdminMessage with a type, optional JSON bytes, a pin or texts; red-button commands carry
 * KEY and VALUE extras instead. Effects are checked through Robolectric shadows: device-policy
 * calls, ringing and vibration driven by loopers, started activities, notifications, system
 * settings, provider rows and published check-in events. Before each test the admin component is
 * made active and published check-ins are cleared, so each test sees only its own events. Helpers
 * poll with waitFor because handling runs off the test thread, and timed work is driven by
 * advancing the main looper or idling other loopers.
 */
package com.motorola.ccc.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import com.motorola.blur.checkinutil.CheckinEventWrapper;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.host.AndroidHost;

import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The cloud's commands on a Moto device with device admin active, each a push delivered to the
 * manifest's DeviceAdminPushReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest extends AndroidHost {
    /**
     * The AdminReceiver component that is made active before each test, so commands needing device
     * admin are carried out.
     */
    private final ComponentName mAdmin = new ComponentName("com.motorola.ccc.devicemanagement", AdminReceiver.class.getName());

    @Before
    public void adminActive() {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(mAdmin);
        // Published check-ins are held in a static list; clearing it keeps an earlier test's
        // events from matching checkin().
        CheckinEventWrapper.clearPublished();
    }

    private void push(Intent intent) {
        // setPackage confines the broadcast to the app's own receivers.
        broadcast(intent.setPackage(app.getPackageName()));
    }

    private void push(int type, String data) {
        DeviceAdminMessage msg = new DeviceAdminMessage();
        msg.setType(type);
        // A null payload leaves the message without bytes, for commands that take none.
        if (data != null) {
            msg.setBytes(data.getBytes());
        }
        push(msg);
    }

    private void push(DeviceAdminMessage msg) {
        push(new Intent("com.motorola.blur.service.blur.Actions.PUSH_ACTION").putExtra("message", msg));
    }

    /**
     * Polls until a value appears, then calls the supplier once more; if the wait gave up, null is
     * returned and the caller's assertion fails.
     */
    private <T> T await(Supplier<T> value) throws InterruptedException {
        waitFor(() -> value.get() != null);
        return value.get();
    }

    private Intent startedActivity() throws InterruptedException {
        // getNextStartedActivity removes the intent from Robolectric's queue, so the one-element
        // array keeps it once found instead of fetching again.
        Intent[] started = new Intent[1];
        waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Returns the first published check-in whose "status" value equals the argument, waiting until
     * one exists.
     */
    private CheckinEventWrapper checkin(String status) throws InterruptedException {
        return await(() -> {
            for (CheckinEventWrapper e : CheckinEventWrapper.getPublished()) {
                if (status.equals(e.getValue("status"))) {
                    return e;
                }
            }
            return null;
        });
    }

    @Test
    public void lockWithAndWithoutPin() throws Exception {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // Without a pin the device is locked but no password is set.
        push(DeviceAdminMessage.MESSAGE_TYPE_LOCK_DEVICE, null);
        assertTrue(waitFor(() -> DeviceAdmin.lastLockValue() != null));
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        assertNull(shadowOf(dpm).getLastSetPassword());

        DeviceAdminMessage msg = new DeviceAdminMessage();
        msg.setType(DeviceAdminMessage.MESSAGE_TYPE_LOCK_DEVICE);
        msg.setPin("1234");
        push(msg);
        // With a pin, the pin becomes the device password through the policy manager.
        assertTrue(waitFor(() -> "1234".equals(shadowOf(dpm).getLastSetPassword())));
    }

    @Test
    public void wipeBroadcastsMasterClearWhenAlwaysAllowedElseWipesThroughTheAdmin() throws Exception {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        push(DeviceAdminMessage.MESSAGE_TYPE_WIPE_DEVICE, null);
        // By default wiping is always allowed, so a MASTER_CLEAR broadcast is sent and the admin
        // wipe is not called.
        assertTrue(waitFor(() -> sent("android.intent.action.MASTER_CLEAR") != null));
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());

        // With always-allowed set to "0", the wipe goes through DevicePolicyManager instead.
        DeviceAdminConfigUtils.setConfigValue(Configuration.DEVICE_ADMIN_ALWAYS_ALLOWED.dbName(), "0");
        push(DeviceAdminMessage.MESSAGE_TYPE_WIPE_DEVICE, null);
        assertTrue(waitFor(() -> shadowOf(dpm).getWipeCalledTimes() == 1));
    }

    @Test
    public void ringRingsUntilTheUserIsPresentOrItIsStopped() throws Exception {
        // Every media source gets a 1000 ms duration and no preparation delay, so the ring tone
        // can play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // The payload's duration is in milliseconds: 30000 is 30 seconds.
        push(DeviceAdminMessage.MESSAGE_TYPE_RING_DEVICE, "{\"duration\":30000}");
        assertTrue(waitFor(() -> "true".equals(DeviceAdmin.isDeviceRinging())));
        // Two seconds of fake time let the vibration begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertNotNull(DeviceAdmin.lastRingValue());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Idling the main looper runs the receiver before the user-present state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", DeviceAdmin.isUserPresent());

        // A duration of 0 stops the ring and cancels the vibration.
        push(DeviceAdminMessage.MESSAGE_TYPE_RING_DEVICE, "{\"duration\":0}");
        assertTrue(waitFor(() -> "false".equals(DeviceAdmin.isDeviceRinging())));
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void aSecondRingReplacesTheFirst() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A 5-second ring is replaced after one second by a 30-second one, and lastRingValue
        // changes to show the replacement.
        push(DeviceAdminMessage.MESSAGE_TYPE_RING_DEVICE, "{\"duration\":5000}");
        assertTrue(waitFor(() -> "true".equals(DeviceAdmin.isDeviceRinging())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String first = DeviceAdmin.lastRingValue();
        push(DeviceAdminMessage.MESSAGE_TYPE_RING_DEVICE, "{\"duration\":30000}");
        assertTrue(waitFor(() -> !first.equals(DeviceAdmin.lastRingValue())));
        // past the first ring's end: the second one rings on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The looper of the DeviceManagementNotifierService thread is idled so that any timed stop
        // left by the first ring runs; ringing still "true" shows it did not end the second ring.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("DeviceManagementNotifierService")) {
                shadowOf(looper).idle();
            }
        }
        assertEquals("true", DeviceAdmin.isDeviceRinging());
    }

    @Test
    public void lostModeShowsTheOwnerOverTheLockScreenUntilFound() throws Exception {
        // The lost payload carries the lost flag, the owner's phone and a message for the finder.
        push(DeviceAdminMessage.MESSAGE_TYPE_LOST_DEVICE,
                "{\"lost\":true,\"phone\":\"+15550100\",\"message\":\"Reward if found\"}");
        Intent finder = startedActivity();
        assertEquals(FinderNotificationActivity.class.getName(), finder.getComponent().getClassName());
        assertTrue(DeviceAdmin.isDeviceLost());
        // The started intent is used to build the activity so its views and window flags can be
        // checked.
        FinderNotificationActivity screen = Robolectric.buildActivity(FinderNotificationActivity.class, finder).setup().get();
        // The phone number is shown after a "Please call: " prefix.
        assertEquals("Please call: +15550100", ((TextView) screen.findViewById(R.id.phone_num)).getText().toString());
        assertEquals("Reward if found", ((TextView) screen.findViewById(R.id.notify_msg)).getText().toString());
        // FLAG_SHOW_WHEN_LOCKED is what puts the screen over the lock screen.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

        // OK finishes the screen, but an alarm is left scheduled; firing its PendingIntent starts
        // the finder again while the device is still lost.
        screen.findViewById(R.id.ok_button).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        Intent again = startedActivity();
        screen = Robolectric.buildActivity(FinderNotificationActivity.class, again).setup().get();

        // lost set to false finishes the open screen and clears the lost state.
        push(DeviceAdminMessage.MESSAGE_TYPE_LOST_DEVICE, "{\"lost\":false}");
        assertTrue(waitFor(screen::isFinishing));
        assertFalse(DeviceAdmin.isDeviceLost());
    }

    @Test
    public void locateUploadsAFixWithTheServersSettingsThroughTheProxy() throws Exception {
        // The cloud serves these settings before boot, so provisioning stores the report level and
        // location token locally.
        cloud.setSettings("7", Map.of(Configuration.DEVICE_ADMIN_LOCATE_REPORT_LEVEL_KEY.dbName(), "FINE",
                Configuration.DEVICE_ADMIN_LOCATION_TOKEN.dbName(), "tok-7"));
        boot();
        assertTrue(waitFor(() -> "tok-7".equals(DeviceAdminConfigUtils.getConfigValue(Configuration.DEVICE_ADMIN_LOCATION_TOKEN.dbName()))));
        assertEquals("FINE", DeviceAdminConfigUtils.getConfigValue(Configuration.DEVICE_ADMIN_LOCATE_REPORT_LEVEL_KEY.dbName()));
        // The permissions have to be granted before the locate command, or it cannot request
        // location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        push(DeviceAdminMessage.MESSAGE_TYPE_MULTIPLE_LOCATE, "{\"notificationId\":42}");
        // Waiting for the GPS request means the listener exists before the fix is simulated.
        assertTrue(waitFor(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        shadowOf(lm).simulateLocation(fix);

        // Fully qualified because the bare Configuration in this file resolves to the
        // devicemanagement package's own class.
        String device = setting(com.motorola.blur.service.blur.Configuration.MMAPI_DEVICE_ID);
        assertTrue(waitFor(() -> requests("POST", "/v1/dm/devices/location/" + device) == 1));
        // The last request the cloud received is the location upload; its body has to hold the
        // notification id, the fix, the report level and the token.
        String body = cloud.getRequests().get(cloud.getRequests().size() - 1).body;
        assertTrue(body, body.contains("\"notificationId\":42") && body.contains("\"latitude\":41.88")
                && body.contains("\"reportLevel\":\"FINE\"") && body.contains("\"locationToken\":\"tok-7\""));
    }

    @Test
    public void settingsSyncChangesEachSettingNotifiesAndLogsIt() throws Exception {
        // update-settings is an array of single-key objects, each applied and reported in turn.
        push(DeviceAdminMessage.MESSAGE_TYPE_SYNC_SETTINGS,
                "{\"update-settings\":[{\"screen_off_timeout\":120000},{\"wifi_on\":0}]}");
        // The sync logs a "success" check-in under the CS_Notif_Sync event.
        assertEquals("CS_Notif_Sync", checkin("success").getEvent());
        assertEquals(120000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertFalse(app.getSystemService(WifiManager.class).isWifiEnabled());
        // each notification follows its check-in; the last one replaces the first
        assertTrue(waitFor(() -> notification(100) != null && "wifi_on setting update successfully!".equals(
                notification(100).extras.getCharSequence(Notification.EXTRA_TEXT).toString())));
    }

    @Test
    public void settingsSyncRefusesAnUnknownSettingAndAMalformedValue() throws Exception {
        push(DeviceAdminMessage.MESSAGE_TYPE_SYNC_SETTINGS, "{\"update-settings\":[{\"no_such_setting\":1}]}");
        // An unknown setting key is refused with reason setting_not_supported.
        assertEquals("setting_not_supported", checkin("failure").getValue("reason"));
        // the check-in is logged before the notification is built and posted
        assertEquals("no_such_setting setting update Failed!",
                await(() -> notification(100)).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cleared so that the next checkin("failure") cannot return the first failure.
        CheckinEventWrapper.clearPublished();
        // A string where a number is expected is refused with reason malformed_command.
        push(DeviceAdminMessage.MESSAGE_TYPE_SYNC_SETTINGS, "{\"update-settings\":[{\"screen_brightness\":\"high\"}]}");
        assertEquals("malformed_command", checkin("failure").getValue("reason"));
    }

    private void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the app a label without resources, for the dialog to show.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private AlertDialog redButton(String key, String value) throws Exception {
        // Red-button commands carry KEY and VALUE extras instead of a message; the push starts
        // NotificationActivity, and building it shows the AlertDialog that is returned.
        push(new Intent("com.motorola.blur.service.blur.Actions.PUSH_ACTION").putExtra("KEY", key).putExtra("VALUE", value));
        Intent started = startedActivity();
        Robolectric.buildActivity(NotificationActivity.class, started).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void featureControlConfirmedBroadcastsStoresAndRecordsTheSetting() throws Exception {
        installApp("com.example.camera", "Camera");
        // The key is "brb.feature.", then the package, then the feature; the broadcast uses the
        // package as its category and the part after the prefix as featureName.
        String key = "brb.feature.com.example.camera.flash";
        redButton(key, "1|dialog=1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work started by the click before the results are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent feature = sent("com.motorola.ccc.devicemanagementActions.FEATURE_CONTROL");
        assertTrue(feature.hasCategory("com.example.camera"));
        assertEquals("com.example.camera.flash", feature.getStringExtra("com.motorola.ccc.devicemanagementActions.featureName"));
        assertEquals("1|dialog=1", DeviceAdminConfigUtils.getConfigValue(key));
        // The provider row stores the setting without its prefix and only the value before "|",
        // here "1".
        try (Cursor row = app.getContentResolver().query(RedbuttonContentProvider.CONTENT_URI,
                new String[] {"brb_value"}, "brb_setting = ?", new String[] {"com.example.camera.flash"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("1", row.getString(0));
        }
        // The choice is recorded in a check-in tagged MOT_BRB_STATS with status "ok".
        assertEquals("MOT_BRB_STATS", checkin("ok").getTag());
    }

    @Test
    public void aFeatureOfAnAppNamedWithAppOpensOnlyTheFeatureDialog() throws Exception {
        installApp("com.example.snapp", "Snapp");
        // The package name contains "app", yet only the feature's dialog is shown.
        redButton("brb.feature.com.example.snapp.flash", "1|dialog=1");
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void appControlCancelledChangesNothingAndRecordsTheRefusal() throws Exception {
        installApp("com.example.radio", "Radio");
        String key = "brb.app.com.example.radio";
        // The negative button stores nothing, leaves the app enabled and records a "reject"
        // check-in.
        redButton(key, "0|dialog=1").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reject", checkin("reject").getValue("status"));
        assertNull(DeviceAdminConfigUtils.getConfigValue(key));
        assertTrue(app.getPackageManager().getApplicationInfo("com.example.radio", 0).enabled);
    }

    @Test
    public void notifyAndNagMessagesBecomeNotifications() throws Exception {
        DeviceAdminMessage msg = new DeviceAdminMessage();
        msg.setType(DeviceAdminMessage.MESSAGE_TYPE_NOTIFY);
        // The summary becomes the title, the HTML body is shown as plain text, the url becomes the
        // content intent's data and the button text the first action.
        msg.setSummary("New terms");
        msg.setBody("<b>Read</b> the new terms");
        msg.setHtml(true);
        msg.setUrl("https://www.motorola.com/terms");
        msg.setButtonText("Open");
        push(msg);
        // The notification id is the message type's constant.
        Notification n = await(() -> notification(DeviceAdminMessage.MESSAGE_TYPE_NOTIFY));
        assertEquals("New terms", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read the new terms", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("https://www.motorola.com/terms", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        assertEquals("Open", n.actions[0].title.toString());

        // The same message sent as NAG becomes an ongoing notification.
        msg.setType(DeviceAdminMessage.MESSAGE_TYPE_NAG);
        push(msg);
        Notification nag = await(() -> notification(DeviceAdminMessage.MESSAGE_TYPE_NAG));
        assertTrue((nag.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void accountMessagesVerifySignInAgainAndRemoveTheAccount() throws Exception {
        boot();
        // The returned user id lets the test mark the user verified in the cloud later.
        String userId = cloud.addUser("dee@example.com", "Dee", "pw-1", false);
        new UserAuthClient(app).loginUser("dee@example.com", "pw-1");
        MotoAccountManager am = MotoAccountManager.get(app);
        assertTrue(waitFor(() -> am.getAccount() != null));
        // Verified on the cloud first; the EMAIL_VERIFY push then makes the app refresh the
        // account.
        cloud.setVerified(userId, true);
        push(DeviceAdminMessage.MESSAGE_TYPE_EMAIL_VERIFY, null);
        assertTrue(waitFor(() -> {
            // A thrown exception counts as not yet verified, so polling goes on.
            try {
                return am.getAccount().isVerified();
            } catch (Exception e) {
                return false;
            }
        }));

        DeviceAdminMessage msg = new DeviceAdminMessage();
        msg.setType(DeviceAdminMessage.MESSAGE_TYPE_MOTHER_MESSAGE);
        // PASSWORD_MISMATCH posts a sign-in error notification with tag "motoid_sign_in_error" and
        // id 0.
        msg.setMotherMessage(DeviceAdminMessage.MotherMessages.PASSWORD_MISMATCH);
        push(msg);
        assertNotNull(await(() -> shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("motoid_sign_in_error", 0)));

        // ACCOUNT_DELETED leads to a REMOVE_ACCOUNT broadcast.
        msg.setMotherMessage(DeviceAdminMessage.MotherMessages.ACCOUNT_DELETED);
        push(msg);
        assertNotNull(await(() -> sent("com.motorola.ccc.sso.action.REMOVE_ACCOUNT")));
    }
}
