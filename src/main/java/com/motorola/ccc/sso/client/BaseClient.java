/*
 * Defines the common shape of every request and response that travels as an Intent. A request
 * carries a generated id, and a response echoes that id along with an error code. Each side can be
 * rebuilt from its Intent and checked with isValid. Subclasses add their own extras by calling
 * super.toIntent() first and then appending, and read them back in an Intent constructor that
 * chains to the one here. Callers pair a response with its request by comparing ids through
 * matches.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

public class BaseClient {

    private BaseClient() {
    }

    public static abstract class Request {

        protected static final String KEY_REQUEST_ID = "requestId";

        protected static final String KEY_LOGIN = "login";
        protected static final String KEY_PASSWORD = "password";
        protected static final String KEY_NEW_PASSWORD = "newPassword";
        protected static final String KEY_PROVIDER = "provider";
        protected static final String KEY_USER_NAME = "userName";
        protected static final String KEY_PROVIDER_AUTH_TOKEN = "providerAuthToken";

        /**
         * Process-wide counter behind generateNewId, starting at 1 so the first id handed out is
         * "id:1".
         */
        private static int sUid = 1;

        /**
         * Returns the counter's current value and then advances it: the first call gives "id:1"
         * and leaves the counter at 2, and the next call gives "id:2".
         */
        protected static String generateNewId() {
            return "id:" + sUid++;
        }

        /**
         * Null-tolerant form used before sending, so a null request counts as invalid instead of
         * throwing.
         */
        public static boolean isValid(Request req) {
            return (req != null) && req.isValid();
        }

        private final String mId;

        protected Request(String id) {
            mId = id;
        }

        /**
         * Reads the id that toIntent wrote; a missing extra leaves a null id, which isValid
         * rejects.
         */
        protected Request(Intent intent) {
            mId = intent.getStringExtra(KEY_REQUEST_ID);
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(mId);
        }

        /**
         * Writes the action and the id; subclasses append their own fields to the Intent returned
         * here.
         */
        protected Intent toIntent() {
            final Intent intent = new Intent(getAction());
            intent.putExtra(KEY_REQUEST_ID, getId());
            return intent;
        }

        public abstract String getAction();

        public String getId() {
            return mId;
        }

        /**
         * True when the response's request id equals this request's id; a null response gives
         * false.
         */
        public boolean matches(Response res) {
            return res != null && TextUtils.equals(res.getRequestId(), getId());
        }

        /**
         * Each subclass builds its own matching response type, which inherits this request's id.
         */
        public abstract Response createResponse(ErrorCodes errorCode);

        @Override
        public String toString() {
            return getClass().getCanonicalName() + " (" + getId() + ")";
        }
    }

    public static abstract class Response {

        protected static final String KEY_REQUEST_ID = "requestId";
        protected static final String KEY_ERROR_CODE = "errorCode";

        protected static final String KEY_LOGIN = "login";
        protected static final String KEY_MOTO_AUTH_TOKEN = "motoAuthToken";
        protected static final String KEY_CHANGED = "changed";

        public static boolean isValid(Response res) {
            return (res != null) && res.isValid();
        }

        public static String getRequestId(Intent intent) {
            return (intent != null) ? intent.getStringExtra(KEY_REQUEST_ID) : null;
        }

        private final String mRequestId;
        private ErrorCodes mError;

        /**
         * Copies the request's id so that matches on either side pairs the two objects.
         */
        protected Response(Request req, ErrorCodes errorCode) {
            mRequestId = req.getId();
            mError = errorCode;
        }

        protected Response(Intent intent) {
            mRequestId = intent.getStringExtra(KEY_REQUEST_ID);
            // A missing error extra is read as NullPointerError, so an Intent without one is never
            // treated as a success.
            final int eCode = intent.getIntExtra(KEY_ERROR_CODE, ErrorCodes.NullPointerError.toValue());
            mError = ErrorCodes.fromValue(eCode);
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(mRequestId);
        }

        protected Intent toIntent() {
            final Intent intent = new Intent(getAction());
            intent.putExtra(KEY_REQUEST_ID, getRequestId());
            intent.putExtra(KEY_ERROR_CODE, getError().toValue());
            return intent;
        }

        public abstract String getAction();

        public String getRequestId() {
            return mRequestId;
        }

        public boolean matches(Request req) {
            return (req != null) && TextUtils.equals(req.getId(), getRequestId());
        }

        /**
         * Falls back to NullPointerError when no code is stored, so callers get a non-null value;
         * isSuccess compares the raw field, so a null code also counts as failure.
         */
        public ErrorCodes getError() {
            return (mError != null) ? mError : ErrorCodes.NullPointerError;
        }

        protected void setError(ErrorCodes errorCode) {
            mError = errorCode;
        }

        /**
         * Only ErrorCodes.None counts as success; subclasses use this to decide whether to keep
         * their success-only fields.
         */
        public boolean isSuccess() {
            return mError == ErrorCodes.None;
        }

        @Override
        public String toString() {
            return getClass().getCanonicalName() + " (" + getRequestId() + ")";
        }
    }

}
