/*
 * Walks the device-protection set-up through its notifications, screens and broadcasts: the offer,
 * the consent screen with its permission and device-admin requests, account sign-in, the
 * confirmation screen and the welcome email. Helpers read notifications by id, component enabled
 * states and the broadcasts the app sent. The main looper is idled by hand so posted work runs
 * before each check. Tests move from step to step by starting each next screen from the intent the
 * previous one launched, and by feeding results back through ShadowActivity. DeviceAdminSetup
 * holds state that several tests set or read directly, such as the completed flag and the login
 * pending verification.
 */
package com.motorola.ccc.devicemanagement.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.motorola.ccc.devicemanagement.AdminReceiver;
import com.motorola.ccc.devicemanagement.R;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The device-protection set-up flow on a Moto device. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionSetupTest extends AndroidHost {

    /**
     * Looks up a posted notification by id and returns null when none is posted, which tests use
     * to check that it was cancelled.
     */
    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Runs everything queued on the main looper, such as broadcasts sent with sendBroadcast and
     * posted handler work.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the package manager's enabled setting, which tests compare with
     * COMPONENT_ENABLED_STATE_DISABLED when receivers switch themselves off.
     */
    private int state(Class<?> component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    private static final String SEND_EMAIL = "com.motorola.ccc.cce.email.action.SEND_EMAIL";
    /**
     * Receiver permission for the account broadcasts, so only receivers that hold it get them.
     */
    private static final String PERMISSION = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

    /**
     * The admin component that the add-admin requests must carry in EXTRA_DEVICE_ADMIN.
     */
    private final ComponentName mAdmin = new ComponentName("com.motorola.ccc.devicemanagement", AdminReceiver.class.getName());

    private DevicePolicyManager dpm() {
        return app.getSystemService(DevicePolicyManager.class);
    }

    /**
     * Builds the activity and takes it through create, start, resume and visible before returning
     * it.
     */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Counts every SEND_EMAIL broadcast sent during the test, retries included, because the shadow
     * keeps all of them.
     */
    private int emailRequests() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += SEND_EMAIL.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    /** Signs in as the create-account screen does, through the app's own user-auth client. */
    private void signIn(String login, boolean verified) throws Exception {
        // The user must exist on the cloud with this password before the client can log in;
        // verified sets the account's verification status there.
        cloud.addUser(login, "Ann", "pw-1", verified);
        new UserAuthClient(app).loginUser(login, "pw-1");
        // Login finishes asynchronously, so the account manager is polled until it holds the
        // account.
        assertTrue(waitFor(() -> MotoAccountManager.get(app).getAccount() != null));
    }

    /** Notification 101 opens the consent screen; Yes asks for the permissions, then for the admin. */
    private ShadowActivity yesUpToTheAdminScreen() throws Exception {
        // With EXTRA_ACTIVATE_IMMEDIATELY the enable broadcast posts notification 101 right away,
        // with no alarm in between.
        broadcast(new Intent(DeviceAdminSetup.ACTION_ENABLED).putExtra(DeviceAdminSetup.EXTRA_ACTIVATE_IMMEDIATELY, true));
        notification(101).contentIntent.send();
        Intent launch = shadowOf(app).getNextStartedActivity();
        // The launched intent is resolved through the package manager rather than read from its
        // component, because it may name only an action.
        assertEquals(DeviceAdminSetupActivity.class.getName(),
                app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        DeviceAdminSetupActivity setup = start(DeviceAdminSetupActivity.class, launch);
        setup.findViewById(R.id.yes).performClick();
        ShadowActivity shadow = shadowOf(setup);
        // Grants exactly the permissions the screen asked for, then reports them back; new int[n]
        // is all zeros, which is PERMISSION_GRANTED for each one.
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        setup.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        return shadow;
    }

    @Test
    public void yesGrantsTheAdminSignsInAndConfirmsWithAWelcomeEmail() throws Exception {
        boot();
        ShadowActivity setup = yesUpToTheAdminScreen();
        // The add-admin request must name this app's admin component.
        ShadowActivity.IntentForResult add = setup.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.intent.getAction());
        assertEquals(mAdmin, add.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // The system screen never runs, so the admin is activated on the shadow before OK is
        // delivered.
        shadowOf(dpm()).setActiveAdmin(mAdmin);
        setup.receiveResult(add.intent, Activity.RESULT_OK, null);

        // After the admin step, set-up starts the account step for a result.
        ShadowActivity.IntentForResult accountStep = setup.getNextStartedActivityForResult();
        AccountSetupActivity account = start(AccountSetupActivity.class, accountStep.intent);
        // The sign-in button opens the login screen, whose work signIn does in its place.
        account.findViewById(R.id.signin).performClick();
        ShadowActivity.IntentForResult create = shadowOf(account).getNextStartedActivityForResult();
        assertEquals("com.motorola.ccc.sso.ui.MultiProviderLoginActivity", create.intent.getComponent().getClassName());
        signIn("ann@example.com", true);
        // OK from the login screen makes the account step finish with OK itself.
        shadowOf(account).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());

        // Feeding that OK back to set-up completes it, and idle runs the work it posts before
        // completion is checked.
        setup.receiveResult(accountStep.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(DeviceAdminSetup.isCompleted());
        Intent confirm = setup.getNextStartedActivity();
        assertEquals(DeviceSetupConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
        DeviceSetupConfirmationActivity done = start(DeviceSetupConfirmationActivity.class, confirm);
        assertTrue(((TextView) done.findViewById(R.id.reminder_text)).getText().toString()
                .contains(DeviceAdminSetup.getMotoCareUrl()));
        // The welcome email goes out for the signed-in login, and its requester receiver then
        // switches itself off.
        assertTrue(waitFor(() -> cloud.getMailsSent().contains("welcome:ann@example.com")));
        assertTrue(waitFor(() -> state(WelcomeEmailRequesterReceiver.class) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
    }

    @Test
    public void welcomeEmailRetriesUpToItsLimitThenSwitchesItselfOff() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Keeps the active network so it can be restored, then removes it so the first send finds
        // no connection.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        DeviceAdminSetup.sendWelcomeEmail(app);
        runStartedServices();
        // With no network, no email request is broadcast.
        assertEquals(0, emailRequests());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Announcing connectivity lets the requester start sending.
        broadcast(new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")
                .putExtra("com.motorola.blur.service.blur.pm.connectivity", true));
        // with no account EmailService answers each request with a failure, which is retried
        assertTrue(waitFor(() -> state(WelcomeEmailRequesterReceiver.class) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
        // The receiver ends up disabled after exactly 7 requests in total, the limit this test
        // pins down.
        assertEquals(7, emailRequests());
    }

    @Test
    public void adminDisabledAsksToActivateAgainAndEnablingResumesSetup() throws Exception {
        // Aimed at the admin component so the admin receiver handles it, and it posts notification
        // 102.
        broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(mAdmin));
        notification(102).contentIntent.send();
        // Tapping 102 opens DeviceAdminAddActivity, which forwards straight to the system
        // add-admin screen and finishes.
        DeviceAdminAddActivity add = start(DeviceAdminAddActivity.class, shadowOf(app).getNextStartedActivity());
        Intent system = shadowOf(add).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, system.getAction());
        assertEquals(mAdmin, system.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(add.isFinishing());

        // With the admin active again, the enabled broadcast cancels 102 and reopens the set-up
        // screen.
        shadowOf(dpm()).setActiveAdmin(mAdmin);
        broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(mAdmin));
        assertNull(notification(102));
        assertEquals(DeviceAdminSetupActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountChangesAfterSetupAskToSignInAgainAndResumeOnVerification() throws Exception {
        // Marked completed so that the account broadcasts are handled as changes after set-up.
        DeviceAdminSetup.setCompleted(true);
        // An account removal posts notification 103, whose intent opens the login screen.
        app.sendBroadcast(new Intent("com.motorola.ccc.sso.action.ACCOUNT_REMOVED").putExtra("login", "ann@example.com"), PERMISSION);
        idle();
        assertEquals("com.motorola.ccc.sso.ui.MultiProviderLoginActivity",
                shadowOf(notification(103).contentIntent).getSavedIntent().getComponent().getClassName());
        // Adding the account again cancels 103.
        app.sendBroadcast(new Intent("com.motorola.ccc.sso.action.ACCOUNT_ADDED").putExtra("login", "ann@example.com"), PERMISSION);
        idle();
        assertNull(notification(103));

        // The pending login and the changed login differ only in case, ann and ANN, and they still
        // match. Authenticated true clears the pending login.
        DeviceAdminSetup.setMotoIDPendingVerification("ann@example.com");
        app.sendBroadcast(new Intent("com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED")
                .putExtra("login", "ANN@example.com").putExtra("authenticated", true), PERMISSION);
        idle();
        assertFalse(DeviceAdminSetup.hasMotoIDPendingVerification());
        // Notification 101 now leads to the confirmation screen, and one welcome email request has
        // been broadcast.
        assertEquals(DeviceSetupConfirmationActivity.class.getName(),
                shadowOf(notification(101).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, emailRequests());
    }

    @Test
    public void emailOptInScreenSubmitsTheChoiceWhenLeft() throws Exception {
        boot();
        signIn("cy@example.com", true);
        // Built without an intent, the box starts unchecked and one click checks it.
        ActivityController<EmailOptInActivity> screen = Robolectric.buildActivity(EmailOptInActivity.class).setup();
        CheckBox box = screen.get().findViewById(R.id.email_optin_checkbox);
        assertFalse(box.isChecked());
        box.performClick();
        // Leaving the screen through pause and stop submits the choice.
        screen.pause().stop();
        idle();
        // The extra must be true, since the default false would fail the check if it were missing.
        assertTrue(sent("com.motorola.ccc.cce.email.action.SUBMIT_M7G_OPTIN_STATE").getBooleanExtra("optin", false));
    }

    @Test
    public void noOrBackRemovesTheAdmin() throws Exception {
        shadowOf(dpm()).setActiveAdmin(mAdmin);
        // A plain intent is enough to open the consent screen while the admin is already active.
        DeviceAdminSetupActivity setup = start(DeviceAdminSetupActivity.class, new Intent());
        // No removes the admin and finishes the screen; once posted work has run, set-up is marked
        // completed.
        setup.findViewById(R.id.no).performClick();
        assertFalse(dpm().isAdminActive(mAdmin));
        assertTrue(setup.isFinishing());
        idle();
        assertTrue(DeviceAdminSetup.isCompleted());

        shadowOf(dpm()).setActiveAdmin(mAdmin);
        // Back removes the admin in the same way.
        start(DeviceAdminSetupActivity.class, new Intent()).onBackPressed();
        assertFalse(dpm().isAdminActive(mAdmin));
    }

    @Test
    public void unverifiedAccountGetsTheDialogThenTheAccountSettings() throws Exception {
        boot();
        shadowOf(dpm()).setActiveAdmin(mAdmin);
        // Signed in unverified before the flow starts, so set-up stops at verification.
        signIn("bob@example.com", false);
        ShadowActivity setup = yesUpToTheAdminScreen();
        // The login is recorded as pending verification and is named in the dialog.
        assertEquals("bob@example.com", DeviceAdminSetup.getMotoIDPendingVerification());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("bob@example.com"));
        // Dismissing the dialog opens the account settings, and no welcome email is requested.
        dialog.dismiss();
        idle();
        assertEquals("com.motorola.ccc.sso.ui.MainSettingsActivity",
                setup.getNextStartedActivity().getComponent().getClassName());
        assertNull(sent("com.motorola.ccc.cce.email.action.SEND_EMAIL"));
    }

    @Test
    public void setupIsOfferedAnHourAfterTheWizardAndDismissingItCompletesIt() throws Exception {
        // The post-setup broadcast only schedules an alarm, so notification 101 is not posted yet.
        broadcast(new Intent("com.motorola.blur.setupprovider.action.POST_SETUP"));
        assertNull(notification(101));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Sending the scheduled alarm's PendingIntent directly runs what the alarm would run,
        // without moving the clock.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        Notification offer = notification(101);
        assertEquals(DeviceAdminSetup.ACTION_LAUNCH, shadowOf(offer.contentIntent).getSavedIntent().getAction());

        // Swiping the offer away sends its delete intent, which completes set-up and disables the
        // set-up receiver.
        offer.deleteIntent.send();
        idle();
        assertNull(notification(101));
        assertTrue(DeviceAdminSetup.isCompleted());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(DeviceAdminSetupReceiver.class));
    }
}
