// Stand-in for the Facebook Android SDK 3 UiLifecycleHelper: from onCreate to onDestroy its
// callback hears the sessions opened for its activity (as LoginButton's click does).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The stub registers the callback here and does nothing in onResume or onPause, whereas the
     * SDK attaches the callback to the session in onResume and removes it in onPause.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(Session.restoreSession(activity, null, null, savedInstanceState));
        }
        Session.helperCallbacks.put(activity, callback);
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
        Session.saveSession(Session.getActiveSession(), outState);
    }

    public void onDestroy() {
        Session.helperCallbacks.remove(activity);
    }
}
