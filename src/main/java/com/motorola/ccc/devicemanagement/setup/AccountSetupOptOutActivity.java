/*
 * Shows the opt-out explanation with the support URL put in place of the {0} placeholder and
 * colored green, and returns RESULT_OK when Done is pressed.
 */
package com.motorola.ccc.devicemanagement.setup;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.ccc.devicemanagement.R;

public class AccountSetupOptOutActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "3CDM.AcctSetupOptOut";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "started");
        initContentView();
    }

    private void initContentView() {
        setContentView(R.layout.account_setup_optout);

        final String motoCareUrl = DeviceAdminSetup.getMotoCareUrl();
        final String text = getString(R.string.account_setup_optout_text).replace("{0}", motoCareUrl);
        final SpannableString styledText = new SpannableString(text);
        // Skipped when the URL is empty. Otherwise the span covers the first occurrence of the
        // URL: for example, a 20-character URL found at index 35 is colored from 35 up to the
        // exclusive end 55.
        if(!TextUtils.isEmpty(motoCareUrl)) {
            final int start = text.indexOf(motoCareUrl);
            final int end = start + motoCareUrl.length();
            styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), start, end, 0);
        }
        final TextView textView = (TextView)findViewById(R.id.text);
        textView.setText(styledText);

        final Button doneButton = (Button)findViewById(R.id.done);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Leaving with Back instead keeps the Activity default RESULT_CANCELED, so
        // AccountSetupActivity stays open.
        if(id == R.id.done) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
