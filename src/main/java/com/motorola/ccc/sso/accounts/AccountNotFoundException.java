package com.motorola.ccc.sso.accounts;

/**
 * Thrown when the account is absent or its login does not match. The no-argument form still
 * carries a message, because callers log getMessage().
 */
public class AccountNotFoundException extends AccountException {
    public AccountNotFoundException() {
        super("account not found");
    }

    public AccountNotFoundException(final String message) {
        super(message);
    }
}
