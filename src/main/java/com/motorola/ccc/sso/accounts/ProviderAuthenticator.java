package com.motorola.ccc.sso.accounts;

import android.content.Intent;

/**
 * Signs in to the identity provider behind a MotoAccount and keeps its token.
 */
public interface ProviderAuthenticator {
    /** Intent of the screen that signs in to the provider account. */
    Intent newAccountLoginIntent(String login);

    /** Intent of the screen that authenticates the provider account again. */
    Intent newAccountAuthIntent(String login);

    boolean isSupported();

    boolean accountExists(String login);

    /** Lifetime of a provider token, in milliseconds, greater than 0. */
    long getAuthTokenValidityInterval();

    String getAuthToken(String account, String oldToken)
            throws AccountNotFoundException, AccountAuthException;
}
