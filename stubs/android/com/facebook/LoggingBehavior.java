// Stand-in for the Facebook Android SDK 3 enum of the same name (only the value the app uses).
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
