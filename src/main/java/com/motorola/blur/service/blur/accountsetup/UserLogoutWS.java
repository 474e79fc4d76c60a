package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

/**
 * Reads com.motorola.blur.service.blur.accountsetup.logout.resp, which the user auth service
 * sends after a logout.
 */
public class UserLogoutWS {

    public static class Response {
        private final int mStatusCode;

        public Response(Intent intent) {
            mStatusCode = intent.getIntExtra("statusCode", ErrorCodes.NullPointerError.toValue());
        }

        /** 0 for success, otherwise an ErrorCodes value. */
        public int getStatusCode() {
            return mStatusCode;
        }
    }
}
