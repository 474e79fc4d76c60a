/*
 * Drives the account services through the UserAuthClient from client(): sign-in, sign-up,
 * sign-out, verification, password reset and change, and token upkeep. Each test checks the
 * reply's error code, the locally stored account, the broadcasts sent and what the cloud recorded.
 * Each test seeds cloud users where it needs them, then requires boot() to succeed before any
 * client call. Account token getters that may block are called through offMain. Outcomes that
 * arrive later, such as broadcasts or notifications, are polled with waitFor.
 */
package com.motorola.ccc.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Intent;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.sso.SsoHost;
import com.motorola.ccc.sso.accounts.AccountAuthException;
import com.motorola.ccc.sso.accounts.GoogleAuthenticator;
import com.motorola.ccc.sso.accounts.MotoAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Moto ID sign-in services, asked through UserAuthClient and answered by the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SsoHost {
    /**
     * Kept in lower case. signInWithPassword signs in with mixed case and still expects exactly
     * this value in the ACCOUNT_ADDED broadcast.
     */
    private static final String LOGIN = "ann@example.com";

    @Test
    public void signInWithPassword() throws Exception {
        cloud.addUser(LOGIN, "Ann", "secret1", true);
        assertTrue(boot());
        // A wrong password fails with InvalidCredsError, and the next line checks that the failed
        // attempt stored no account.
        assertEquals(ErrorCodes.InvalidCredsError, error(client().loginUser(LOGIN, "wrong1")));
        assertNull(account());
        // Same login in different case with the right password; the reply's motoAuthToken extra
        // must equal the token cached on the stored account.
        Intent reply = answer(client().loginUser("Ann@Example.com", "secret1"));
        // Reads the raw int extra with -1 as default, so a reply without an errorCode extra fails
        // here instead of being parsed.
        assertEquals(ErrorCodes.None.toValue(), reply.getIntExtra("errorCode", -1));
        assertEquals(reply.getStringExtra("motoAuthToken"), account().getCachedMotoAuthToken());
        assertEquals("Ann", account().getUserName());
        assertEquals(LOGIN, sent("com.motorola.ccc.sso.action.ACCOUNT_ADDED").getStringExtra("login"));
        assertTrue(sent("com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED").getBooleanExtra("authenticated", false));
    }

    @Test
    public void signInWithGoogleToken() throws Exception {
        Account google = new Account("gil@gmail.com", GoogleAuthenticator.GOOGLE_ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(app);
        shadowOf(am).addAuthenticator(GoogleAuthenticator.GOOGLE_ACCOUNT_TYPE);
        shadowOf(am).addAccount(google);
        am.setAuthToken(google, GoogleAuthenticator.GOOGLE_AUTH_TOKEN_TYPE, "g-token");
        assertTrue(boot());
        // The token comes from GoogleAuthenticator reading the shadow AccountManager, so it is the
        // g-token set above.
        String token = offMain(() -> GoogleAuthenticator.get(app).getAuthToken("gil@gmail.com", null));
        // signed up with the token first (a Google sign-up needs no user name), then out
        assertEquals(ErrorCodes.None, error(client().createUser("gil@gmail.com", token, MotoAccount.Provider.Google)));
        assertEquals(ErrorCodes.None, error(client().logoutUser()));
        // Signing back in with the same Google token must find the Moto account that createUser
        // made for this login.
        assertEquals(ErrorCodes.None, error(client().loginUser("gil@gmail.com", token, MotoAccount.Provider.Google)));
        assertEquals(MotoAccount.Provider.Google, account().getProvider());
        assertEquals("g-token", account().getCachedProviderAuthToken());
        assertTrue(account().isCachedProviderAuthTokenValid());
        // upkeep: an expired Google token is renewed, and an expired Moto token signs in again with it
        am.setAuthToken(google, GoogleAuthenticator.GOOGLE_AUTH_TOKEN_TYPE, "g-token-2");
        // Both cached tokens are marked invalid, so the next getProviderAuthToken must ask the
        // AccountManager again and receive g-token-2.
        account().invalidateProviderAuthToken();
        account().invalidateMotoAuthToken();
        assertEquals("g-token-2", offMain(() -> account().getProviderAuthToken()));
        // Renewing the Moto token is not finished when the call returns, so the test polls until
        // an ACCOUNT_LOGIN_CHANGED broadcast reports authenticated.
        assertTrue(waitFor(() -> sent("com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED")
                .getBooleanExtra("authenticated", false)));
        assertTrue(account().isCachedMotoAuthTokenValid());
        // Two login posts: the explicit loginUser and the automatic sign-in with the renewed
        // Google token. The sign-up went to a different path.
        assertEquals(2, requests("POST", "/v1/gui/login.json"));
    }

    @Test
    public void signUpAndTakenEmail() throws Exception {
        assertTrue(boot());
        // For a password sign-up the user name comes first, then login and password, unlike the
        // Google form, which takes login, token and provider.
        Intent reply = answer(client().createUser("Ann", LOGIN, "secret1"));
        assertEquals(ErrorCodes.None.toValue(), reply.getIntExtra("errorCode", -1));
        assertEquals(reply.getStringExtra("motoAuthToken"), account().getCachedMotoAuthToken());
        assertEquals(cloud.getUserId(LOGIN), account().getUserId());
        // A fresh sign-up is stored as unverified and triggers a verify mail for the login.
        assertFalse(account().isVerified());
        assertTrue(cloud.getMailsSent().contains("verify:" + LOGIN));
        assertEquals(LOGIN, sent("com.motorola.ccc.sso.action.ACCOUNT_ADDED").getStringExtra("login"));
        // A second sign-up for the same login fails with AlreadyExists even with a different
        // password.
        assertEquals(ErrorCodes.AlreadyExists, error(client().createUser("Ann", LOGIN, "other12")));
    }

    @Test
    public void signOutThenSignInWithTheSamePassword() throws Exception {
        assertTrue(boot());
        signUp(LOGIN, "secret1");
        String userId = account().getUserId();
        // The device id from configuration must be linked to the user while signed in and unlinked
        // by logout.
        String deviceId = setting(Configuration.MMAPI_DEVICE_ID);
        assertTrue(cloud.isAssociated(deviceId, userId));
        assertEquals(ErrorCodes.None, error(client().logoutUser()));
        assertNull(account());
        assertFalse(cloud.isAssociated(deviceId, userId));
        assertEquals(LOGIN, sent("com.motorola.ccc.sso.action.ACCOUNT_REMOVED").getStringExtra("login"));
        // Logging out with no stored account answers AccountNotFound.
        assertEquals(ErrorCodes.AccountNotFound, error(client().logoutUser()));
        assertEquals(ErrorCodes.None, error(client().loginUser(LOGIN, "secret1")));
        // Signing in again yields the same user id: logout removed the local account and the
        // device link, but the cloud user remains.
        assertEquals(userId, account().getUserId());
        assertTrue(cloud.isAssociated(deviceId, userId));
    }

    @Test
    public void refreshTakesTheVerifiedState() throws Exception {
        assertTrue(boot());
        signUp(LOGIN, "secret1");
        cloud.setVerified(account().getUserId(), true);
        // The first sync picks up the verified flag and reports changed=true.
        assertTrue(answer(client().syncUserInfo()).getBooleanExtra("changed", false));
        assertTrue(account().isVerified());
        assertTrue(sent("com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED").getBooleanExtra("authenticated", false));
        // The default here is true, so only an explicit changed=false passes: a second sync with
        // nothing new must say so.
        assertFalse(answer(client().syncUserInfo()).getBooleanExtra("changed", true));
    }

    @Test
    public void verificationMailIsSentAgain() throws Exception {
        assertTrue(boot());
        signUp(LOGIN, "secret1");
        Intent reply = answer(client().verifyUser());
        assertEquals(ErrorCodes.None.toValue(), reply.getIntExtra("errorCode", -1));
        assertEquals(LOGIN, reply.getStringExtra("login"));
        // Counts equal entries: one verify mail from sign-up plus one from verifyUser gives 2.
        assertEquals(2, cloud.getMailsSent().stream().filter(("verify:" + LOGIN)::equals).count());
    }

    @Test
    public void forgottenPasswordMail() throws Exception {
        cloud.addUser(LOGIN, "Ann", "secret1", true);
        assertTrue(boot());
        assertEquals(ErrorCodes.None, error(client().resetPassword(LOGIN)));
        assertTrue(cloud.getMailsSent().contains("reset:" + LOGIN));
        // Resetting for a login the cloud does not know answers AccountNotFound.
        assertEquals(ErrorCodes.AccountNotFound, error(client().resetPassword("nobody@example.com")));
    }

    @Test
    public void changePasswordThenSignInWithTheNewOne() throws Exception {
        assertTrue(boot());
        String token = signUp(LOGIN, "secret1");
        assertEquals(ErrorCodes.InvalidCredsError, error(client().changePassword("wrong1", "secret2")));
        assertEquals(ErrorCodes.None, error(client().changePassword("secret1", "secret2")));
        // A successful change replaces the cached Moto token with a new one.
        assertNotEquals(token, account().getCachedMotoAuthToken());
        assertEquals(ErrorCodes.None, error(client().syncUserInfo())); // the new token is the valid one
        assertEquals(ErrorCodes.None, error(client().logoutUser()));
        // After the change the old password is refused and only the new one signs in.
        assertEquals(ErrorCodes.InvalidCredsError, error(client().loginUser(LOGIN, "secret1")));
        assertEquals(ErrorCodes.None, error(client().loginUser(LOGIN, "secret2")));
    }

    @Test
    public void staleTokenIsRefusedAndTheUserAskedToSignInAgain() throws Exception {
        cloud.addUser(LOGIN, "Ann", "secret1", true);
        assertTrue(boot());
        // Sign in, then confirm that getMotoAuthToken hands back the token from the reply while it
        // is still valid.
        String token = answer(client().loginUser(LOGIN, "secret1")).getStringExtra("motoAuthToken");
        assertEquals(token, offMain(() -> account().getMotoAuthToken()));
        cloud.signInElsewhere(LOGIN);
        // After cloud.signInElsewhere the held token is refused, and the client reports
        // InvalidTokenError.
        assertEquals(ErrorCodes.InvalidTokenError, error(client().syncUserInfo()));
        // the app marks the token expired and posts the sign-in notification
        assertTrue(waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).size() == 1));
        assertFalse(account().isCachedMotoAuthTokenValid());
        assertFalse(sent("com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED").getBooleanExtra("authenticated", true));
        // getMotoAuthToken must throw AccountAuthException with UserInteractionNeeded. The
        // AssertionError is not caught by that catch, so a returned token fails the test.
        try {
            offMain(() -> account().getMotoAuthToken());
            throw new AssertionError("a stale token was handed out");
        } catch (AccountAuthException e) {
            assertEquals(AccountAuthException.AuthError.UserInteractionNeeded, e.getError());
        }
    }

    @Test
    public void serverErrorsMapToErrorCodes() throws Exception {
        assertTrue(boot());
        // Each row gives HTTP status, body and expected ErrorCodes name. Error names match in any
        // case (um_account_locked), ACCESS_DENIED maps to InvalidCredsError under 200 but
        // ForbiddenError under 403, and unknown names, a body with no error field or a body that
        // is not JSON give ProtocolError.
        String[][] cases = {
            {"200", "{\"error\":\"UM_ACCOUNT_EXISTS\"}", "AlreadyExists"},
            {"200", "{\"error\":\"um_account_locked\"}", "AccountLockedError"},
            {"200", "{\"error\":\"UM_ACCOUNT_DISABLED\"}", "AccountDisabledError"},
            {"200", "{\"error\":\"UM_ACCOUNT_NOT_FOUND\"}", "AccountNotFound"},
            {"200", "{\"error\":\"UM_INVALID_ARGUMENTS\"}", "InvalidParamsError"},
            {"200", "{\"error\":\"UM_INVALID_NAME\"}", "InvalidNameFormatError"},
            {"200", "{\"error\":\"UM_INVALID_CREDENTIALS\"}", "InvalidCredsError"},
            {"200", "{\"error\":\"ACCESS_DENIED\"}", "InvalidCredsError"},
            {"200", "{\"error\":\"UM_INVALID_SESSION\"}", "InvalidTokenError"},
            {"200", "{\"error\":\"UM_ACCOUNT_UNVERIFIED\"}", "AccountUnverifiedError"},
            {"200", "{\"error\":\"UM_SERVER_ERROR\"}", "InternalServerError"},
            {"200", "{\"error\":\"SOMETHING_NEW\"}", "ProtocolError"},
            {"200", "{\"status\":\"OK\"}", "ProtocolError"},
            {"200", "not json", "ProtocolError"},
            {"403", "{\"error\":\"ACCESS_DENIED\"}", "ForbiddenError"},
            {"500", "busy", "InternalServerError"},
        };
        for (String[] c : cases) {
            // Sets the row's status and body as the answer for the forgot-password path, which
            // resetPassword posts to.
            cloud.failNext("/v2/gui/password/forgot.json", Integer.parseInt(c[0]), c[1]);
            // The body is the assertion message, so a failing row can be told apart from the
            // others.
            assertEquals(c[1], ErrorCodes.valueOf(c[2]), error(client().resetPassword(LOGIN)));
        }
        // a session for another login is not taken
        cloud.failNext("/v1/gui/login.json", 200, "{\"error\":\"OK\",\"session\":{\"userId\":\"u1\",\"authToken\":\"t1\","
                + "\"userInfo\":{\"login\":\"eve@example.com\",\"profile\":{\"userName\":\"Eve\",\"verificationStatus\":\"Verified\"}}}}");
        // The reply looks successful but carries a session for a different login, so it is refused
        // as ProtocolError and no account is stored.
        assertEquals(ErrorCodes.ProtocolError, error(client().loginUser(LOGIN, "secret1")));
        assertNull(account());
    }
}
