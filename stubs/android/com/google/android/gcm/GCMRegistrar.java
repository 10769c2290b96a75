// Stand-in for the old GCM client library's GCMRegistrar. There is no push service: register
// makes a registration id and delivers it to the app's GCMIntentService as the service would.
// The id and the registered-on-server flag are kept in the app's preferences.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    /** Every device has the (stand-in) push service. */
    public static void checkDevice(Context context) {
    }

    /** Throws IllegalStateException when the app's GCMIntentService is not declared. */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(serviceName(context), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No " + serviceName(context).getClassName() + " in the manifest");
        }
    }

    public static void register(Context context, String... senderIds) {
        deliver(context, GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
    }

    public static void unregister(Context context) {
        deliver(context, GCMBaseIntentService.EXTRA_UNREGISTERED, getRegistrationId(context));
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /** Nothing of the stand-in stays behind to release. */
    public static void onDestroy(Context context) {
    }

    private static void deliver(Context context, String extra, String value) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setComponent(serviceName(context));
        intent.putExtra(extra, value);
        context.startService(intent);
    }

    private static ComponentName serviceName(Context context) {
        return new ComponentName(context, context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
