/*
 * Builds, shows and returns a dialog in the ProgressHUD style from the progress_hud layout, all in
 * the one static show() call, so callers never set up the dialog themselves.
 */
package com.dalrolio.customviews;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalrolio.R;

/**
 * A modal spinner with an optional message, shown while a task runs. Callers dismiss() it.
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context, R.style.ProgressHUD);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
            boolean cancelable, OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        dialog.setContentView(R.layout.progress_hud);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_progress_hud_message);
        // A null or empty message hides the text view entirely, so the spinner appears alone
        // rather than above a blank line.
        if (TextUtils.isEmpty(message))
            tvMessage.setVisibility(View.GONE);
        else
            tvMessage.setText(message);
        // With cancelable false the back key does not cancel the dialog, so the listener is left
        // to cancel() calls.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
