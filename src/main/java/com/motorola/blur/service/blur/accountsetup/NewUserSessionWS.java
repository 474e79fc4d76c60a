package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

/**
 * Reads com.motorola.blur.service.blur.accountsetup.newsession.resp, which the user auth service
 * sends after a login or an account creation.
 */
public class NewUserSessionWS {

    public static class Response {
        private final int mStatusCode;
        private final String mExtra;

        public Response(Intent intent) {
            mStatusCode = intent.getIntExtra("statusCode", ErrorCodes.NullPointerError.toValue());
            mExtra = intent.getStringExtra("extra");
        }

        /** 0 for success, otherwise an ErrorCodes value. */
        public int getStatusCode() {
            return mStatusCode;
        }

        /** Null when the response carries no extra. */
        public String getExtra() {
            return mExtra;
        }
    }
}
