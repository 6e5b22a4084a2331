/*
 * Shows an alert dialog built from an error code, subject and message passed as intent extras, and
 * hands the user's choice back to the caller as an activity result. Callers launch it through
 * startReportForResult. onCreate reads the extras and either finishes at once or shows managed
 * dialog 1. Each dialog button goes through returnResult to sendResult, which returns RESULT_OK
 * carrying the error code and a button number, then finishes. Leaving without a button keeps the
 * RESULT_CANCELED set at the start of onCreate.
 */
package com.syvanex.forecaweather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.util.AppLog;

public class ReportActivity extends AppCompatActivity {
    /**
     * Zero means there is nothing to report; onCreate finishes at once in that case.
     */
    public int errorCode;
    public String subject;
    public String message;

    public static void returnResult(ReportActivity report, int result) {
        report.sendResult(result);
    }

    /**
     * Subject and message extras are left out when null, so onCreate reads them back as null.
     */
    public static Intent createReportIntent(Context context, int errorCode, String subject, String message) {
        Intent intent = new Intent(context, ReportActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("com.syvanex.forecaweather.EXTRA_ERROR_CODE", errorCode);
        if (subject != null) intent.putExtra("com.syvanex.forecaweather.EXTRA_SUBJECT", subject);
        if (message != null) intent.putExtra("com.syvanex.forecaweather.EXTRA_MESSAGE", message);
        return intent;
    }

    public static void startReportForResult(Activity activity, int requestCode, int errorCode, String subject, String message) {
        activity.startActivityForResult(createReportIntent(activity, errorCode, subject, message), requestCode);
    }

    public final void addNegativeButton(AlertDialog.Builder builder, int caption, final int extraButton) {
        builder.setNegativeButton(caption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnResult(ReportActivity.this, extraButton);
            }
        });
    }

    public final void addPositiveButton(AlertDialog.Builder builder, int caption, final int extraButton) {
        builder.setPositiveButton(caption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnResult(ReportActivity.this, extraButton);
            }
        });
    }

    /**
     * The result carries the original error code next to the button number. For example, Done
     * reports extraButton 0 and cancelling the dialog reports 1, each paired with the same
     * errorCode.
     */
    public final void sendResult(int extraButton) {
        Intent intent = new Intent();
        intent.putExtra("com.syvanex.forecaweather.EXTRA_ERROR_CODE", errorCode);
        intent.putExtra("com.syvanex.forecaweather.EXTRA_EXTRA_BUTTON", extraButton);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report);

        // Set first so that every exit that skips sendResult (an early finish or the back key)
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            errorCode = args.getInt("com.syvanex.forecaweather.EXTRA_ERROR_CODE", 0);
            subject = args.getString("com.syvanex.forecaweather.EXTRA_SUBJECT");
            message = args.getString("com.syvanex.forecaweather.EXTRA_MESSAGE");
        }

        // A missing error code or an empty subject ends the activity without showing anything.
        if (errorCode == 0 || TextUtils.isEmpty(subject)) {
            finish();
        } else if (savedInstanceState == null) {
            showDialog(1);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(subject)
                        .setMessage(message)
                        .setCancelable(true);
                // Error code -11 offers to open the app's store page for an update
                if (errorCode == -11) {
                    builder.setPositiveButton(R.string.report_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The result (button 0) is set and the activity finished before the
                            // store page is opened. If nothing handles the market URI, the failure
                            // is only logged.
                            returnResult(ReportActivity.this, 0);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                AppLog.logWarning(getClass(), e.getLocalizedMessage());
                                AppLog.logException(getClass(), e);
                            }
                        }
                    });
                    // Cancel reports button 0, the same number as the update button.
                    addNegativeButton(builder, R.string.cancel, 0);
                } else {
                    addPositiveButton(builder, R.string.done, 0);
                }
                AlertDialog dialog = builder.create();
                // Dismissing the dialog without a button reports button 1.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        returnResult(ReportActivity.this, 1);
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Finishes with the RESULT_CANCELED set in onCreate, not through sendResult.
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the error code is written here. Subject and message are read again from getIntent
        // on recreation.
        outState.putInt("com.syvanex.forecaweather.EXTRA_ERROR_CODE", errorCode);
    }
}
