/*
 * Runs the core on a device without the platform settings package, so the app seeds and keeps its
 * own settings. Each test removes that package, boots the app, and, where cloud traffic is needed,
 * redirects the cloud URL through the app's own settings. Tests then drive connectivity, sign-in,
 * reset, session refresh, the polling manager and push. Helpers build Android inputs: network
 * state, roaming state and a bound polling service. Results are read from pending jobs keyed by an
 * action string's hashCode, from broadcasts recorded by Robolectric and from request counts at the
 * local cloud. Polling-client calls run on their own thread, and the test waits for them to
 * finish.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.blur.service.blur.deviceprovisioning.MMApiProvisionService;
import com.motorola.blur.service.blur.pollingmanager.PollingManagerService;
import com.motorola.blur.service.blur.pollingmanager.client.PollingManagerClient;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.cce.email.EmailService;
import com.motorola.ccc.devicemanagement.DeviceManagementNotifierService;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.app.SelectAccountActivity;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.host.AndroidHost;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The core on a plain (non-Moto) device: no platform settings app, the app seeds its own settings. */
@RunWith(RobolectricTestRunner.class)
public class NonMotoDeviceTest extends AndroidHost {
    /**
     * Broadcast after a successful device login; tests wait for it as the sign that provisioning
     * finished.
     */
    private static final String LOGIN = "com.motorola.blur.service.mmapi.succesful.login";
    /**
     * Action of the restart job; its hashCode is the job id that restartJob looks up.
     */
    private static final String RESTART = "com.motorola.ccc.cce.alarmintent";
    /**
     * Its deviceprovisioning.error extra carries the result, "ERROR_OK" or "ERROR_FAIL" in these
     * tests.
     */
    private static final String PROVISIONED = "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE";
    private static final String ROAMING = "com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE";

    @Before
    public void plainDevice() {
        // Runs before every test. Removing this package is what makes the device count as plain.
        shadowOf(app.getPackageManager()).removePackage("com.motorola.ccc.mainplm");
    }

