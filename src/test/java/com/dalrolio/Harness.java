package com.dalrolio;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dalrolio.bl.LoginManager;
import com.dalrolio.common.dtos.LoginDto;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.server.Server;
import com.facebook.Session;

/** The steps the tests and the start share: the backend replacement, logging in, waiting, reading a screen. */
public final class Harness {

    public static final String PHONE = "8095550100";
    public static final String PASSWORD = "secret123";

    private Harness() {
    }

    /** Starts the backend replacement on a free loopback port and points the app and twitter4j at it. */
    public static Server startServer() throws Exception {
        Server server = Server.start(0);
        Constants.SERVER_URL = server.baseUrl();
        Server.setTwitter4jProperties(server.port());
        return server;
    }

    /** A test's backend replacement: started before each test; stopped after it, with Facebook signed out. */
    public static class Backend extends ExternalResource {
        public Server server;

        @Override
        protected void before() throws Exception {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
            Session.setActiveSession(null);
            Session.setTestProfile(null);
        }
    }

    /** The backend replacement's records of one kind ("deals", "users", "notifications", ...), as it keeps them. */
    public static ArrayNode records(Server server, String kind) throws Exception {
        Field records = Server.class.getDeclaredField(kind);
        records.setAccessible(true);
        return (ArrayNode) records.get(server);
    }

    /** The record of that kind with this id, to change as its owner would. */
    public static ObjectNode record(Server server, String kind, String id) throws Exception {
        for (JsonNode record : records(server, kind))
            if (id.equals(record.path("id").getTextValue()))
                return (ObjectNode) record;
        throw new AssertionError("no " + kind + " " + id);
    }

    /** Logs the seeded user in through the app's LoginManager and keeps the credentials as LoginActivity does. */
    public static void login(Activity activity) throws Exception {
        login(activity, PHONE, PASSWORD);
    }

    /** Logs the user with this phone and password in, as above. */
    public static void login(Activity activity, String phone, String password) throws Exception {
        LoginDto dto = new LoginDto();
        dto.setPhone(phone);
        dto.setPassword(password);
        new LoginManager(activity).login(dto);
        activity.getSharedPreferences("SeeYou", 0).edit().putString("uName", phone)
                .putString("pWord", password).commit();
    }

    /** Runs the main looper until check answers something other than null or false (AsyncTasks run on real threads). */
    public static <T> T await(Callable<T> check) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits for the next activity the app starts, and starts it. */
    public static Activity next() throws Exception {
        Intent intent = await(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        });
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Drags a finger down over the pull-to-refresh view and lets go, as a user pulls to refresh. */
    public static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 30; y <= 1010; y += 20)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1010, 0));
    }

    /** The texts (and hints of empty fields) of the views that are shown under root. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText)
                text = ((TextView) view).getHint();
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
