package com.motorola.ccc.sso.accounts;

/**
 * Storage behind MotoAccountManager. There are three: private preferences, the system
 * AccountManager and the external API of the proxy application.
 */
interface MotoAccountHelper {

    enum AccountAccess { Private, System, External }

    interface AccountChangeCallbacks {
        void onAccountCreated(String login);

        void onAccountRemoved(String login);
    }

    AccountAccess whatAccountAccess();

    void setAccountChangeCallbacks(AccountChangeCallbacks callbacks);

    boolean accountExists();

    void checkAccount();

    MotoAccount getAccount(MotoAccountManager manager);

    boolean createAccount(MotoAccount.AccountData accountData);

    boolean removeAccount();

    String getAccountData(String login, String key) throws AccountNotFoundException;

    void setAccountData(String login, String key, String value) throws AccountNotFoundException;
}
