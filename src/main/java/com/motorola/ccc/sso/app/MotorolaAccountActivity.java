/*
 * Base activity for the account screens. It gives subclasses lazily created AccountManager and
 * web-service client objects, one dialog slot shared by progress and alert dialogs, a mapping from
 * service status codes to error strings, focus and cursor save and restore, and a suppressed-UI
 * mode. Requests follow a fixed order: enableResponseReceiver registers a receiver plus a timeout
 * handler, each startWaitingForResponse counts one pending request and arms the timer, and a
 * matching broadcast or the timer's own broadcast then reaches onResponseReceive or
 * onResponseTimeout, which subclasses override. onDestroy dismisses the dialog and tears the
 * receiver and handler down.
 */
package com.motorola.ccc.sso.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;
import com.motorola.ccc.cce.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

//-- Base class for the account activities.

public class MotorolaAccountActivity extends Activity
	                                 implements IMotorolaAccountSetup {
	protected static final String TAG="MotAcct";

	/**
	 * Null until the first getAccountManager call, which caches it.
	 */
	private AccountManager mAccountManager=null;

	private IUserAccountSetupWSClient mAccountWSClient=null;
	private ResponseReceiver mResponseReceiver=null;
	private ResponseHandler mResponseHandler=null;

	/**
	 * The single dialog slot: showing any dialog first dismisses the previous one, so these
	 * helpers keep at most one dialog up at a time.
	 */
	private Dialog mDialog=null;
	/**
	 * When true, dialogs are not shown; set through setSuppressedUiMode.
	 */
	private boolean mUiSuppressed=false;

	protected Activity getParentActivity() { return this; }

	protected String logTag() { return TAG; }

	protected AccountManager getAccountManager() {
	  if(mAccountManager==null) {
	      mAccountManager = AccountManager.get(this);
	  }
	  return mAccountManager;
	}

	protected boolean accountExists() {
        return MotorolaAccountUtility.Utils.accountExists(getAccountManager());
	}

	protected boolean supportsGoogle() {
        return MotorolaAccountUtility.Utils.isProviderSupported(this, MotorolaAccountUtility.Utils.Provider.GOOGLE);
	}

	protected void makeSureServicesStarted() {
        final Intent intent = new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
        intent.setPackage(getPackageName());
        // startService returns null when no matching service is found; that case is only logged.
        if(startService(intent)==null) {
            Log.e(logTag(), "failed to start cce service");
        }
	}

	/**
	 * Made once per activity by the factory on first use, then reused.
	 */
	protected IUserAccountSetupWSClient getAccountWSClient() {
	  if(mAccountWSClient==null) {
	      mAccountWSClient = UserAccountSetupWSClientFactory.getClient(this);
	  }
	  return mAccountWSClient;
	}

	/**
	 * A null filter leaves any current receiver and handler in place. Otherwise the old pair is
	 * torn down first, so two calls never leave two receivers registered. The timeout action is
	 * added to the caller's filter object itself, so one receiver gets both real responses and the
	 * handler's timeout broadcast.
	 */
	protected void enableResponseReceiver(IntentFilter filter) {
	    if(filter!=null) {
	        disableResponseReceiver();

	        mResponseReceiver = new ResponseReceiver();

	        filter.addAction(ResponseHandler.ACTION_SERVICE_TIMEOUT);
	        BSUtils.registerReceiver(this, mResponseReceiver, filter);

	        // The handler holds the activity only weakly, see ResponseHandler.
	        mResponseHandler = new ResponseHandler(this);
	    }
	}

	protected void disableResponseReceiver() {
      if (mResponseReceiver != null) {
          BSUtils.unregisterReceiver(this, mResponseReceiver);
          mResponseReceiver = null;
      }

      if (mResponseHandler != null) {
          // The pending timeout is removed before the handler is dropped, so no stale timeout
          // broadcast goes out after the receiver is gone.
          resetResponseTimeout();
          mResponseHandler = null;
      }
	}

	/**
	 * Needs a prior enableResponseReceiver call; with no receiver or handler it does nothing. Each
	 * call adds one pending request, but there is a single timer that restarts on every call: two
	 * requests sent 30 seconds apart both time out 60 seconds after the second.
	 */
	protected void startWaitingForResponse() {
	    if(mResponseReceiver!=null) {
	        mResponseReceiver.startWaiting();

	        //--we go to CCE, he may not be alive - most likely not.
	        //so, just in case
	        makeSureServicesStarted();
	    }

	    if(mResponseHandler!=null) {
	        // Clearing first keeps only one timeout message queued.
	        resetResponseTimeout();
	        mResponseHandler.sendMessageDelayed(
	                mResponseHandler.obtainMessage(ResponseHandler.MSG_SERVICE_TIMEOUT), ResponseHandler.TIME_TO_WAIT);
	    }
	}

	private void resetResponseTimeout() {
      if (mResponseHandler != null) {
          mResponseHandler.removeMessages(ResponseHandler.MSG_SERVICE_TIMEOUT);
      }
	}

	/**
	 * Hooks for subclasses; the defaults ignore the event.
	 */
	protected void onResponseReceive(Intent intent) {}

	protected void onResponseTimeout() {}

    private static final int translateSNPError(
                                ErrorTranslator.ErrorCodes error) {
        // Default for a null code and for any code the switch does not list.
        int result=R.string.error_try_again;

        // Besides keeping the default, this check avoids the NullPointerException a switch on a
        // null enum throws.
        if(error != null) {
            Log.e("MotAcct", "error code: " + error);

            switch(error) {
            case InvalidCredsError:
                result = R.string.error_invalid_credentials;
                break;

            case AlreadyExists:
                result = R.string.error_account_name_must_be_unique;
                break;

            case ConnectTimeoutError:
                result = R.string.error_connect_timeout;
                break;

            case SocketTimeoutError:
                result = R.string.error_socket_timeout;
                break;

            case IOError:
            case ExternalServerError:
                result = R.string.error_service_data_error;
                break;

            case AccountRestoreError:
                result = R.string.error_restore;
                break;

            case IllegalLengthError:
            case BadRequestError:
            case ProtocolError:
            case InvalidParamsError:
                result = R.string.error_invalid_params;
                break;

            case ServiceDownError:
            case ServiceUnavailableError:
            case ServiceBusyError:
            case NotInitializedError:
                result = R.string.error_service_busy;
                break;

            case RadioDownError:
                result = R.string.error_radio_down;
                break;

            case SessionExpiredError:
            case InvalidSessionError:
            case ForbiddenError:
            case NotAllowedError:
            case InvalidAppIdError:
            case UnauthorizedError:
                result = R.string.error_unauthorized;
                break;

            case AccountLockedError:
                result = R.string.error_account_locked;
                break;

            case AccountNotFound:
            case AccountDeletedError:
                result = R.string.error_account_not_found;
                break;

            case AccountDisabledError:
                result = R.string.error_account_disabled;
                break;

            case InternalError:
            case InternalServerError:
                result = R.string.error_internal_server;
                break;

            case NoServerResponseError:
                result = R.string.error_no_server_response;
                break;

            case UnknownError:
                result = R.string.error_unknown;
                break;

            case InvalidNameFormatError:
                result = R.string.error_name_format;
                break;

            case InvalidPasswordFormatError:
                result = R.string.error_password_format;
                break;

            case TooManyError:
                result = R.string.error_too_many;
                break;

            case InvalidVerificationCode:
                result = R.string.error_invalid_verification_code;
                break;

            case SSLError:
                result = R.string.error_ssl_error;
                break;

            case PasswordMismatchError:
                result = R.string.error_wrong_password;
                break;

            case WrongDevice:
                result = R.string.error_wrong_device;
                break;
            }
        }
        return result;
    }

	protected void showErrorDialog(int status) {
	    showErrorDialog(status, false);
	}

    protected void showErrorDialog(int status, boolean finishOnDismiss) {
        // The status goes from int to error code to string resource to text; for example, an
        // InvalidCredsError status shows error_invalid_credentials under error_title.
        ErrorTranslator.ErrorCodes error = ErrorTranslator.ErrorCodes.fromValue(status);
        showErrorDialog(R.string.error_title, getString(translateSNPError(error)), finishOnDismiss);
    }

    protected void showErrorDialog(int title, String msg) {
        showErrorDialog(title, msg, false);
    }

	protected void showErrorDialog(int title, String msg, boolean finishOnDismiss) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
               .setTitle(title)
               .setMessage(msg)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setPositiveButton(R.string.ok, null);
        showCustomDialog(dlgBuilder, finishOnDismiss);
	}

	protected void showCustomDialog(AlertDialog.Builder dlgBuilder) {
	    showCustomDialog(dlgBuilder, false);
	}

	/**
	 * A null builder does nothing, not even dismissing the current dialog. In suppressed UI mode
	 * the dialog is never built, so finishOnDismiss finishes at once, since no dismissal will ever
	 * come.
	 */
	protected synchronized void showCustomDialog(AlertDialog.Builder dlgBuilder, final boolean finishOnDismiss) {
	    if(dlgBuilder != null) {
	        dismissAnyDialog();

	        if (isSuppressedUiMode()) {
	            //--suppressed UI mode, just finish or do nothing
	            if(finishOnDismiss) {
	                finish();
	            }
	        } else {
	            mDialog = dlgBuilder
	                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
	                        @Override
	                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                            boolean result = false;

	                            switch (keyCode) {
	                                case KeyEvent.KEYCODE_SEARCH:
	                                    //-- consume the first search key press
	                                    result = (event.getRepeatCount() == 0);
	                                    break;

	                                default:
	                            }

	                            return result;
	                        }
	                    }).show();
                mDialog.setOwnerActivity(this);
                if(finishOnDismiss) {
                    // Set after show(); any way the dialog closes, whether by button, back key or
                    // dismissAnyDialog when another dialog replaces it, calls finish.
                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }
	    }
	}

	protected synchronized void showProgressDialog() {
        dismissAnyDialog();

        if (!isSuppressedUiMode()) {
        //--create and show progress dialog
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.progress_dialog);

        /*--set the dialog background to be transparent*/
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mDialog.setCancelable(false);
        mDialog.show();
      }
	}

	protected void dismissProgressDialog() {
	    //--the same dialog is used for progress dialog and alert dialog
	    //still, for better readability, we create separate methods showProgressDialog(),
	    //showErrorDialog() and dismissProgressDialog()
	    dismissAnyDialog();
	}

	protected synchronized void dismissAnyDialog() {
	    if (mDialog != null) {
	        mDialog.hide();
	        mDialog.dismiss();
	        // Clearing the field lets later calls see that no dialog is up.
	        mDialog = null;
	    }
	}

	/**
	 * Only turning the mode on changes the theme and navigation; turning it off just clears the
	 * flag and leaves theme and hidden buttons as they were. setTheme takes effect only for views
	 * created after it, so this belongs before setContentView.
	 */
	protected void setSuppressedUiMode(boolean mode) {
      if (mode) {
          if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(logTag(),
                  "suppressed UI mode");

          //--we don't need a default theme at all in suppressed UI mode
          setTheme(R.style.Theme_Default_Transparent);

          //--in suppressed UI mode we need to hide HOME, BACK and RECENT buttons
          hideNavigationButtons();
      }
      mUiSuppressed = mode;
	}

	protected boolean isSuppressedUiMode() {
	    return mUiSuppressed;
	}

	/**
	 * With no focused view the returned Bundle is empty, and restoreContentViewFocus then looks up
	 * id -1 and finds nothing. The cursor is the selection end for an EditText and 0 for other
	 * views.
	 */
	protected Bundle saveContentViewFocus() {
      View currentFocus = getCurrentFocus();
      int curFocus = -1;
      int cursorLoc = 0;

      Bundle instance_state = new Bundle();
      if (currentFocus != null) {
          curFocus = currentFocus.getId();
          if (currentFocus instanceof EditText) {
              cursorLoc = ((EditText) currentFocus).getSelectionEnd();
          }
          instance_state.putInt(KEY_FOCUSEDID, curFocus);
          instance_state.putInt(KEY_CURSORLOC, cursorLoc);
      }
      return instance_state;
	}

	  private static final String KEY_FOCUSEDID="focusedId";
	  private static final String KEY_CURSORLOC="cursorLoc";

    protected void restoreContentViewFocus(Bundle instance_state) {
        if(instance_state != null) {
            int curFocus = instance_state.getInt(KEY_FOCUSEDID, -1);
            int cursorLoc = instance_state.getInt(KEY_CURSORLOC, 0);

            View currentFocus = findViewById(curFocus);
            if (currentFocus != null) {
                currentFocus.requestFocus();
                if (currentFocus instanceof EditText) {
                    EditText focusedView = (EditText) currentFocus;
                    try {
                        // The saved cursor can exceed the current text, e.g. 12 saved but the text
                        // is now 5 characters long; the catch then puts the cursor at 0.
                        focusedView.setSelection(cursorLoc);
                    } catch (Exception e) {
                        //--IndexOutOfBoundsException may be thrown
                        focusedView.setSelection(0);
                    }
                }
            }
        }
    }

	  /*
	    hides the system navigation buttons; the hidden View flags are looked up
	    by reflection.
	  */
    protected void hideNavigationButtons() {
        // Each flag is read as a static int and ORed into the decor view's current flags, so flags
        // already set stay set. If any field is missing or unreadable, the exception is logged and
        // no flag is applied, since setSystemUiVisibility runs last.
        try {
            //--hide BACK button
            final Field FLD_STATUS_BAR_DISABLE_BACK = View.class
                    .getDeclaredField("STATUS_BAR_DISABLE_BACK");

            //--hide HOME button
            final Field FLD_STATUS_BAR_DISABLE_HOME = View.class
                    .getDeclaredField("STATUS_BAR_DISABLE_HOME");

            //--hide RECENT button
            final Field FLD_STATUS_BAR_DISABLE_RECENT = View.class
                    .getDeclaredField("STATUS_BAR_DISABLE_RECENT");

            final int STATUS_BAR_DISABLE_BACK = FLD_STATUS_BAR_DISABLE_BACK
                    .getInt(null);
            final int STATUS_BAR_DISABLE_HOME = FLD_STATUS_BAR_DISABLE_HOME
                    .getInt(null);
            final int STATUS_BAR_DISABLE_RECENT = FLD_STATUS_BAR_DISABLE_RECENT
                    .getInt(null);

            int systemUiVisibility = getWindow().getDecorView()
                    .getSystemUiVisibility();
            systemUiVisibility |= STATUS_BAR_DISABLE_BACK;
            systemUiVisibility |= STATUS_BAR_DISABLE_HOME;
            systemUiVisibility |= STATUS_BAR_DISABLE_RECENT;

            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        } catch (Exception e) {
            Log.w(logTag(), "got "+e);
        }
    }

	/**
	 * Never returns null: a null editor or null text gives "", and other text is trimmed, so "  a
	 * b " becomes "a b".
	 */
	protected final String getEditorText(EditText textEditor) {
		final Editable editable;
		String result=null;

		if(textEditor!=null && 
				(editable = textEditor.getText())!=null) {
			result = editable.toString();
		}

		return (result==null?"":result.trim());
	}

	protected void setPasswordVisible(
			EditText passwordEditor, boolean enable) {

		if(passwordEditor!=null) {
		    // Changing the input type can move the cursor, so its end position is saved and put
		    // back; the typeface is reset because the password input type can switch it to
		    // monospace.
		    int selLoc = passwordEditor.getSelectionEnd();

		    //-- change input type
		    passwordEditor.setInputType(InputType.TYPE_CLASS_TEXT | 
		    		(enable? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
		    			InputType.TYPE_TEXT_VARIATION_PASSWORD));

		    //--restore selection
			passwordEditor.setSelection(selLoc);

		  //-- reset Typeface to default
			passwordEditor.setTypeface(Typeface.DEFAULT);
		}
	}

	protected void setEditorTextChangedListener(EditText editor) {
	  if(editor!=null) {
	      // Each call adds another watcher, so calling it twice on one editor makes
	      // onEditorTextChanged fire twice per change.
	      editor.addTextChangedListener(new TextWatcher() {
	          @Override
	          public void afterTextChanged(Editable s) {
	              onEditorTextChanged();
	          }
	          @Override
	          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	          @Override
	          public void onTextChanged(CharSequence s, int start, int before, int count) {}
	      });
	  }
	}

	protected void onEditorTextChanged() {}

	/**
	 * Reports RESULT_CANCELED to the activity that started this one for a result.
	 */
	protected void onCancel() {
	      setResult(Activity.RESULT_CANCELED);
	      finish();
	}

  @Override
	protected void onDestroy() {
	    super.onDestroy();

	    // The dialog is closed so it is not left on a destroyed window; the receiver teardown also
	    // cancels any pending timeout.
	    dismissAnyDialog();
	    disableResponseReceiver();
	}

	/**
	 * Static and holding the activity weakly, so a queued timeout message does not keep a
	 * destroyed activity alive; if the activity is gone, the message is dropped.
	 */
	private static class ResponseHandler extends Handler {
      private static final int MSG_SERVICE_TIMEOUT = 1;
  	    // 1 minute
      private static final int TIME_TO_WAIT = 60000;
      private static final String ACTION_SERVICE_TIMEOUT =
              "com.motorola.ccc.sso.action.SERVICE_TIMEOUT";

      private final WeakReference<MotorolaAccountActivity> mActivity;

      ResponseHandler(MotorolaAccountActivity activity) {
          mActivity = new WeakReference<MotorolaAccountActivity>(activity);
      }

      @Override
      public void handleMessage(Message msg) {
          switch (msg.what) {
              case MSG_SERVICE_TIMEOUT:
                  Context context = mActivity.get();
                  if (context != null) {
                      // The timeout is sent as a broadcast limited to this package rather than as
                      // a direct call, so it reaches ResponseReceiver by the same path as real
                      // responses and passes the same pending-count check.
                      Intent intent = new Intent(ACTION_SERVICE_TIMEOUT);
                      intent.setPackage(context.getPackageName());
                      BSUtils.sendBroadcast(context, intent);
                  }
                  break;
          }
      }
	}

	private class ResponseReceiver extends BroadcastReceiver {
	  /**
	   * Number of requests still awaiting a reply; never goes below zero.
	   */
	  private int requestCount=0;
	  @Override
	  public void onReceive(Context context, Intent intent) {
			if(isWaiting()) {
				responseReceived();

				// A timeout also uses up one pending request: with two pending, the first timeout
				// leaves one counted, so a later real response is still delivered. A real response
				// cancels the timer even when other requests remain.
				if(ResponseHandler.ACTION_SERVICE_TIMEOUT.equals(intent.getAction())) {
					Log.e(logTag(), "got response timeout");
					onResponseTimeout();
				} else {
					resetResponseTimeout();
					onResponseReceive(intent);
				}
			} else {
				// Broadcasts that arrive with no request pending, such as a reply that comes after
				// its timeout, are dropped here.
				Log.w(logTag(), "received an unexpected response, ignore it");
			}
		}

		private void startWaiting() { ++requestCount; }

		private void responseReceived() { if(requestCount>0) --requestCount; }

		private boolean isWaiting() { return requestCount>0; }
	}
}
