/*
 * Handles device-management broadcasts. Every call first starts BlurServiceMother. On a Moto
 * device it then forwards the same intent to DeviceManagementNotifierService; on any other device
 * it disables the Moto-only components instead. Disabling runs on a separate thread over 38
 * component classes gathered into five groups. This receiver is not among them, so it keeps
 * getting later broadcasts and repeats the disabling each time.
 */
package com.motorola.ccc.devicemanagement;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.SharedSettingsReceiver;
import com.motorola.blur.service.blur.personalization.PersonalizationReceiver;
import com.motorola.blur.service.blur.personalization.PersonalizationService;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.cce.email.EmailService;
import com.motorola.ccc.cce.email.ExternalOptInReceiver;
import com.motorola.ccc.cce.email.MarketingOptInInitializer;
import com.motorola.ccc.cce.email.MarketingOptInSubmitter;
import com.motorola.ccc.devicemanagement.setup.AccountSetupActivity;
import com.motorola.ccc.devicemanagement.setup.AccountSetupOptOutActivity;
import com.motorola.ccc.devicemanagement.setup.DeviceAdminAddActivity;
import com.motorola.ccc.devicemanagement.setup.DeviceAdminSetupActivity;
import com.motorola.ccc.devicemanagement.setup.DeviceAdminSetupReceiver;
import com.motorola.ccc.devicemanagement.setup.DeviceSetupConfirmationActivity;
import com.motorola.ccc.devicemanagement.setup.WelcomeEmailRequesterReceiver;
import com.motorola.ccc.sso.accounts.MotoAccountExternalApi;
import com.motorola.ccc.sso.app.AccountRemovalReceiver;
import com.motorola.ccc.sso.app.AccountRemovalService;
import com.motorola.ccc.sso.accounts.NotificationsReceiver;
import com.motorola.ccc.sso.service.GAMSMotoIdService;
import com.motorola.ccc.sso.app.AccountIntroActivity;
import com.motorola.ccc.sso.ui.MainSettingsActivity;
import com.motorola.ccc.sso.ui.MultiProviderLoginActivity;
import com.motorola.ccc.sso.ui.PrivacyConsentActivity;
import com.motorola.ccc.sso.app.ReLoginAccountActivity;
import com.motorola.ccc.sso.ui.google.GoogleAuthActivity;
import com.motorola.ccc.sso.app.SelectAccountActivity;
import com.motorola.ccc.sso.ui.motorola.ChangePasswordActivity;
import com.motorola.ccc.sso.ui.motorola.ConfirmPasswordActivity;
import com.motorola.ccc.sso.ui.motorola.ResetPasswordActivity;
import com.motorola.ccc.sso.ui.motorola.SignUpActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device Management Top Level Broadcast Receiver
 * On Moto devices, DM intents are caught here and then redirected to the
 * device management service for further processing; on other devices
 * the Moto phone specific components are disabled.
 */
public class DeviceAdminPushReceiver extends BroadcastReceiver {
  private static final String TAG = "3CDM.DeviceAdPushRecei";

  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Received an Intent - Action: "+intent.getAction());
    Log.d(TAG, "Type: "+intent.getType());
    Log.d(TAG, "Data: "+intent.getData());

    // Started on both kinds of device, before the device check, so the service is requested
    // whether the intent is forwarded or not.
    context.startService(new Intent(context, BlurServiceMother.class));
    if (CCEUtils.isMotoDevice(context)){

    //Launch the Service
    intent.setClass(context,DeviceManagementNotifierService.class);
    // setClass turns the received intent into an explicit one for the notifier service while
    // keeping its action, type, data and extras, so the service sees exactly what the broadcast
    // carried.
    context.startService(intent);

    }else{
      // Runs on every broadcast received on a non-Moto device, not only the first one.
      disableMotoPhoneSpecificComponents(context);

    }
  }

  /**
   * Builds five class lists and queues them for disabling in the order other, sso, email, pyp and
   * redbutton; within each list the classes are handled in the order written.
   */
  private void disableMotoPhoneSpecificComponents(final Context ctx){
    ArrayList<List<Class>> dmComponents = new ArrayList<List<Class>>();
    // Group of 7 classes; Arrays.asList gives fixed-size lists, which is enough because the lists
    // are only iterated.
    List<Class> otherComponents = Arrays.asList( ExternalOptInReceiver.class,
                                                 MarketingOptInInitializer.class,
                                                 MarketingOptInSubmitter.class,
                                                 ModsReceiver.class,
                                                 PersonalizationReceiver.class,
                                                 PersonalizationService.class,
                                                 SharedSettingsReceiver.class);

    List<Class> redbuttonComponents = Arrays.asList(NotificationActivity.class,
                                                    RedbuttonContentProvider.class);

    // This group includes DeviceManagementNotifierService, the same service onReceive forwards to
    // on Moto devices.
    List<Class> pypComponents = Arrays.asList( AccountSetupActivity.class,
                                               AccountSetupOptOutActivity.class,
                                               AdminReceiver.class,
                                               DeviceAdminAddActivity.class,
                                               DeviceAdminSetupActivity.class,
                                               DeviceAdminSetupReceiver.class,
                                               DeviceManagementNotifierService.class,
                                               DeviceSetupConfirmationActivity.class,
                                               FinderNotificationActivity.class);

    List<Class> emailComponents = Arrays.asList( EmailService.class,
                                                 EmailService.Receiver.class,
                                                 WelcomeEmailRequesterReceiver.class);

    // Largest group, 17 classes.
    List<Class> ssoComponents = Arrays.asList( AccountReceiver.class,
                                               ChangePasswordActivity.class,
                                               ConfirmPasswordActivity.class,
                                               AccountIntroActivity.class,
                                               GAMSMotoIdService.class,
                                               GoogleAuthActivity.class,
                                               SelectAccountActivity.class,
                                               MainSettingsActivity.class,
                                               MotoAccountExternalApi.class,
                                               AccountRemovalService.class,
                                               AccountRemovalReceiver.class,
                                               MultiProviderLoginActivity.class,
                                               NotificationsReceiver.class,
                                               PrivacyConsentActivity.class,
                                               ReLoginAccountActivity.class,
                                               ResetPasswordActivity.class,
                                               SignUpActivity.class);

    dmComponents.add(otherComponents);
    dmComponents.add(ssoComponents);
    dmComponents.add(emailComponents);
    dmComponents.add(pypComponents);
    dmComponents.add(redbuttonComponents);


    Log.i(TAG, "Disabling MotoPhoneSpecificComponents components");
    // The component changes run off the thread that called onReceive, so onReceive returns without
    // waiting for them. The Runnable captures ctx and dmComponents, which is why they are final or
    // effectively final.
    new Thread(new Runnable() {
      @Override
      public void run() {
        for (List<Class> specComponent : dmComponents) {
          for (Class component : specComponent) {
            // Each ComponentName pairs ctx's package with one class, and false is passed as the
            // enabled state.
            BSUtils.setComponentEnabled(ctx, new ComponentName(ctx,
                                        component), false);
          }

        }
      }
    }).start();
  }
}
