// Stand-in for the Facebook Android SDK 3 Response: the app only receives it, unread.
package com.facebook;

public class Response {

    Response() {
    }
}
