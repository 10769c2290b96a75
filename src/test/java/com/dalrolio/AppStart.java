package com.dalrolio;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dalrolio.rs.actvities.MainActivity;
import com.dalrolio.server.Server;

/**
 * The app's start with Robolectric as its host, doing what Android does from the manifest's launcher:
 * the backend replacement is started, the splash runs, and the screen the app shows next is printed.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Server server = Harness.startServer();
        System.out.println("Backend replacement on " + server.baseUrl());
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity screen = Harness.next();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Harness.texts(screen.getWindow().getDecorView()))
            System.out.println("  " + text);
        server.stop();
    }
}
