/*
 * Shows an alert whose title and message come from string resource ids. Its one OK button has a
 * null listener, so pressing it simply closes the dialog.
 */
package com.dalrolio.common.utils;

import android.app.AlertDialog;
import android.content.Context;

public class AlertBox {

    public static void show(Context context, int title, int message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
