/*
 * Checks the account store behind MotoAccountManager on a booted host. It covers moving a
 * version-1 system account into the app's store, removing the account when a cloud notification
 * names its login, and the API other apps use to read and write account data. It also covers the
 * app-level account copy and the provider-token cache and its worker thread. Cloud notifications
 * arrive as rows inserted into the notification provider, which is registered on first use;
 * started services are then run so the removal work picks them up. Failures are queued with
 * cloud.failNext, and results are polled with waitFor because removal and token work run off the
 * main thread.
 */
package com.motorola.ccc.sso.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.notification.NotificationsContent;
import com.motorola.ccc.notification.NotificationsProvider;
import com.motorola.ccc.sso.SsoHost;
import com.motorola.ccc.sso.service.GAMSMotoIdService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

/** The account store behind MotoAccountManager, its remote removal and its use by other apps. */
@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest extends SsoHost {
    private static final String LOGIN = "ann@example.com";
    /**
     * Cloud path that unlinks the account from the device; each removal try issues one DELETE to
     * it.
     */
    private static final String UNLINK = "/v1/gui/association.json";

    @Test
    public void oldSystemAccountMovesIntoThePrivateStoreOnceAndIsUpgraded() throws Exception {
        Account old = new Account(LOGIN, MotoAccount.TYPE);
        AccountManager am = AccountManager.get(app);
        // Seeds the platform account manager with an account of the app's type, holding the data
        // listed below.
        shadowOf(am).addAccount(old);
        shadowOf(am).addAccount(new Account(LOGIN, "com.google")); // the Google account it signed in with
        // Version-1 user data, which boot must carry over while raising the version to 2.
        String[][] v1 = {{MotoAccount.KEY_LOGIN, LOGIN}, {MotoAccount.KEY_PROVIDER, "Google"},
            {MotoAccount.KEY_USER_ID, "usr9"}, {MotoAccount.KEY_MOTO_AUTH_TOKEN, "m-token"},
            {MotoAccount.KEY_VERIFICATION_STATUS, "Verified"}, {MotoAccount.KEY_VERSION, "1"},
            {MotoAccount.KEY_GOOGLE_ACCESS_TOKEN, "g-token"}};
        for (String[] kv : v1) {
            am.setUserData(old, kv[0], kv[1]);
        }
        assertTrue(boot());
        MotoAccountManager manager = MotoAccountManager.get(app);
        // After boot the manager can modify the account, which has version 2 and the copied
        // provider token and user id.
        assertTrue(manager.canModifyAccount());
        assertEquals(2, account().getVersion());
        assertEquals("g-token", account().getCachedProviderAuthToken());
        assertEquals("usr9", account().getUserId());

        List<String> events = new ArrayList<>();
        manager.addAccountChangeListener(new MotoAccountManager.AccountChangeListener() {
            public void onAccountCreated(String login) { events.add("created"); }
            public void onAccountRemoved(String login) { events.add("removed " + login); }
            public void onAppAccountRemoved(String login) { events.add("app removed"); }
            public void onAccountAuthChanged(String login, boolean auth) { events.add("auth " + auth); }
        });
        // Invalidating the token broadcasts a login change with authenticated false and fires the
        // listener's auth callback.
        account().invalidateMotoAuthToken();
        assertFalse(sent("com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED").getBooleanExtra("authenticated", true));
        assertTrue(manager.removeAccount());
        assertEquals(LOGIN, sent("com.motorola.ccc.sso.action.ACCOUNT_REMOVED").getStringExtra("login"));
        // The auth change comes before the removal, and there are no created or app-removed
        // events.
        assertEquals(List.of("auth false", "removed " + LOGIN), events);
        endProcess(); // the next start does not take the old account again
        assertNull(account());
    }

    @Test
    public void removalNotificationSignsOutAndRemovesTheAccount() throws Exception {
        assertTrue(boot());
        signUp(LOGIN, "secret1");
        String userId = account().getUserId();
        // Only the first unlink fails, so removal succeeds on the second try with two DELETEs.
        cloud.failNext(UNLINK, 200, "{\"error\":\"UM_SERVER_ERROR\"}"); // the first try fails
        // The email differs from the login only in case and still triggers removal.
        notification("{\"email\":\"Ann@Example.com\"}");
        assertTrue(waitFor(() -> account() == null));
        assertFalse(cloud.isAssociated(setting(Configuration.MMAPI_DEVICE_ID), userId));
        assertEquals(2, requests("DELETE", UNLINK));
        // Once removal is done, the removal service and receiver switch themselves off.
        assertTrue(waitFor(() -> !enabled("AccountRemovalService") && !enabled("AccountRemovalReceiver")));
        // Queries with app id and secret parameters; exactly one notification row has reached
        // state 2.
        try (Cursor c = app.getContentResolver().query(NotificationsContent.CONTENT_URI.buildUpon()
                .appendQueryParameter("appid", "a").appendQueryParameter("appSecret", "s").build(),
                null, "NOTIFICATION_PROCESS_STATE = 2", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void removalGivesUpAfterFiveTriesAndOtherLoginsAreIgnored() throws Exception {
        assertTrue(boot());
        signUp(LOGIN, "secret1");
        // A notification for another login leaves the removal service disabled.
        notification("{\"email\":\"bob@example.com\"}");
        assertFalse(enabled("AccountRemovalService"));
        // Five failures are queued, so every try fails; the service stops after the fifth and the
        // account stays.
        for (int i = 0; i < 5; i++) {
            cloud.failNext(UNLINK, 200, "{\"error\":\"UM_SERVER_ERROR\"}");
        }
        notification("{\"email\":\"" + LOGIN + "\"}");
        assertTrue(waitFor(() -> requests("DELETE", UNLINK) == 5 && !enabled("AccountRemovalService")));
        assertEquals(LOGIN, account().getLogin());
    }

    @Test
    public void otherAppsUseTheAccountThroughTheExternalApi() throws Exception {
        cloud.addUser(LOGIN, "Ann", "secret1", true);
        assertTrue(boot());
        assertEquals(ErrorCodes.None, error(client().loginUser(LOGIN, "secret1")));
        // as another app signed alike, which holds the permission, reads it
        shadowOf(app).grantPermissions("com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
        ExternalAccountHelper external = new ExternalAccountHelper(app);
        assertEquals(account().getUserId(), external.getAccountData(LOGIN, MotoAccount.KEY_USER_ID));
        // Reads go through, and writing the expired-token key makes the cached auth token invalid.
        external.setAccountData(LOGIN, MotoAccount.KEY_MOTO_AUTH_TOKEN_EXPIRED, "true");
        assertFalse(account().isCachedMotoAuthTokenValid());
        // A write to the user id key and a write for a login that is not the account's are both
        // refused with AccountNotFoundException; reaching the throw means a write went through.
        for (String[] refused : new String[][] {{LOGIN, MotoAccount.KEY_USER_ID}, {"bob@example.com", MotoAccount.KEY_USER_NAME}}) {
            try {
                external.setAccountData(refused[0], refused[1], "x");
                throw new AssertionError("written: " + refused[1]);
            } catch (AccountNotFoundException expected) {
            }
        }
        assertTrue(GAMSMotoIdService.isEnabled(app));

        // The app-level copy is set from the current account; logout clears it and fires
        // onAppAccountRemoved with the login.
        AppMotoAccount.init(app);
        AppMotoAccount.set(account());
        assertEquals("Ann", AppMotoAccount.getUserName());
        List<String> gone = new ArrayList<>();
        MotoAccountManager.get(app).addAccountChangeListener(new MotoAccountManager.AccountChangeListener() {
            public void onAccountCreated(String login) { }
            public void onAccountRemoved(String login) { }
            public void onAppAccountRemoved(String login) { gone.add(login); }
            public void onAccountAuthChanged(String login, boolean auth) { }
        });
        assertEquals(ErrorCodes.None, error(client().logoutUser()));
        assertFalse(AppMotoAccount.exists());
        assertEquals(List.of(LOGIN), gone);
    }

    /**
     * Registers an account of the authenticator's type with the stored token "token of <name>",
     * which the tests expect the token calls to return.
     */
    private void googleAccount(String name) {
        AccountManager am = AccountManager.get(app);
        Account google = new Account(name, GoogleAuthenticator.GOOGLE_ACCOUNT_TYPE);
        shadowOf(am).addAuthenticator(GoogleAuthenticator.GOOGLE_ACCOUNT_TYPE);
        shadowOf(am).addAccount(google);
        am.setAuthToken(google, GoogleAuthenticator.GOOGLE_AUTH_TOKEN_TYPE, "token of " + name);
    }

    @Test
    public void aGoogleTokenStoredBeforeARebootStillRunsOut() throws Exception {
        // Token validity is set to 1000 ms.
        platformSetting(Configuration.MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL.dbName(), "1000");
        googleAccount("gil@gmail.com");
        assertTrue(boot());
        // Uptime is moved an hour forward before the token is stored.
        ShadowSystemClock.advanceBy(Duration.ofHours(1)); // the device has been up an hour
        assertEquals(ErrorCodes.None, error(client().createUser("gil@gmail.com", "token of gil@gmail.com",
                MotoAccount.Provider.Google)));
        assertTrue(account().isCachedProviderAuthTokenValid());
        // After the restart the uptime clock is back near zero. Once 1100 ms of real time have
        // passed, more than the 1000 ms validity, the token must still read as expired, so
        // validity cannot rest on uptime alone.
        endProcess(); // the device restarts, and its uptime clock with it
        ShadowPausedSystemClock.reset();
        Thread.sleep(1100);
        assertFalse(account().isCachedProviderAuthTokenValid());
    }

    @Test
    public void eachGoogleTokenCallGetsItsOwnAnswer() throws Exception {
        googleAccount("gil@gmail.com");
        googleAccount("hal@gmail.com");
        GoogleAuthenticator google = GoogleAuthenticator.get(app);
        // the new worker thread is slow to start, as on a busy device
        AtomicBoolean slowed = new AtomicBoolean();
        // Debug logging for this tag makes the worker log. The time supplier then sleeps 300 ms
        // the first time it is called on GoogleAuthThread, which delays that thread once.
        ShadowLog.setLoggable("MotAcct.GoogleAuth", Log.DEBUG);
        ShadowLog.setTimeSupplier(() -> {
            if ("GoogleAuthThread".equals(Thread.currentThread().getName()) && !slowed.getAndSet(true)) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return "";
        });
        // The first call answers for gil, then the test waits until every worker thread is parked
        // in WAITING.
        assertEquals("token of gil@gmail.com", offMain(() -> google.getAuthToken("gil@gmail.com", null)));
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t ->
                "GoogleAuthThread".equals(t.getName())).allMatch(t -> t.getState() == Thread.State.WAITING)));
        // a caller that is interrupted gets no answer meant for the one before
        assertEquals(AccountAuthException.AuthError.OperationTimeout, offMain(() -> {
            // The second caller starts interrupted, so it gets OperationTimeout and not a token
            // left from the earlier call.
            Thread.currentThread().interrupt();
            try {
                return google.getAuthToken("hal@gmail.com", null);
            } catch (AccountAuthException e) {
                return e.getError();
            }
        }));
    }

    /**
     * Set once the notification provider is registered, so it is set up only once per test.
     */
    private boolean mNotificationApp;

    /** The notification app gets a notification for this app from the cloud. */
    private void notification(String payload) {
        if (!mNotificationApp) {
            Robolectric.setupContentProvider(NotificationsProvider.class, NotificationsContent.AUTHORITY);
            mNotificationApp = true;
        }
        ContentValues row = new ContentValues();
        // nanoTime gives each inserted row its own id.
        row.put("NOTIFICATION_ID", System.nanoTime());
        row.put("NOTIFICATION_PAYLOAD", payload.getBytes());
        app.getContentResolver().insert(NotificationsContent.CONTENT_URI, row);
        // Runs services the insert started, such as the removal service.
        runStartedServices();
    }

    /**
     * True only for the explicit ENABLED state, so a default state reads as not enabled.
     */
    private boolean enabled(String appClass) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app,
                "com.motorola.ccc.sso.app." + appClass)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
