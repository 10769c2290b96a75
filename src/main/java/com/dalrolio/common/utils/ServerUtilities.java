/*
 * Tells the backend to add or remove a user's push registration id through UserManager, and
 * records in GCMRegistrar whether the server holds it. register stores the outcome of the send, so
 * a failed send marks the id as not registered, while unregister clears the flag only after a
 * successful send.
 */
package com.dalrolio.common.utils;

import android.content.Context;

import com.dalrolio.bl.UserManager;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;

/** Reports the device's push registration id to the backend. */
public class ServerUtilities {

    public static void register(Context context, String userId, String regId) {
        GCMRegistrar.setRegisteredOnServer(context, send("add_user_token", userId, regId));
    }

    public static void unregister(Context context, String userId, String regId) {
        if (send("remove_user_token", userId, regId)) {
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
    }

    /**
     * Only IOException is turned into false after its stack trace is printed; any other exception
     * from UserManager reaches the caller.
     */
    private static boolean send(String action, String userId, String regId) {
        try {
            new UserManager().pushNotification(action, userId, regId);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
