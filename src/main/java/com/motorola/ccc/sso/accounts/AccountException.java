package com.motorola.ccc.sso.accounts;

/**
 * Base of the account errors. Callers catch it to handle a missing account and an auth failure
 * alike.
 */
public class AccountException extends Exception {
    public AccountException(final String message) {
        super(message);
    }
}
