/*
 * Drives the account screens as a user would under Robolectric. Tests build an activity, type into
 * its fields and click its buttons. They then check error views, whether the screen finished and
 * with what result, the stored account, and what the cloud recorded. Robolectric records
 * activities started for result but does not launch them, so started() builds the next screen from
 * the starter's recorded intent. Results travel back only through returnResult() or
 * pickGoogleAccount(). Before each test the host is booted and two Google accounts with tokens are
 * registered. Background work is awaited with waitFor, and dialogs are dismissed with their
 * positive button.
 */
package com.motorola.ccc.sso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.GoogleAuthenticator;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.app.AccountDetailsActivity;
import com.motorola.ccc.sso.app.ReLoginAccountActivity;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.ccc.sso.ui.motorola.ChangePasswordActivity;
import com.motorola.ccc.sso.ui.motorola.ConfirmPasswordActivity;
import com.motorola.ccc.sso.ui.motorola.ResetPasswordActivity;
import com.motorola.ccc.sso.ui.motorola.SignUpActivity;
import com.motorola.host.AndroidHost;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The account screens, each started by its own intent, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AndroidHost {

    /**
     * Shadow of the app's AccountManager, holding the Google authenticator and the two accounts
     * added before each test.
     */
    private ShadowAccountManager mGoogle;

    @Before
    public void bootWithGoogleAccounts() throws Exception {
        // Every test depends on a booted host; a failed boot stops the test here, before any
        // account is registered.
        assertTrue(boot());
        mGoogle = shadowOf(AccountManager.get(app));
        mGoogle.addAuthenticator(GoogleAuthenticator.GOOGLE_ACCOUNT_TYPE);
        for (String name : new String[] {"bob@gmail.com", "carl@gmail.com"}) {
            Account account = new Account(name, GoogleAuthenticator.GOOGLE_ACCOUNT_TYPE);
            mGoogle.addAccount(account);
            // Each account's token is gtoken- followed by its name. signInWithGoogle expects that
            // value, and signedInWithGoogle signs in with it.
            AccountManager.get(app).setAuthToken(account, GoogleAuthenticator.GOOGLE_AUTH_TOKEN_TYPE, "gtoken-" + name);
        }
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        cloud.addUser("ann@example.com", "Ann", "secret1", true);
        MultiProviderLoginActivity screen = open(MultiProviderLoginActivity.class, null);

        // Only a password is filled in, so the click must show the email error.
        type(screen, R.id.password, "secret1");
        screen.findViewById(R.id.moto_sign_in_button).performClick();
        // This attempt sent no login request: the two posts counted at the end come from the two
        // attempts below.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.email_error).getVisibility());

        type(screen, R.id.email, "ann@example.com");
        type(screen, R.id.password, "wrong12");
        screen.findViewById(R.id.moto_sign_in_button).performClick();
        // A wrong password shows the sign-in error once the reply arrives, and no account is
        // stored.
        assertTrue(waitFor(() -> screen.findViewById(R.id.moto_sign_in_error).getVisibility() == View.VISIBLE));
        assertNull(account());

        type(screen, R.id.password, "secret1");
        screen.findViewById(R.id.moto_sign_in_button).performClick();
        assertTrue(waitFor(screen::isFinishing));
        // A successful sign-in finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(cloud.getUserId("ann@example.com"), account().getUserId());
        assertTrue(account().isCachedMotoAuthTokenValid());
        // Two login posts, for the wrong and the right password; the empty-email click never
        // reached the cloud.
        assertEquals(2, requests("POST", "/v1/gui/login.json"));
    }

    @Test
    public void signUp() throws Exception {
        cloud.addUser("taken@example.com", "Tom", "secret1", true);
        SignUpActivity screen = open(SignUpActivity.class, null);
        type(screen, R.id.name, "Dora");
        type(screen, R.id.email, "taken@example.com");
        type(screen, R.id.password, "secret2");
        screen.findViewById(R.id.sign_up_button).performClick();
        // A login already held by another user shows the email error once the cloud answers.
        assertTrue(waitFor(() -> screen.findViewById(R.id.email_error).getVisibility() == View.VISIBLE));

        type(screen, R.id.email, "dora@example.com");
        screen.findViewById(R.id.sign_up_button).performClick();
        // A successful sign-up shows a dialog, and the screen is checked finished only after the
        // dialog is dismissed.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        closeDialog();
        assertTrue(screen.isFinishing());
        assertEquals("Dora", account().getUserName());
        assertEquals(cloud.getUserId("dora@example.com"), account().getUserId());
        assertTrue(cloud.getMailsSent().contains("verify:dora@example.com"));
    }

    @Test
    public void resetPassword() throws Exception {
        cloud.addUser("ann@example.com", "Ann", "secret1", true);
        // The login arrives as the login extra of the starting intent, so pressing send is all the
        // user does.
        ResetPasswordActivity screen = open(ResetPasswordActivity.class,
                new Intent().putExtra("login", "ann@example.com"));
        screen.findViewById(R.id.send_email_button).performClick();
        assertTrue(waitFor(() -> cloud.getMailsSent().contains("reset:ann@example.com")));
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        closeDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changePassword() throws Exception {
        signedIn("ann@example.com", "secret1");
        String oldToken = account().getCachedMotoAuthToken();
        ChangePasswordActivity screen = open(ChangePasswordActivity.class, null);
        // Both password editors contain the same inner ids, password and password_error, so fields
        // are looked up inside each editor view.
        View current = screen.findViewById(R.id.current_password_editor);
        View next = screen.findViewById(R.id.new_password_editor);

        ((EditText) current.findViewById(R.id.password)).setText("secret1");
        ((EditText) next.findViewById(R.id.password)).setText("secret1");
        screen.findViewById(R.id.change_password_button).performClick();
        // Using the same password for both fields shows the new-password error without a request;
        // the two change posts counted at the end come from the later clicks.
        assertEquals(View.VISIBLE, next.findViewById(R.id.password_error).getVisibility());

        ((EditText) current.findViewById(R.id.password)).setText("wrong12");
        ((EditText) next.findViewById(R.id.password)).setText("secret2");
        screen.findViewById(R.id.change_password_button).performClick();
        // A wrong current password shows that editor's error after the cloud refuses it.
        assertTrue(waitFor(() -> current.findViewById(R.id.password_error).getVisibility() == View.VISIBLE));

        ((EditText) current.findViewById(R.id.password)).setText("secret1");
        screen.findViewById(R.id.change_password_button).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // A successful change has replaced the cached token; cachedToken gives null instead of
        // throwing if the read fails.
        assertFalse(oldToken.equals(cachedToken()));
        closeDialog();
        assertTrue(screen.isFinishing());
        // Two change posts: the wrong current password and the successful one.
        assertEquals(2, requests("POST", "/v2/gui/password/change.json"));
    }

    @Test
    public void signInWithGoogle() throws Exception {
        // the create-account entry: its sign-in button, the account picker, the token, the sign-in
        Activity intro = open(MotoAccountManager.get(app).newCreateAccountIntent(null, null, false));
        intro.findViewById(R.id.google_sign_in_button).performClick();
        // The intro screen starts the account-selection screen. After the pick, that screen starts
        // the auth screen. Results are then passed back by hand in reverse order.
        Activity select = started(intro);
        pickGoogleAccount(select, "bob@gmail.com");
        Activity auth = started(select);
        assertTrue(waitFor(auth::isFinishing));
        returnResult(auth, select);
        assertTrue(waitFor(select::isFinishing));
        returnResult(select, intro);

        assertTrue(intro.isFinishing());
        assertEquals(MotoAccount.Provider.Google, account().getProvider());
        assertEquals("bob@gmail.com", account().getLogin());
        assertEquals("gtoken-bob@gmail.com", account().getCachedProviderAuthToken());
        // bob had no Moto ID: the sign-in found none and the screen created it
        assertEquals(cloud.getUserId("bob@gmail.com"), account().getUserId());
        // One user-creation post: signing in with bob's token found no Moto account, so the screen
        // created one.
        assertEquals(1, requests("POST", "/v2/gui/user.json"));
    }

    @Test
    public void accountSettingsSignUpVerifySignOutSignInChangePassword() throws Exception {
        // Kept as a controller so the test can pause and resume the settings screen after the
        // screens it started have finished.
        ActivityController<MainSettingsActivity> settings = Robolectric.buildActivity(MainSettingsActivity.class,
                MotoAccountManager.get(app).newAccountSettingsIntent()).setup();
        Activity screen = settings.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setup_panel).getVisibility());

        // sign up from the sign-in screen
        screen.findViewById(R.id.create_account_button).performClick();
        Activity login = started(screen);
        login.findViewById(R.id.moto_sign_up_button).performClick();
        Activity signUp = started(login);
        type(signUp, R.id.name, "Dora");
        type(signUp, R.id.email, "dora@example.com");
        type(signUp, R.id.password, "secret1");
        signUp.findViewById(R.id.sign_up_button).performClick();
        // dialogShown also requires the dialog to be showing, so a dialog dismissed earlier does
        // not count.
        assertTrue(waitFor(AccountScreensTest::dialogShown));
        closeDialog();
        // The sign-up result goes back to the sign-in screen, which must finish in turn.
        returnResult(signUp, login);
        assertTrue(login.isFinishing());
        // The panel checks that follow rely on the settings screen rereading the account when it
        // is paused and resumed.
        settings.pause().resume();
        assertEquals(View.GONE, screen.findViewById(R.id.setup_panel).getVisibility());
        assertEquals("dora@example.com", ((TextView) screen.findViewById(R.id.login)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.verification_panel).getVisibility());

        screen.findViewById(R.id.resend_email_button).performClick();
        // Two verify mails: one from the sign-up and one from the resend button.
        assertTrue(waitFor(() -> Collections.frequency(cloud.getMailsSent(), "verify:dora@example.com") == 2));
        assertTrue(waitFor(AccountScreensTest::dialogShown));
        closeDialog();

        String deviceId = deviceId();
        String userId = account().getUserId();
        // Sign-out first asks for confirmation, and closing that dialog with its positive button
        // confirms it.
        screen.findViewById(R.id.sign_out_button).performClick();
        closeDialog();
        // The setup panel returns once the sign-out has gone through; after that the local account
        // is gone and the cloud link is removed.
        assertTrue(waitFor(() -> screen.findViewById(R.id.setup_panel).getVisibility() == View.VISIBLE));
        assertNull(account());
        assertFalse(cloud.isAssociated(deviceId, userId));

        // the person verified the account by the mail's link, then signs in again
        cloud.setVerified(userId, true);
        screen.findViewById(R.id.create_account_button).performClick();
        Activity signIn = started(screen);
        type(signIn, R.id.email, "dora@example.com");
        type(signIn, R.id.password, "secret1");
        signIn.findViewById(R.id.moto_sign_in_button).performClick();
        assertTrue(waitFor(signIn::isFinishing));
        settings.pause().resume();
        // The account was verified in the cloud before the new sign-in, so the verification panel
        // is hidden after resuming.
        assertEquals(View.GONE, screen.findViewById(R.id.verification_panel).getVisibility());

        menu(screen, R.string.motoid_change_password_menu);
        Activity change = started(screen);
        // Typed into each editor's nested password field through the View overload of type.
        type(change.findViewById(R.id.current_password_editor), "secret1");
        type(change.findViewById(R.id.new_password_editor), "secret2");
        change.findViewById(R.id.change_password_button).performClick();
        assertTrue(waitFor(AccountScreensTest::dialogShown));
        closeDialog();
        assertTrue(change.isFinishing());
        // Only one change post here, since the current password was right on the first try.
        assertEquals(1, requests("POST", "/v2/gui/password/change.json"));
    }

    @Test
    public void changeAccountFromSettings() throws Exception {
        signedInWithGoogle("bob@gmail.com");
        String deviceId = deviceId();
        String userId = account().getUserId();
        assertTrue(cloud.isAssociated(deviceId, userId));

        Activity settings = open(MotoAccountManager.get(app).newAccountSettingsIntent());
        menu(settings, R.string.motoid_change_account);
        Activity change = started(settings);
        Activity select = started(change);
        // Picks the second registered account, carl, from the selection screen started by the
        // change screen.
        pickGoogleAccount(select, "carl@gmail.com");

        // the old account is signed out first, then the new one asked for its token
        assertTrue(waitFor(() -> account() == null));
        assertFalse(cloud.isAssociated(deviceId, userId));
        // The token request for the new account carries its address in the email extra. Cancelling
        // it finishes the selection screen.
        IntentForResult auth = shadowOf(select).getNextStartedActivityForResult();
        assertEquals("carl@gmail.com", auth.intent.getStringExtra("email"));
        shadowOf(select).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
        assertTrue(select.isFinishing());
    }

    @Test
    public void reLoginWhenTokenIsStale() throws Exception {
        signedInWithGoogle("bob@gmail.com");
        // Only the locally cached Moto token is marked invalid; the Google token set up before the
        // test stays in place.
        account().invalidateMotoAuthToken();
        assertFalse(account().isCachedMotoAuthTokenValid());

        Activity relogin = open(ReLoginAccountActivity.class, null);
        // The re-login screen starts the Google auth screen, whose result must restore a valid
        // Moto token.
        Activity auth = started(relogin);
        assertTrue(waitFor(auth::isFinishing));
        returnResult(auth, relogin);

        assertTrue(relogin.isFinishing());
        assertTrue(account().isCachedMotoAuthTokenValid());
        assertNotNull(sent("com.motorola.ccc.sso.action.ACCOUNT_VALIDATION_REQUESTED"));
        // Two login posts: the sign-in from signedInWithGoogle and the re-login.
        assertEquals(2, requests("POST", "/v1/gui/login.json"));
    }

    @Test
    public void screensOpenAndConfirmPasswordSignsInAgain() throws Exception {
        // Signed-out screens must open without finishing at once.
        assertFalse(open(MultiProviderLoginActivity.class, null).isFinishing());
        assertFalse(open(SignUpActivity.class, null).isFinishing());
        assertFalse(open(ResetPasswordActivity.class, null).isFinishing());
        signedIn("ann@example.com", "secret1");
        // Screens that need an account are opened only after the sign-in.
        for (Class<? extends Activity> c : new Class[] {ChangePasswordActivity.class,
                PrivacyConsentActivity.class, AccountDetailsActivity.class}) {
            assertFalse(c.getSimpleName(), open(c, null).isFinishing());
        }

        // With the token invalid, the confirm screen shows the stored login, and the right
        // password restores a valid token.
        account().invalidateMotoAuthToken();
        ConfirmPasswordActivity confirm = open(ConfirmPasswordActivity.class, null);
        assertEquals("ann@example.com", ((TextView) confirm.findViewById(R.id.email)).getText().toString());
        type(confirm, R.id.password, "secret1");
        confirm.findViewById(R.id.sign_in_button).performClick();
        assertTrue(waitFor(confirm::isFinishing));
        assertTrue(account().isCachedMotoAuthTokenValid());
    }

    // ---- the user's and Android's part ----

    private <T extends Activity> T open(Class<T> screen, Intent extras) {
        // An explicit intent for the class; extras are copied onto it so the screen reads them as
        // launch extras, and null means none.
        Intent intent = new Intent(app, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() runs the activity through create, start and resume, so its views can be found
        // and clicked.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private Activity open(Intent intent) throws Exception {
        // The intent must name a component, because the class is loaded by that name.
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next activity started from the app, as Android starts it. */
    private Activity started(Activity screen) throws Exception {
        // Takes the next start-for-result recorded on the starter's shadow. Each call consumes one
        // entry, so repeated calls walk through the starts in order.
        return open(shadowOf(screen).getNextStartedActivityForResult().intent);
    }

    /** Android's account picker returns the chosen Google account. */
    private void pickGoogleAccount(Activity screen, String name) {
        // The picker itself is never built. Its request is taken from the queue and answered with
        // the chosen name under KEY_ACCOUNT_NAME.
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
    }

    /** Android hands a finished activity's result to the one that started it. */
    private void returnResult(Activity from, Activity to) {
        // Passes from's launch intent, which started() took from to's recorded start, so the
        // shadow can pair the result with that request; the code and data are whatever from set
        // before finishing.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * For the password editor views, which nest their own password field.
     */
    private static void type(View editor, String text) {
        ((EditText) editor.findViewById(R.id.password)).setText(text);
    }

    /** Opens the screen's action-bar menu and picks the item with this title. */
    private static void menu(Activity screen, int title) {
        screen.findViewById(R.id.action_bar_menu).performClick();
        // The popup opened by the click is the latest one the shadow recorded.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Compares titles with the resolved string resource and fires the listener for every
            // item whose title matches.
            if (screen.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
    }

    private static boolean dialogShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null before any dialog has been created; isShowing excludes an earlier dialog that is
        // already dismissed.
        return dialog != null && dialog.isShowing();
    }

    private void closeDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the click before the test continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private MotoAccount account() {
        // Null when no account is stored, which the tests use to check sign-out and failed
        // sign-ins.
        return MotoAccountManager.get(app).getAccount();
    }

    private String cachedToken() {
        try {
            return account().getCachedMotoAuthToken();
        } catch (Exception e) {
            // A getter that throws yields null here instead of an error in the test.
            return null;
        }
    }

    private String deviceId() {
        return setting(com.motorola.blur.service.blur.Configuration.MMAPI_DEVICE_ID);
    }

    private void signedIn(String login, String password) throws Exception {
        // Adds the user to the cloud under the name Ann, whatever the login.
        cloud.addUser(login, "Ann", password, true);
        // The reply from this fresh client is not read; the test waits until the account is stored
        // instead.
        new UserAuthClient(app).loginUser(login, password);
        assertTrue(waitFor(() -> account() != null));
    }

    private void signedInWithGoogle(String login) throws Exception {
        // No password: the user signs in with the token registered before the test, gtoken-
        // followed by the login.
        cloud.addUser(login, "Bob", null, true);
        new UserAuthClient(app).loginUser(login, "gtoken-" + login, MotoAccount.Provider.Google);
        assertTrue(waitFor(() -> account() != null));
    }
}
