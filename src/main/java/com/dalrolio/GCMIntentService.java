/*
 * Handles the GCM push callbacks for the app. Registration and unregistration read the stored user
 * id ("uId" in the "SeeYou" preferences, written by LoginManager and RegisterManager) and hand it
 * to ServerUtilities together with the registration id. An incoming message is broadcast through
 * CommonUtilities.displayMessage and then shown as a notification that opens TabActivity with the
 * message's merchant id. The deleted-message, error and recoverable-error callbacks only log and
 * display a string resource.
 */
package com.dalrolio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.dalrolio.common.utils.CommonUtilities;
import com.dalrolio.common.utils.ServerUtilities;
import com.dalrolio.rs.actvities.TabActivity;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The base class is given the sender id here and uses it for registration.
        super("YOUR_GCM_SENDER_ID");
        Log.e("here", "GCMservice");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.e(TAG, "Device registered: regId = " + registrationId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        // The id is null when no login or registration has stored it yet, and it is passed on as
        // null.
        String user_id = context.getSharedPreferences("SeeYou", Context.MODE_PRIVATE).getString("uId", null);
        ServerUtilities.register(context, user_id, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        String user_id = context.getSharedPreferences("SeeYou", Context.MODE_PRIVATE).getString("uId", null);
        // The server is told only when GCMRegistrar records this device as registered there;
        // otherwise the callback is just logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, user_id, registrationId);
            return;
        }
        Log.i(TAG, "Ignoring unregister callback");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Without a "message" extra, the text stays empty, the merchant id stays null, and a
        // notification is still posted.
        String message = "";
        String merchant_id = null;
        if (intent.hasExtra("message")) {
            message = intent.getExtras().getString("message");
            // The merchant id is read only when a message is present.
            merchant_id = intent.getExtras().getString("merchant_id");
        }
        CommonUtilities.displayMessage(context, message);
        generateNotification(context, message, merchant_id);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        CommonUtilities.displayMessage(context, getString(R.string.gcm_deleted, total));
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
        // Whether to retry is left to the base class.
        return super.onRecoverableError(context, errorId);
    }

    private static void generateNotification(Context context, String message, String merchant_id) {
        int icon = R.drawable.see_you_logo;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);
        Bundle args = new Bundle();
        // "Noti" tells TabActivity it was opened from a notification, and "merchantId" carries the
        // deal source along with it.
        args.putBoolean("Noti", true);
        args.putString("merchantId", merchant_id);
        Intent notificationIntent = new Intent(context, TabActivity.class).putExtras(args);
        // CLEAR_TOP with SINGLE_TOP reuses a TabActivity already on top, which then gets the
        // intent through onNewIntent instead of a new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping opens the latest merchant id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, message, contentIntent);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Because the id is fixed at 0, each new message replaces the previous notification
        // instead of stacking.
        notificationManager.notify(0, notification);
    }
}
