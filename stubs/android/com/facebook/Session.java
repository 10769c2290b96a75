// Stand-in for the Facebook Android SDK 3 Session. There is no sign-in service: nobody is
// signed in until a test calls setTestProfile. With a profile, opening a session for reading
// makes it OPENED at once with a made-up access token; without one it ends CLOSED_LOGIN_FAILED.
// Permission requests are granted at once. Callbacks run on the caller's thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        StatusCallback helperCallback;
        StatusCallback callback;
        List<String> permissions = new ArrayList<String>();

        /** A request for an activity with a UiLifecycleHelper also reaches the helper's callback. */
        public OpenRequest(Activity activity) {
            helperCallback = helperCallbacks.get(activity);
        }

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            this.permissions = permissions;
        }

        /**
         * The code is ignored and the request is returned unchanged; the SDK's request keeps it as
         * the code of the login activity's result.
         */
        public NewPermissionsRequest setRequestCode(int requestCode) {
            return this;
        }
    }

    private static final String KEY_TOKEN = "com.facebook.Session.token";
    private static final String KEY_EXPIRES = "com.facebook.Session.expires";
    private static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";
    private static final long LIFETIME = 60L * 24 * 60 * 60 * 1000;

    static GraphUser testProfile;
    private static Session activeSession;
    /** The callbacks of live UiLifecycleHelpers, by their activity. */
    static final Map<Activity, StatusCallback> helperCallbacks =
            new WeakHashMap<Activity, StatusCallback>();

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;
    private final ArrayList<String> permissions = new ArrayList<String>();
    private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();

    public Session(Context context) {
    }

    /** Signs the given profile in for every later sign-in; null signs nobody in. */
    public static void setTestProfile(GraphUser user) {
        testProfile = user;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * allowLoginUI is ignored, and a session always opens when a profile is set; in the SDK, false
     * without a cached token opens nothing and returns null.
     */
    public static Session openActiveSession(Context context, Fragment fragment,
            boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(context);
        setActiveSession(session);
        session.openForRead(new OpenRequest(fragment).setCallback(callback));
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && session.accessToken != null) {
            bundle.putString(KEY_TOKEN, session.accessToken);
            bundle.putLong(KEY_EXPIRES, session.expirationDate.getTime());
            bundle.putStringArrayList(KEY_PERMISSIONS, session.permissions);
        }
    }

    /** A saved token comes back as CREATED_TOKEN_LOADED, ready for openForRead. */
    public static Session restoreSession(Context context, Object tokenCachingStrategy,
            StatusCallback callback, Bundle bundle) {
        if (bundle == null || bundle.getString(KEY_TOKEN) == null) {
            return null;
        }
        Session session = new Session(context);
        session.accessToken = bundle.getString(KEY_TOKEN);
        session.expirationDate = new Date(bundle.getLong(KEY_EXPIRES));
        session.permissions.addAll(bundle.getStringArrayList(KEY_PERMISSIONS));
        session.state = SessionState.CREATED_TOKEN_LOADED;
        session.addCallback(callback);
        return session;
    }

    public void openForRead(OpenRequest request) {
        addCallback(request.helperCallback);
        addCallback(request.callback);
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED, null);
        } else if (testProfile != null) {
            accessToken = UUID.randomUUID().toString().replace("-", "");
            expirationDate = new Date(System.currentTimeMillis() + LIFETIME);
            permissions.addAll(request.permissions);
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED,
                    new FacebookOperationCanceledException("No one is signed in"));
        }
    }

    /**
     * Permissions are added at once and no callback runs; the SDK asks through a login dialog and
     * reports OPENED_TOKEN_UPDATED to the callbacks.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        expirationDate = null;
        permissions.clear();
        setState(SessionState.CLOSED, null);
    }

    /** Nothing of the stand-in runs through another activity, so no result is its own. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    private void addCallback(StatusCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, exception);
        }
    }
}
