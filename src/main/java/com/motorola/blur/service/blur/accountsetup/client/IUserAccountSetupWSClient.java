package com.motorola.blur.service.blur.accountsetup.client;

import com.motorola.blur.service.accounts.protocol.MotoAccount;

/**
 * Account setup requests of the account screens. Each request is answered by a broadcast:
 * com.motorola.blur.service.blur.accountsetup.newsession.resp for a login,
 * com.motorola.blur.service.blur.accountsetup.logout.resp for a logout.
 */
public interface IUserAccountSetupWSClient {
    void logoutUser();

    /**
     * Signs in with a provider token, or creates the account when info asks for CREATE.
     */
    void loginUser(String email, String token, String provider, MotoAccount.UserProfile profile,
            MotoAccount.AccountInfo info, boolean flag);
}
