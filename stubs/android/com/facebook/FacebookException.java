// Stand-in for the Facebook Android SDK 3 class of the same name: the error handed to
// WebDialog.OnCompleteListener and Session.StatusCallback.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
