// Stand-in for the Facebook Android SDK 3 LoginButton: a plain button. A click opens the
// active Session for reading with the read permissions (signing out when it is open), which
// reaches the activity's UiLifecycleHelper callback.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button implements View.OnClickListener {

    private List<String> readPermissions = new ArrayList<String>();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(this);
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    @Override
    public void onClick(View v) {
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            session = new Session(getContext());
            Session.setActiveSession(session);
        }
        if (session.isOpened()) {
            session.closeAndClearTokenInformation();
        } else {
            session.openForRead(new Session.OpenRequest((Activity) getContext())
                    .setPermissions(readPermissions));
        }
    }
}
