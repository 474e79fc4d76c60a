/*
 * Checks how ChangePassword requests and responses travel inside intents. A request rebuilt from
 * its own intent keeps its id and new password. Parsing refuses an empty new password or an intent
 * for another action. A reply whose errorCode extra was removed reads as NullPointerError and
 * still matches the request that produced it.
 */
package com.motorola.ccc.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientRequestTest {

    @Test
    public void requestTravelsThroughItsIntentWithItsId() {
        ChangePassword.Request req = new ChangePassword.Request("old-pw", "new-pw");
        ChangePassword.Request back = ChangePassword.Request.fromIntent(req.toIntent());
        assertEquals(req.getId(), back.getId());
        assertEquals("new-pw", back.getNewPassword());
        // Two requests with equal passwords still get different ids, so an id marks one request,
        // not its content.
        assertNotEquals(req.getId(), new ChangePassword.Request("old-pw", "new-pw").getId());
    }

    @Test
    public void requestWithoutNewPasswordOrOfAnotherKindIsRefused() {
        assertNull(ChangePassword.Request.fromIntent(new ChangePassword.Request("old-pw", "").toIntent()));
        assertNull(ChangePassword.Request.fromIntent(new Intent(LogoutUser.Request.ACTION)));
    }

    @Test
    public void responseWithoutErrorCodeIsNoSuccess() {
        ChangePassword.Request req = new ChangePassword.Request("old-pw", "new-pw");
        Intent reply = req.createResponse(ErrorCodes.None).toIntent();
        assertEquals(ErrorCodes.None, ChangePassword.Response.fromIntent(reply).getError());
        // With the code gone, the response must not read as None, so a reply that lost its code
        // can never pass for success.
        reply.removeExtra("errorCode");
        ChangePassword.Response res = ChangePassword.Response.fromIntent(reply);
        assertEquals(ErrorCodes.NullPointerError, res.getError());
        assertEquals(true, req.matches(res));
    }
}
