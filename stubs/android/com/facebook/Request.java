// Stand-in for the Facebook Android SDK 3 Request: only the "me" request. It answers with the
// profile given to Session.setTestProfile when the session is open, else with null.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        GraphUser user = session != null && session.isOpened() ? Session.testProfile : null;
        callback.onCompleted(user, new Response());
    }
}
