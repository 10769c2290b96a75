// Stand-in for the Facebook Android SDK 3 class of the same name: the error a cancelled
// dialog reports.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
