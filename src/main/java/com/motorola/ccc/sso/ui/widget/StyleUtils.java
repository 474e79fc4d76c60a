package com.motorola.ccc.sso.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.ccc.cce.R;

/**
 * Gives the platform dialogs the Moto ID colours.
 */
public class StyleUtils {

  private StyleUtils() {
  }

  /**
   * Call after show(), when the dialog's views exist: the title takes the primary colour and the
   * buttons the accent colour. Anything missing is left alone.
   */
  @SuppressWarnings("deprecation")
  public static void overrideStyle(Resources res, Dialog dialog) {
    if (res == null || !(dialog instanceof AlertDialog)) {
      return;
    }
    AlertDialog alert = (AlertDialog) dialog;
    int titleId = res.getIdentifier("alertTitle", "id", "android");
    TextView title = (titleId != 0) ? (TextView) alert.findViewById(titleId) : null;
    if (title != null) {
      title.setTextColor(res.getColor(R.color.motoid_primary));
    }
    for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
        AlertDialog.BUTTON_NEUTRAL }) {
      Button button = alert.getButton(which);
      if (button != null) {
        button.setTextColor(res.getColor(R.color.motoid_accent));
      }
    }
  }
}
