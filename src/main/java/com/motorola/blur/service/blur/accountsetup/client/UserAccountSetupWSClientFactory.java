package com.motorola.blur.service.blur.accountsetup.client;

import android.content.Context;
import android.content.Intent;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.sso.client.BaseClient;
import com.motorola.ccc.sso.client.UserAuthClient;

/**
 * Gives the account setup client, which sends its requests through UserAuthClient. The user auth
 * service answers them with the account setup responses as well.
 */
public class UserAccountSetupWSClientFactory {
    private static final String PERMISSION = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

    public static IUserAccountSetupWSClient getClient(Context context) {
        return new UserAuthWSClient(context);
    }

    private static class UserAuthWSClient implements IUserAccountSetupWSClient {
        private final Context mContext;
        private final UserAuthClient mUserAuthClient;

        UserAuthWSClient(Context context) {
            mContext = context;
            mUserAuthClient = new UserAuthClient(context);
        }

        @Override
        public void logoutUser() {
            if (mUserAuthClient.logoutUser() == null) {
                sendInvalidParams("com.motorola.blur.service.blur.accountsetup.logout.resp");
            }
        }

        /**
         * The profile and the password are not sent: a provider token signs the user in or up.
         */
        @Override
        public void loginUser(String email, String token, String provider,
                MotoAccount.UserProfile profile, MotoAccount.AccountInfo info, boolean flag) {
            final com.motorola.ccc.sso.accounts.MotoAccount.Provider p =
                    com.motorola.ccc.sso.accounts.MotoAccount.Provider.fromString(provider);
            final BaseClient.Request request =
                    (info != null && info.getAction() == MotoAccount.AccountInfo.Action.CREATE) ?
                    mUserAuthClient.createUser(email, token, p) :
                    mUserAuthClient.loginUser(email, token, p);
            if (request == null) {
                sendInvalidParams("com.motorola.blur.service.blur.accountsetup.newsession.resp");
            }
        }

        /** A request that was not sent is answered at once, as the service would answer it. */
        private void sendInvalidParams(String action) {
            final Intent intent = new Intent(action);
            intent.putExtra("statusCode", ErrorCodes.InvalidParamsError.toValue());
            BSUtils.sendPrivateBroadcast(mContext, intent, PERMISSION);
        }
    }
}
