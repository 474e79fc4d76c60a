/*
 * Maps the error names the cloud sends to a fixed enum so callers can switch on them. fromName
 * does a case-insensitive linear scan over the constants and never returns null.
 */
package com.motorola.blur.service.blur;

/**
 * The cloud's error names, as sent in the "error" field of a 403 reply.
 */
public class MMApiError {

    public enum ErrorType {
        NO_MATCHING_SERVICE,
        URI_MISSING_FORMAT_STRING,
        URI_FORMAT_STRING_ERROR,
        ACCESS_DENIED,
        MISSING_PARAMETER,
        INVALID_ARGUMENT,
        PAYLOAD_PARSING_ERROR,
        APP_BLOCKED,
        INVALID_APP,
        CACHE_ITEM_NOT_FOUND,
        UNSUPPORTED_HTTP_METHOD,
        OAUTH_HEADER_MISSING,
        OAUTH_VERSION_REJECTED,
        OAUTH_PARAMETER_ABSENT,
        OAUTH_PARAMETER_REJECTED,
        OAUTH_SIGNATURE_METHOD_REJECTED,
        OAUTH_INVALID_USED_NONCE,
        SIGNED_BODY_HASH_INVALID,
        SIGNED_PAYLOAD_BYTES_READ_ERROR,
        SIGNED_QUERY_STRING_PARAM_ERROR,
        OAUTH_SIGNATURE_INVALID,
        OAUTH_TIMESTAMP_REFUSED,
        RATE_LIMITED,
        INTERNAL_ERROR,
        OAUTH_CONSUMER_KEY_REFUSED,
        OAUTH_INVALID_CONSUMER_KEY,
        OAUTH_INVALID_EXPIRED_TOKEN,
        OAUTH_TOKEN_NOT_AUTHORIZED,
        OAUTH_NONCE_DUPLICATED_ERROR,
        INVALID_SESSION,
        /**
         * fromName returns this for a null or unrecognised name, so a new error name from the
         * server lands here rather than failing.
         */
        UNKNOWN;

        /** The type named name (any case); UNKNOWN for null and unknown names, never null. */
        public static ErrorType fromName(String name) {
            if (name != null) {
                for (ErrorType type : values()) {
                    // Names compare ignoring case, so "rate_limited" and "RATE_LIMITED" both give
                    // RATE_LIMITED; the first match in declaration order wins.
                    if (type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return UNKNOWN;
        }
    }
}
