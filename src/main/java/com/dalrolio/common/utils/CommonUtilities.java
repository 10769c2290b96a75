/*
 * Posts a long toast to the main thread's Looper, so any thread can call this. The toast appears
 * once the main thread reaches the posted task.
 */
package com.dalrolio.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CommonUtilities {

    /** Shows the message as a toast; callable from any thread. */
    public static void displayMessage(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
