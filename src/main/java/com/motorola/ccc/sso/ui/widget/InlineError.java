package com.motorola.ccc.sso.ui.widget;

import android.view.View;
import android.widget.TextView;

import com.motorola.ccc.sso.accounts.Utils.Validation;

/**
 * The error line under a field of the Moto ID screens.
 */
public class InlineError {

  private InlineError() {
  }

  /** Shows the validation error, or hides the line; true when the value is fine. */
  public static boolean show(TextView error, Validation.Result result) {
    boolean ok = result.status == Validation.Status.Ok;
    error.setText(result.error);
    error.setVisibility(ok ? View.GONE : View.VISIBLE);
    return ok;
  }

  public static void show(TextView error, String text) {
    error.setText(text);
    error.setVisibility(View.VISIBLE);
  }
}