    /**
     * Starts the app, which tries its own cloud host first, then points it at the stand-in
     * through its own settings.
     */
    private void start() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The first request goes to the app's built-in host, which the test cannot serve. Waiting
        // until the "MMAPIWebServiceRequest" back-off is active makes sure that attempt has ended
        // before the URL is redirected.
        assertTrue(waitFor(() -> MMApiBackOffService.getInstance(null).isAppBackingOff("MMAPIWebServiceRequest")));
        pointAtCloud();
    }

    private void pointAtCloud() {
        // Writes the local cloud's address into the app's own settings. runStartedServices then
        // lets any services started by the change run.
        BlurServiceMother.setConfigValue(Configuration.MMAPI_URL.dbName(), "localhost:" + cloud.getPort(), true);
        runStartedServices();
    }

    /** Android's connectivity change: the network is up (or down). */
    private void network(boolean up) {
        // The same NetworkInfo is set as the active network and placed in the broadcast, so code
        // reading either source sees one state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    private Object restartJob() {
        // Returns null when no restart job is pending.
        return app.getSystemService(JobScheduler.class).getPendingJob(RESTART.hashCode());
    }

    @Test
    public void connectivityProvisionsAndOfflineArmsTheRestartJob() throws Exception {
        start();
        network(true);
        assertTrue(waitFor(() -> sent(LOGIN) != null));
        String id = setting(Configuration.MMAPI_DEVICE_ID);
        // The stored session token must be the one the cloud issued for this device id.
        assertEquals(cloud.getSessionToken(id), setting(Configuration.MMAPI_SESSION_TOKEN));
        // the settings provider answers under the package's own authority
        assertEquals(id, BSSettings.getSetting(app, app.getContentResolver(), BSSettings.ReadableKeys.DeviceId));
        // The core passes connectivity on to polling clients, with the connectivity extra set to
        // true.
        assertTrue(sent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")
                .getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false));

        // No restart job exists while online; going offline is what schedules one.
        assertNull(restartJob());
        network(false);
        Object armed = restartJob();
        assertNotNull(armed);
        // Running the job while still offline schedules it again. assertNotSame shows that a new
        // pending JobInfo replaced the one that ran.
        runJob(RESTART); // still offline: armed again
        assertNotSame(armed, restartJob());
    }

    @Test
    public void userDeviceIsCreatedThenLoggedInOnTheAccount() throws Exception {
        start();
        network(true);
        assertTrue(waitFor(() -> sent(LOGIN) != null));
        String userId = cloud.addUser("ann@example.com", "Ann", "secret1", true);
        new UserAuthClient(app).loginUser("ann@example.com", "secret1");
        // Sign-in is complete once the account manager holds an account.
        assertTrue(waitFor(() -> MotoAccountManager.get(app).getAccount() != null));

        // the settings are reset: the device forgets its registration, the account stays
        broadcast(new Intent("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB"));
        // After the reset the device id is empty and the URL is back at its default, so the cloud
        // has to be pointed at again.
        assertTrue(TextUtils.isEmpty(setting(Configuration.MMAPI_DEVICE_ID)));
        assertEquals("staging-global.example", setting(Configuration.MMAPI_URL));
        pointAtCloud();
        // a refused create is reported to the listeners; the next connection tries again
        cloud.failNext("/v1/gdi/user/devices.json", 403, "{\"error\":\"INVALID_ARGUMENT\"}");
        // Taking the network down and up produces a fresh connectivity change, which the test uses
        // to trigger the next attempt.
        network(false);
        network(true);
        assertTrue(waitFor(() -> sent(PROVISIONED) != null && "ERROR_FAIL".equals(
                sent(PROVISIONED).getStringExtra("com.motorola.blur.service.blur.deviceprovisioning.error"))));
        network(false);
        network(true);
        // The second attempt succeeds: a new device id is stored and linked to the signed-in user.
        assertTrue(waitFor(() -> !TextUtils.isEmpty(setting(Configuration.MMAPI_DEVICE_ID))));
        String id = setting(Configuration.MMAPI_DEVICE_ID);
        assertTrue(cloud.isAssociated(id, userId));
        assertEquals(cloud.getSessionToken(id), setting(Configuration.MMAPI_SESSION_TOKEN));
        assertEquals("ERROR_OK", sent(PROVISIONED).getStringExtra("com.motorola.blur.service.blur.deviceprovisioning.error"));

        // two days later the session runs out: the device logs in on the account
        String session = setting(Configuration.MMAPI_SESSION_TOKEN);
        // Moves the provision time back two days, 2 × 24 × 3600 × 1000 = 172,800,000 ms, so the
        // session counts as expired.
        CCESettings.insertValue(app, Configuration.PROVISION_TIME.dbName(),
                String.valueOf(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        assertTrue(runJob(MMApiProvisionService.MMAPI_SESSION_EXPIRED_ACTION));
        assertTrue(waitFor(() -> !session.equals(setting(Configuration.MMAPI_SESSION_TOKEN))));
        assertEquals(id, setting(Configuration.MMAPI_DEVICE_ID));
        assertEquals(cloud.getSessionToken(id), setting(Configuration.MMAPI_SESSION_TOKEN));
        // Two creates (the refused one and the accepted one) and one PUT under the device's own
        // path for the refresh login, which keeps the same id.
        assertEquals(2, requests("POST", "/v1/gdi/user/devices.json"));
        assertEquals(1, requests("PUT", "/v1/gdi/user/devices.json/" + id));
    }

    @Test
    public void deviceLinkedAtSignInLogsInOnTheAccount() throws Exception {
        start();
        network(true);
        assertTrue(waitFor(() -> sent(LOGIN) != null));
        // The device is provisioned before sign-in, so the id is captured to check that sign-in
        // links it.
        String id = setting(Configuration.MMAPI_DEVICE_ID);
        String userId = cloud.addUser("bo@example.com", "Bo", "secret2", true);
        new UserAuthClient(app).loginUser("bo@example.com", "secret2");
        assertTrue(waitFor(() -> MotoAccountManager.get(app).getAccount() != null));
        // Sign-in alone must associate the existing device with the user, without creating a new
        // one.
        assertTrue(cloud.isAssociated(id, userId));

        String session = setting(Configuration.MMAPI_SESSION_TOKEN);
        CCESettings.insertValue(app, Configuration.PROVISION_TIME.dbName(),
                String.valueOf(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        assertTrue(runJob(MMApiProvisionService.MMAPI_SESSION_EXPIRED_ACTION));
        assertTrue(waitFor(() -> !session.equals(setting(Configuration.MMAPI_SESSION_TOKEN))));
        assertEquals(cloud.getSessionToken(id), setting(Configuration.MMAPI_SESSION_TOKEN));
        // The refresh login is one PUT on the user-bound path for the same id.
        assertEquals(1, requests("PUT", "/v1/gdi/user/devices.json/" + id));
    }

    /** A call of an app's polling client, made off the main thread as the client requires. */
    private int call(Callable<Integer> clientCall) throws Exception {
        // A FutureTask lets the test poll isDone through waitFor; get then returns the code or
        // rethrows the call's failure as an ExecutionException.
        FutureTask<Integer> task = new FutureTask<>(clientCall);
        new Thread(task).start();
        assertTrue(waitFor(task::isDone));
        return task.get();
    }

    private int polls() {
        int n = 0;
        // Counts every recorded broadcast with the poll action and the registered app's secret.
        // Recorded broadcasts accumulate through a test, so the count is cumulative.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += "test.poll".equals(i.getAction()) && "s3cret".equals(
                    i.getStringExtra("com.motorola.blur.service.blur.pm.appsecret")) ? 1 : 0;
        }
        return n;
    }

    /** Boots the app and gives an app a client of the polling manager that it serves. */
    private PollingManagerClient pollingClient() {
        // Booting first makes the core's BlurServiceMother instance available for onBind below.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent bind = CCEUtils.getPollingManagerServiceIntent(app);
        // Robolectric answers a bind of the polling-manager intent with the core's own binder, so
        // the client talks to the real service interface.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                BlurServiceMother.getInstance().onBind(bind));
        return new PollingManagerClient(app);
    }

    private void roaming() {
        ServiceState roaming = new ServiceState();
        roaming.setRoaming(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(roaming);
        // Lets the started services react to the new roaming state.
        runStartedServices();
    }

    private Object pollJob() {
        // The polling manager's job id is MY_ACTION.hashCode().
        return app.getSystemService(JobScheduler.class).getPendingJob(PollingManagerService.MY_ACTION.hashCode());
    }

    @Test
    public void appIsPolledOnScheduleThroughTheBoundPollingManager() throws Exception {
        PollingManagerClient client = pollingClient();
        long now = System.currentTimeMillis();

        // Intervals are in ms: 120000 is two minutes. A first registration returns 0.
        assertEquals(0, call(() -> client.registerApp("app", "s3cret", "test.poll", null, now, 120000, -1, -1, true)));
        // Registering the same app again returns -1.
        assertEquals(-1, call(() -> client.registerApp("app", "s3cret", "test.poll", null, now, 120000, -1, -1, true)));
        // A second app on the same action with a 1000 ms interval is refused with -2.
        assertEquals(-2, call(() -> client.registerApp("app2", "s", "test.poll", null, now, 1000, -1, 0, true)));
        // Running the scheduled job must deliver exactly one poll broadcast.
        assertTrue(runJob(PollingManagerService.MY_ACTION));
        assertEquals(1, polls());

        // Modifying with a wrong secret returns -5; with the right one the interval becomes 60000
        // ms, one minute.
        assertEquals(-5, call(() -> client.modifyApp("app", "wrong", now, 60000, -1, -1, true)));
        assertEquals(0, call(() -> client.modifyApp("app", "s3cret", now, 60000, -1, -1, true)));
        // Advances the main looper by two minutes so the one-minute interval is due. While
        // suspended, a run adds no poll (count stays 1), and resume brings the second poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(0, call(client::suspend));
        runJob(PollingManagerService.MY_ACTION);
        assertEquals(1, polls());
        assertEquals(0, call(client::resume));
        assertEquals(2, polls());

        assertEquals(0, call(() -> client.unregisterApp("app", "s3cret")));
        // A second unregister returns -4, because the app is no longer registered.
        assertEquals(-4, call(() -> client.unregisterApp("app", "s3cret")));
        assertEquals(0, client.close());

        // the manager tells apps of roaming and background-data changes
        roaming();
        // The roaming change is passed on with the roaming extra true; the background-data change
        // is likewise passed on with backgroundData true.
        assertTrue(sent(ROAMING).getBooleanExtra("com.motorola.blur.service.blur.pm.roaming", false));
        broadcast(new Intent(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
        assertTrue(sent("com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE")
                .getBooleanExtra("com.motorola.blur.service.blur.pm.backgroundData", false));
    }

    @Test
    public void dataRoamingSwitchedOnWhileRoamingResumesPolling() throws Exception {
        PollingManagerClient client = pollingClient();
        assertEquals(0, call(() -> client.registerApp("app", "s3cret", "test.poll", null,
                System.currentTimeMillis(), 120000, -1, -1, true)));
        roaming();
        // While roaming with data roaming off, the poll job must not be pending.
        assertNull(pollJob()); // roaming without data roaming: no polling

        // the user switches data roaming on; Android tells the setting's observers
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DATA_ROAMING, 1);
        // The change is notified explicitly, and idling the main looper then runs the observer's
        // callback.
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.DATA_ROAMING), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent(ROAMING).getBooleanExtra("com.motorola.blur.service.blur.pm.dataroaming", false));
        // Once data roaming is on, the poll job is pending again.
        assertNotNull(pollJob());
    }

    @Test
    public void pollingCallFailsWhenTheManagerCannotBeBound() throws Exception {
        // Any bind for the polling manager's action is made to fail, so the client call is
        // expected to return -7.
        shadowOf(app).declareActionUnbindable(CCEUtils.getPollingManagerServiceIntent(app).getAction());
        PollingManagerClient client = new PollingManagerClient(app);
        assertEquals(-7, call(() -> client.registerApp("app", "s3cret", "test.poll", null,
                System.currentTimeMillis(), 120000, -1, -1, true)));
    }

    @Test
    public void pushSwitchesTheMotoOnlyComponentsOff() {
        // A push action addressed to the app's own package must leave all three listed components
        // disabled.
        broadcast(new Intent("com.motorola.blur.service.blur.Actions.PUSH_ACTION").setPackage(app.getPackageName()));
        for (Class<?> c : new Class<?>[] {DeviceManagementNotifierService.class, EmailService.class,
                SelectAccountActivity.class}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, c)));
        }
    }
}
