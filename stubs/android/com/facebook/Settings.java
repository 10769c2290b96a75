// Stand-in for the Facebook Android SDK 3 Settings. The stand-in logs nothing, so the
// behaviours are only accepted.
package com.facebook;

public final class Settings {

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
