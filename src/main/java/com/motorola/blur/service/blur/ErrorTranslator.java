/*
 * Maps HTTP status codes and caught exceptions onto ErrorCodes, whose fixed integers are what
 * other components receive. Unmatched statuses, unmatched exceptions and null all end as
 * UnknownError. ErrorCodes turns a received integer back into a constant with fromValue, and
 * writes log text with toLogString.
 */
package com.motorola.blur.service.blur;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import javax.net.ssl.SSLException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * Turns HTTP statuses and exceptions into the error codes that travel in intents and parcels.
 */
public class ErrorTranslator {

    /** The int values are fixed: they are sent between components. */
    public enum ErrorCodes {
        None(0),
        UnknownError(1),
        ProtocolError(2),
        NullPointerError(3),
        InvalidTokenError(4),
        InvalidCredsError(5),
        InvalidSessionError(6),
        SessionExpiredError(7),
        ForbiddenError(8),
        UnauthorizedError(9),
        NotAllowedError(10),
        InvalidAppIdError(11),
        BadRequestError(12),
        InvalidParamsError(13),
        IllegalLengthError(14),
        NotFoundError(15),
        AlreadyExists(16),
        WrongDevice(17),
        CancelledError(18),
        ShutdownError(19),
        NotInitializedError(20),
        ResponseFinishedError(21),
        RadioDownError(22),
        ServiceDownError(23),
        ServiceUnavailableError(24),
        ServiceBusyError(25),
        InternalServerError(26),
        InternalError(27),
        ExternalServerError(28),
        NoServerResponseError(29),
        SocketTimeoutError(30),
        ConnectTimeoutError(31),
        OperationTimeoutError(32),
        SSLError(33),
        IOError(34),
        ProviderAuthError(35),
        AccountNotFound(36),
        AccountDeletedError(37),
        AccountLockedError(38),
        AccountDisabledError(39),
        AccountUnverifiedError(40),
        AccountRestoreError(41),
        InvalidNameFormatError(42),
        InvalidPasswordFormatError(43),
        TooManyError(44),
        InvalidVerificationCode(45),
        PasswordMismatchError(46);

        /**
         * The wire value that toValue and fromValue convert; it is kept apart from ordinal so
         * reordering the constants cannot change it.
         */
        private final int mValue;

        ErrorCodes(int value) {
            mValue = value;
        }

        public int toValue() {
            return mValue;
        }

        /** The code with this value, or null if there is none. */
        public static ErrorCodes fromValue(int value) {
            // A linear scan over all constants. Example: 14 returns IllegalLengthError, and 99 or
            // -1 returns null.
            for (ErrorCodes code : values()) {
                if (code.mValue == value) {
                    return code;
                }
            }
            return null;
        }

        public String toLogString() {
            // Example: ServiceBusyError gives "ServiceBusyError(25)".
            return name() + "(" + mValue + ")";
        }
    }

    /**
     * Example: 503 returns ServiceUnavailableError. Statuses not listed, such as 200, 429 or 501,
     * return UnknownError.
     */
    public static ErrorCodes toErrorCode(int httpStatus) {
        switch (httpStatus) {
            case 400:
                return ErrorCodes.BadRequestError;
            case 401:
                return ErrorCodes.UnauthorizedError;
            case 403:
                return ErrorCodes.ForbiddenError;
            case 404:
                return ErrorCodes.NotFoundError;
            case 409:
                return ErrorCodes.AlreadyExists;
            case 500:
                return ErrorCodes.InternalServerError;
            // Bad gateway, service unavailable and gateway timeout are all treated as the service
            // being unavailable.
            case 502:
            case 503:
            case 504:
                return ErrorCodes.ServiceUnavailableError;
            default:
                return ErrorCodes.UnknownError;
        }
    }

    public static ErrorCodes toErrorCode(Exception e) {
        // Order matters: every network exception tested before the IOException branch is an
        // IOException subclass, and would map to IOError if that branch came first. A null e fails
        // every instanceof test and gives UnknownError.
        if (e instanceof SocketTimeoutException) {
            return ErrorCodes.SocketTimeoutError;
        } else if (e instanceof ConnectTimeoutException) {
            return ErrorCodes.ConnectTimeoutError;
        } else if (e instanceof SSLException) {
            return ErrorCodes.SSLError;
        } else if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return ErrorCodes.ServiceDownError;
        } else if (e instanceof NoHttpResponseException) {
            return ErrorCodes.NoServerResponseError;
        } else if (e instanceof BlurIllegalLengthException) {
            return ErrorCodes.IllegalLengthError;
        } else if (e instanceof BlurBadSignatureException || e instanceof JSONException) {
            return ErrorCodes.ProtocolError;
        } else if (e instanceof BlurOAuthException) {
            return ErrorCodes.InvalidTokenError;
        } else if (e instanceof IOException) {
            return ErrorCodes.IOError;
        } else if (e instanceof NullPointerException) {
            return ErrorCodes.NullPointerError;
        }
        return ErrorCodes.UnknownError;
    }
}
