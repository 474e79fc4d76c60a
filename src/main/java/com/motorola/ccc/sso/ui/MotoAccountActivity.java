/*
 * Base activity for the account screens, sharing account lookup, request tracking, dialogs and
 * action-bar wiring with its subclasses. A subclass enables the response receiver with a filter,
 * then calls sendRequest. That records the request by ID, arms a 60-second timeout in
 * ResponseHandler and shows a progress dialog. A matching broadcast later removes the entry,
 * cancels the timeout and calls onResponseReceived. At most one dialog is held in mDialog, and
 * each show path dismisses the previous one first. In suppressed-UI mode no dialog is shown.
 * onDestroy unregisters the listener and receiver and drops any pending requests.
 */
package com.motorola.ccc.sso.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.accounts.MotoAccountManager.AccountChangeListener;
import com.motorola.ccc.sso.accounts.Utils.Assert;
import com.motorola.ccc.sso.client.BaseClient.Request;
import com.motorola.ccc.sso.client.BaseClient.Response;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.ccc.sso.ui.widget.CustomActionBar;
import com.motorola.ccc.sso.ui.widget.StyleUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Also acts as the AccountChangeListener it registers with the account manager, so subclasses
 * override the callbacks below rather than supplying their own listener.
 */
public abstract class MotoAccountActivity extends Activity
    implements AccountChangeListener {

  /**
   * Request code passed to requestPermissions when GET_ACCOUNTS is asked for; 100 is the request
   * code used when opening this app's settings page.
   */
  protected static final int REQUEST_GET_ACCOUNTS_PERM_ID = 1;
  protected static final int REQUEST_PERMISSION_IN_SETTINGS = 100;

  protected static final String EXTRA_LOGIN = "login";
  protected static final String EXTRA_PROVIDER = "provider";
  protected static final String EXTRA_TOKEN = "token";
  protected static final String EXTRA_GOOGLE_ID = "googleId";
  protected static final String EXTRA_HIDE_UP_BUTTON = "hideUpButton";
  protected static final String EXTRA_SUPPRESS_UI = "suppressUI";
  protected static final String EXTRA_SKIP_ACCOUNT_CHECK = "skipAccountCheck";

  /**
   * Tag used for every log line written by this class and its inner receiver.
   */
  protected abstract String logTag();

  private MotoAccountManager mMotoAccountManager;
  /**
   * Cached account; getAccount refetches it whenever it is null or no longer exists.
   */
  private MotoAccount mAccount;
  /**
   * Non-null exactly while this activity is registered with the manager, which keeps enable and
   * disable idempotent.
   */
  private AccountChangeListener mAccountChangeListener;
  private UserAuthClient mUserAuthClient;
  private ResponseReceiver mResponseReceiver;
  private InputMethodManager mInputMethodManager;

  private CustomActionBar mActionBar;
  /**
   * When false, startActivityForResult and finish pass 0,0 to overridePendingTransition so no
   * animation plays.
   */
  private boolean mTransitionAnimEnabled = true;
  private boolean mUiSuppressed = false;

  private boolean mIsInForeground = false;
  /**
   * Set in onDestroy; isDestroyed reads it only below API 17.
   */
  private boolean mIsDestroyed = false;

  /**
   * The single dialog currently shown by this activity, or null.
   */
  private Dialog mDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onCancel only schedules finishing, so overrideDefaultTheme and the subclass's own onCreate
    // still run after this.
    if (!getMotoAccountManager().canModifyAccount()) {
      Log.w(logTag(), "activity start blocked, account is managed by proxy");
      onCancel();
    }
    overrideDefaultTheme();
  }

  /**
   * Hook for subclasses; the default does nothing.
   */
  protected void overrideDefaultTheme() { }

  @Override
  protected void onResume() {
    super.onResume();
    // True only between onResume and onPause.
    mIsInForeground = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    mIsInForeground = false;
  }

  protected boolean isInForeground() {
    return mIsInForeground;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  @Override
  public boolean isDestroyed() {
    // Activity.isDestroyed exists from API 17; older devices fall back to the flag, which
    // ResponseHandler checks before posting a timeout.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return super.isDestroyed();
    } else {
      return mIsDestroyed;
    }
  }

  /**
   * A null intent yields null here, and the given default in getBoolExtra.
   */
  protected static String getStringExtra(Intent intent, String name) {
    return (intent != null) ? intent.getStringExtra(name) : null;
  }

  protected static boolean getBoolExtra(Intent intent, String name,
      boolean defaultValue) {
    return (intent != null) ? intent.getBooleanExtra(name, defaultValue) : defaultValue;
  }

  protected MotoAccountManager getMotoAccountManager() {
    if (mMotoAccountManager == null) {
      mMotoAccountManager = MotoAccountManager.get(this);
    }
    return mMotoAccountManager;
  }

  protected MotoAccount getAccount() {
    // May still return null when the manager has no account, which is what accountExists tests.
    if (mAccount == null || !mAccount.exists()) {
      mAccount = getMotoAccountManager().getAccount();
    }
    return mAccount;
  }

  protected boolean accountExists() {
    return getAccount() != null;
  }

  protected static boolean accountExists(MotoAccount account) {
    return account != null && account.exists();
  }

  /**
   * These static helpers treat an AccountNotFoundException, such as for an account removed after
   * it was fetched, like a missing account: null for login and provider, false for the flags.
   */
  protected static String getLogin(MotoAccount account) {
    String login = null;
    if (account != null) {
      try {
        login = account.getLogin();
      } catch (AccountNotFoundException e) {
      }
    }
    return login;
  }

  protected static Provider getProvider(MotoAccount account) {
    Provider provider = null;
    if (account != null) {
      try {
        provider = account.getProvider();
      } catch (AccountNotFoundException e) {
      }
    }
    return provider;
  }

  protected static boolean isVerified(MotoAccount account) {
    boolean verified = false;
    if (account != null) {
      try {
        verified = account.isVerified();
      } catch (AccountNotFoundException e) {
      }
    }
    return verified;
  }

  protected static boolean needPasswordConfirmation(MotoAccount account) {
    boolean needed = false;
    if (account != null) {
      try {
        // Only Motorola-provider accounts can need confirmation, and only when their cached auth
        // token is no longer valid; other providers always get false.
        if (account.getProvider() == Provider.Motorola) {
          needed = !account.isCachedMotoAuthTokenValid();
        }
      } catch (AccountNotFoundException e) {
      }
    }
    return needed;
  }

  protected boolean isProviderSupported(Provider provider) {
    return getMotoAccountManager().isProviderSupported(provider);
  }

  protected synchronized void enableAccountChangeListener() {
    if (mAccountChangeListener == null) {
      mAccountChangeListener = this;
      getMotoAccountManager().addAccountChangeListener(mAccountChangeListener);
    }
  }

  protected synchronized void disableAccountChangeListener() {
    if (mAccountChangeListener != null) {
      getMotoAccountManager().removeAccountChangeListener(mAccountChangeListener);
      mAccountChangeListener = null;
    }
  }

  /**
   * Default no-op callbacks; subclasses override those they need after calling
   * enableAccountChangeListener.
   */
  @Override
  public void onAccountCreated(String login) {
  }

  @Override
  public void onAccountRemoved(String login) {
  }

  @Override
  public void onAppAccountRemoved(String login) {
  }

  @Override
  public void onAccountAuthChanged(String login, boolean authenticated) {
  }

  protected UserAuthClient getUserAuthClient() {
    if (mUserAuthClient == null) {
      mUserAuthClient = new UserAuthClient(this);
    }
    return mUserAuthClient;
  }

  /**
   * Must run on the main thread. One receiver is reused; enabling it again with a new filter
   * unregisters the old registration first, which also discards pending requests and their
   * timeouts.
   */
  protected synchronized void enableResponseReceiver(IntentFilter filter) {
    Assert.assertMainThread();
    if (mResponseReceiver == null) {
      mResponseReceiver = new ResponseReceiver();
    }
    mResponseReceiver.enable(filter);
  }

  protected synchronized void disableResponseReceiver() {
    Assert.assertMainThread();
    if (mResponseReceiver != null) {
      mResponseReceiver.disable();
    }
  }

  /**
   * Both checks return false before any receiver has been created.
   */
  protected final boolean hasAnyPendingRequest() {
    return (mResponseReceiver != null) && mResponseReceiver.hasAnyPendingRequest();
  }

  protected final boolean hasPendingRequest(Request request) {
    return (mResponseReceiver != null) && mResponseReceiver.hasPendingRequest(request);
  }

  /**
   * enableResponseReceiver must have been called first, otherwise this throws.
   */
  protected final void addPendingRequest(Request request) {
    Assert.assertMainThread();
    if (mResponseReceiver == null || !mResponseReceiver.isEnabled()) {
      throw new IllegalStateException("response receiver must be enabled");
    }
    mResponseReceiver.addPendingRequest(request);
  }

  /**
   * Tracks the request and shows the progress dialog until its reply comes. A null request, which
   * the client gives for invalid parameters, shows an error instead.
   */
  protected void sendRequest(Request request) {
    if (request == null) {
      showErrorDialog(ErrorCodes.InvalidParamsError);
      return;
    }
    // The request is recorded before the progress dialog appears, so a disabled receiver throws
    // before any dialog is shown.
    addPendingRequest(request);
    showProgressDialog();
  }

  /**
   * Called after a matching reply has been removed from the pending set and its timeout cancelled;
   * the default ignores it.
   */
  protected void onResponseReceived(Intent intent) {
  }

  protected ErrorCodes getResponseError(Response response) {
    // A null response is reported as NullPointerError; callers treat ErrorCodes.None as success.
    ErrorCodes error = (response != null) ? response.getError() : ErrorCodes.NullPointerError;
    if (error == ErrorCodes.None) {
      Log.i(logTag(), "response has no errors");
    } else {
      Log.e(logTag(), "response has error: " + error.toLogString());
    }
    return error;
  }

  /**
   * Maps an error to a message. Null is treated as UnknownError. Four cases use messages without a
   * code; the rest format the numeric toValue into the text. For example, SSLError gives the
   * data-access message with its own value, and any unlisted code falls to the internal-error
   * message.
   */
  private String translateError(ErrorCodes errorCode) {
    String msg = null;
    if (errorCode == null) {
      errorCode = ErrorCodes.UnknownError;
    }
    int value = errorCode.toValue();
    switch (errorCode) {
      case RadioDownError:
        msg = getString(R.string.motoid_error_no_network_nocode);
        break;
      case AccountDisabledError:
        msg = getString(R.string.motoid_error_account_disabled_nocode);
        break;
      case AccountLockedError:
        msg = getString(R.string.motoid_error_account_locked_nocode);
        break;
      case UnknownError:
        msg = getString(R.string.motoid_error_server_connection_nocode);
        break;
      case SSLError:
      case IOError:
      case ServiceDownError:
        msg = getString(R.string.motoid_error_server_data_access, value);
        break;
      case SocketTimeoutError:
      case ConnectTimeoutError:
      case OperationTimeoutError:
      case NotInitializedError:
      case ForbiddenError:
      case NoServerResponseError:
      case InternalServerError:
      case ProviderAuthError:
      case InvalidCredsError:
      case InvalidTokenError:
      case InvalidSessionError:
      case InvalidParamsError:
      case ProtocolError:
        msg = getString(R.string.motoid_error_server_connection, value);
        break;
      default:
        msg = getString(R.string.motoid_error_internal, value);
        break;
    }
    return msg;
  }

  /**
   * Every overload ends in the three-argument form, whose OK button only closes the dialog.
   */
  protected void showErrorDialog(ErrorCodes errorCode) {
    showErrorDialog(errorCode, false);
  }

  protected void showErrorDialog(ErrorCodes errorCode, boolean finishOnDismiss) {
    showErrorDialog(R.string.motoid_error_dialog_title,
        translateError(errorCode), finishOnDismiss);
  }

  protected void showErrorDialog(String message) {
    showErrorDialog(R.string.motoid_error_dialog_title, message, false);
  }

  protected void showErrorDialog(String message, boolean finishOnDismiss) {
    showErrorDialog(R.string.motoid_error_dialog_title, message, finishOnDismiss);
  }

  protected void showErrorDialog(int title, String message, boolean finishOnDismiss) {
    // Uses the standard alert icon and a single OK button with no listener.
    showCustomDialog(new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setIconAttribute(android.R.attr.alertDialogIcon)
        .setPositiveButton(R.string.ok, null),
      finishOnDismiss);
  }

  protected void showCustomDialog(final AlertDialog.Builder builder) {
    showCustomDialog(builder, false);
  }

  protected synchronized void showCustomDialog(final AlertDialog.Builder builder,
      final boolean finishOnDismiss) {
    // A null builder does nothing and leaves any current dialog showing.
    if (builder != null) {
      dismissAnyDialog();
      if (isSuppressedUiMode()) {
        // No dialog exists in suppressed mode, so nothing would ever dismiss it; finishing at once
        // keeps the finishOnDismiss promise.
        if (finishOnDismiss) {
          // make sure we stop here when UI is suppressed
          finish();
        }
      } else {
        mDialog = builder
            .setOnKeyListener(new OnKeyListener() {
              @Override
              public boolean onKey(final DialogInterface dialog, final int keyCode,
                  final KeyEvent event) {
                // consume the SEARCH key
                return (keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0);
              }
            })
            .show();
        // The dialog only exists once show returns, so ownership and style overrides are applied
        // afterwards.
        mDialog.setOwnerActivity(this);
        StyleUtils.overrideStyle(getResources(), mDialog);
        if (finishOnDismiss) {
          // This fires on any dismissal, including dismissAnyDialog replacing this dialog with
          // another or onDestroy, not just the OK button.
          mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
              finish();
            }
          });
        }
      }
    }
  }

  protected synchronized void showProgressDialog() {
    // The current dialog is closed even in suppressed mode, where no progress dialog takes its
    // place.
    dismissAnyDialog();
    if (!isSuppressedUiMode()) {
      mDialog = new LocalProgressDialog(this);
      mDialog.show();
    }
  }

  protected synchronized void dismissProgressDialog() {
    // An error dialog shown after the request stays open; only the progress dialog is closed here.
    if (mDialog != null && mDialog instanceof LocalProgressDialog) {
      dismissAnyDialog();
    }
  }

  protected synchronized void dismissAnyDialog() {
    if (mDialog != null) {
      mDialog.hide();
      // Clearing the field makes later calls no-ops until another dialog is shown.
      mDialog.dismiss();
      mDialog = null;
    }
  }

  @Override
  public void setContentView(int layoutResID) {
    // Each content change may replace the action bar view, so the binding is redone for the new
    // layout.
    super.setContentView(layoutResID);
    initCustomActionBar();
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    initCustomActionBar();
  }

  @Override
  public void setContentView(View view, LayoutParams params) {
    super.setContentView(view, params);
    initCustomActionBar();
  }

  private void initCustomActionBar() {
    // Layouts without custom_action_bar leave this null, and the action-bar helpers below then do
    // nothing.
    mActionBar = (CustomActionBar) findViewById(R.id.custom_action_bar);
    if (mActionBar != null) {
      mActionBar.setListener(new CustomActionBar.Listener() {
        @Override
        public void onBackPressed() {
          // The bar's back button cancels the activity with RESULT_CANCELED, the same as
          // onCreate's managed-account check.
          onCancel();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu) {
          MotoAccountActivity.this.onCreateCustomOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
          return MotoAccountActivity.this.onCustomOptionsItemSelected(item);
        }
      });
      // Rebuilds the menu now that the listener routing to the custom menu hooks is in place.
      mActionBar.invalidateOptionsMenu();
    }
  }

  private void resetCustomActionBar() {
    if (mActionBar != null) {
      // Clears the listener so the bar no longer calls back into a destroyed activity.
      mActionBar.setListener(null);
      mActionBar = null;
    }
  }

  protected void setCustomBackButtonEnabled(boolean enable) {
    if  (mActionBar != null) {
      mActionBar.setBackButtonEnabled(enable);
    }
  }

  protected void invalidateCustomOptionsMenu() {
    if (mActionBar != null) {
      mActionBar.invalidateOptionsMenu();
    }
  }

  protected void onCreateCustomOptionsMenu(Menu menu) {
  }

  protected boolean onCustomOptionsItemSelected(MenuItem item) {
    return false;
  }

  protected void setTransitionAnimationsEnabled(boolean enable) {
    mTransitionAnimEnabled = enable;
  }

  protected void setSuppressedUiMode(boolean value) {
    if (value) {
      Log.i(logTag(), "suppressed UI mode");
      // The transparent theme only affects views inflated after this, so it must be set before
      // setContentView. Passing false changes just the flag; theme and navigation buttons stay as
      // they are.
      setTheme(R.style.Theme_MotoId_Transparent);
      hideNavigationButtons();
    }
    mUiSuppressed = value;
  }

  protected boolean isSuppressedUiMode() {
    return mUiSuppressed;
  }

  protected void hideNavigationButtons() {
    try {
      // These flags are read by reflection from View. If any field is missing or inaccessible the
      // exception is logged and visibility is left unchanged.
      Field disableBackF = View.class.getDeclaredField("STATUS_BAR_DISABLE_BACK");
      Field disableHomeF = View.class.getDeclaredField("STATUS_BAR_DISABLE_HOME");
      Field disableRecentF = View.class.getDeclaredField("STATUS_BAR_DISABLE_RECENT");
      int disableBack = disableBackF.getInt(null);
      int disableHome = disableHomeF.getInt(null);
      int disableRecent = disableRecentF.getInt(null);
      // ORed with the current flags so existing system UI settings are kept.
      int visibility = getWindow().getDecorView().getSystemUiVisibility() | disableBack | disableHome | disableRecent;
      getWindow().getDecorView().setSystemUiVisibility(visibility);
    } catch (Exception e) {
      Log.w(logTag(), "got " + e);
    }
  }

  protected void hideNavigationBackButton() {
    try {
      Field disableBackF = View.class.getDeclaredField("STATUS_BAR_DISABLE_BACK");
      int disableBack = disableBackF.getInt(null);
      int visibility = getWindow().getDecorView().getSystemUiVisibility() | disableBack;
      getWindow().getDecorView().setSystemUiVisibility(visibility);
    } catch (Exception e) {
      Log.w(logTag(), "got " + e);
    }
  }

  protected void hideKeyboard() {
    // With no focused view there is no window token to hide from, so nothing is done.
    View view = getCurrentFocus();
    if (view != null) {
      getInputMethodManager().hideSoftInputFromWindow(view.getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  private InputMethodManager getInputMethodManager() {
    if (mInputMethodManager == null) {
      mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }
    return mInputMethodManager;
  }

  protected static String getTrimmedText(EditText editor) {
    // The editor must be non-null.
    return editor.getText().toString().trim();
  }

  protected static boolean replaceText(EditText ed, String text) {
    // Compares the trimmed current text, so an editor holding " abc " counts as equal to "abc": it
    // returns false and keeps the spaces. It returns true only when setText ran.
    if (TextUtils.equals(getTrimmedText(ed), text)) {
      return false;
    }
    ed.setText(text);
    return true;
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    super.startActivityForResult(intent, requestCode);
    if (!mTransitionAnimEnabled) {
      // Must follow the start or finish call directly to cancel the transition it just queued.
      overridePendingTransition(0, 0);
    }
  }

  @Override
  public void finish() {
    super.finish();
    if (!mTransitionAnimEnabled) {
      overridePendingTransition(0, 0);
    }
  }

  protected void onCancel() {
    // The canceled result is set before finishing so the caller receives it.
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Also disabling the receiver here clears pending requests and removes their queued timeout
    // messages.
    mIsDestroyed = true;
    resetCustomActionBar();
    dismissAnyDialog();
    disableAccountChangeListener();
    disableResponseReceiver();
  }

  protected void showContactsPermissionRationale(final Context ctx) {
    // Neither back nor an outside touch closes this dialog, so the OK button is the only way out.
    final AlertDialog dialog = new AlertDialog.Builder(ctx)
      .setTitle(R.string.perm_get_accounts_title)
      .setCancelable(false)
      .setMessage(R.string.perm_get_accounts_desc)
      .setPositiveButton("OK", null) // We add the listener later on
      .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        // Buttons exist only once the dialog is shown, so the click listener is attached here. A
        // listener set this way does not close the dialog itself, hence the explicit dismiss.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View view) {
              requestPermissions(new String[] { Manifest.permission.GET_ACCOUNTS }, REQUEST_GET_ACCOUNTS_PERM_ID);
              dialog.dismiss();
          }
        });
      }
    });
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  protected void showGoToSettingsDialog(final Context ctx) {
    // Read once, so the settings page opened is that of the given context's package, as "package:"
    // followed by its name.
    final String packageName = ctx.getPackageName();
    final AlertDialog dialog = new AlertDialog.Builder(ctx)
      .setTitle(R.string.perm_get_accounts_denied)
      .setCancelable(false)
      .setMessage(R.string.perm_get_accounts_denied_desc)
      .setPositiveButton(R.string.goto_settings, null) // We add the listener later on
      .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivityForResult(intent, REQUEST_PERMISSION_IN_SETTINGS);
            dialog.dismiss();
          }
        });
      }
    });
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  /**
   * Tracks requests sent through the auth client by ID. Each tracked request has one timeout
   * message queued in mHandler until its reply arrives or the receiver is disabled.
   */
  private class ResponseReceiver extends BroadcastReceiver {

    private boolean mEnabled = false;
    private Map<String, Request> mRequests;
    private ResponseHandler mHandler;

    ResponseReceiver() {
      mRequests = new HashMap<String, Request>();
      mHandler = new ResponseHandler(MotoAccountActivity.this);
    }

    boolean isEnabled() {
      return mEnabled;
    }

    void enable(IntentFilter filter) {
      Assert.assertArgNotNull(filter, "filter is null");
      if (mEnabled) {
        // Re-enabling unregisters first so the receiver is never registered twice.
        disable();
      }
      getUserAuthClient().registerResponseReceiver(this, filter);
      mEnabled = true;
    }

    void disable() {
      if (mEnabled) {
        getUserAuthClient().unregisterResponseReceiver(this);
        // Pending requests and every queued timeout are dropped, so their replies are ignored once
        // the receiver is enabled again.
        reset();
        mEnabled = false;
      }
    }

    private void reset() {
      mRequests.clear();
      mHandler.reset();
    }

    boolean hasAnyPendingRequest() {
      return !mRequests.isEmpty();
    }

    boolean hasPendingRequest(Request request) {
      return request != null && mRequests.get(request.getId()) != null;
    }

    boolean addPendingRequest(Request request) {

      if (!mEnabled) {
        throw new IllegalStateException("response receiver must be enabled");
      }

      Assert.assertArgNotNull(request, "request is null");
      // A request without an ID could never be matched to a reply, so it is rejected by the Assert
      // check.
      Assert.assertArgNotEmpty(request.getId(), "request is invalid");

      boolean added = false;
      // A duplicate ID is logged and not re-armed; the first request's timeout keeps running and
      // false is returned.
      if (hasPendingRequest(request)) {
        Log.w(logTag(), request + " is already being processed");
      } else {
        mRequests.put(request.getId(), request);
        mHandler.setTimeout(request);
        added = true;
      }
      return added;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Replies whose ID is not pending, such as another request's or a second reply to the same
      // ID, are ignored.
      Request request = mRequests.get(Response.getRequestId(intent));
      if (request != null) {
        mRequests.remove(request.getId());
        // The timeout is cancelled before the hook runs, so no timeout response follows a real
        // reply.
        mHandler.resetTimeout(request);
        onResponseReceived(intent);
      }
    }
  }

  /**
   * Holds the activity weakly, so a delayed timeout message does not keep a finished activity
   * alive for up to a minute.
   */
  private static class ResponseHandler extends Handler {

    /**
     * Timeout in milliseconds: 60000 ms is one minute.
     */
    private final static int SERVICE_TIMEOUT = 60000; // 1min
    private final static int MSG_SERVICE_TIMEOUT = 1;
    private final WeakReference<MotoAccountActivity> mActivity;

    ResponseHandler(MotoAccountActivity activity) {
      mActivity = new WeakReference<MotoAccountActivity>(activity);
    }

    void reset() {
      // Removes every queued timeout, whatever request it belongs to.
      removeMessages(MSG_SERVICE_TIMEOUT);
    }

    void setTimeout(Request request) {
      if (request != null) {
        // The request is the message object; resetTimeout removes by that same object, so it must
        // receive the instance stored in the pending map.
        sendMessageDelayed(obtainMessage(MSG_SERVICE_TIMEOUT, request),
          SERVICE_TIMEOUT);
      }
    }

    void resetTimeout(Request request) {
      if (request != null) {
        removeMessages(MSG_SERVICE_TIMEOUT, request);
      }
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {

        case MSG_SERVICE_TIMEOUT: {
          MotoAccountActivity activity = mActivity.get();
          // A reply that times out becomes a generated OperationTimeoutError response handed to
          // the auth client. This is skipped when the activity has been collected or destroyed.
          if (activity != null && !activity.isDestroyed()) {
            Request request = (Request) msg.obj;
            Response response = request.createResponse(ErrorCodes.OperationTimeoutError);
            activity.getUserAuthClient().sendServiceResponse(response);
          }
          break;
        }

        default:
          break;
      }
    }
  }

  /**
   * Untitled, transparent and not cancelable, so back cannot close it; only dismissProgressDialog
   * or dismissAnyDialog removes it.
   */
  private static class LocalProgressDialog extends Dialog {

    public LocalProgressDialog(Context context) {
      super(context);
      // Window features must be requested before setContentView, so the order here is required.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.motoid_progress_dialog);
      getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      setCancelable(false);
    }
  }
}
