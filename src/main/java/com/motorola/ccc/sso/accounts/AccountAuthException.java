/*
 * Reports an account authentication failure and carries an AuthError, which pairs readable text
 * with a numeric code. A given AuthError supplies the exception message from its text. A plain
 * message falls back to UnknownError.
 */
package com.motorola.ccc.sso.accounts;

public class AccountAuthException extends AccountException {
    public enum AuthError {
        UnknownError("Unknown error", 0),
        RuntimeError("Runtime error", 1),
        NetworkError("Network error", 2),
        UserInteractionNeeded("User interaction needed", 3),
        OperationAborted("Operation aborted", 4),
        OperationTimeout("Operation timeout", 5),
        ProviderAccountNotFound("Provider account not found", 6),
        AppAccountNotFound("Application account not found", 7),
        AccountNotVerified("Account not verified", 8),
        ProviderNotSupported("Provider is not supported", 9);
        
        private String text;
        private int code;
        
        private AuthError(final String text, final int code) {
            this.text = text;
            this.code = code;
        }

        public String getText() {
            return text;
        }

        public int getCode() {
            return code;
        }
        
        /**
         * Scans values() in declaration order and returns the first entry with a matching code.
         * For example, 7 gives AppAccountNotFound, while 42 matches nothing and gives
         * UnknownError, as 0 also does.
         */
        public static AuthError fromCode(final int code) {
            for(final AuthError e: values()) {
                if (e.code == code) {
                    return e;
                }
            }
            return UnknownError;
        }
    }

    //-----------------------------------------------------------------------------------------------
    private AuthError error;

    //-----------------------------------------------------------------------------------------------
    public AccountAuthException(final AuthError error) {
        // The error must be non-null, since its text is read here; AppAccountNotFound yields
        // "account auth failed: Application account not found".
        super("account auth failed: " + error.text);
        this.error = error;
    }

    public AccountAuthException(final String message) {
        super(message);
        this.error = AuthError.UnknownError;
    }

    public AuthError getError() {
        return error;
    }
}
