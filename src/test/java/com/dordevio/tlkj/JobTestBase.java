package com.dordevio.tlkj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dordevio.tlkj.data.PreferenceManager;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.polling.NoticeService;
import com.dordevio.tlkj.util.GsonUtils;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Runs the app under Robolectric against the stand-in server, reached through the tlkj.server setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected static final String DEMO = "13800000000";
    protected static StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("tlkj.server", server.url());
        } else {
            server.reset();
        }
        app = RuntimeEnvironment.getApplication();
        // a new app process: PreferenceManager's caches start empty, as they do on a device
        for (String name : new String[] {"sSharedPreferences", "sEditor"}) {
            Field field = PreferenceManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // the host's part: bindService gets the real NoticeService's binder
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NoticeService.class),
                Robolectric.setupService(NoticeService.class).onBind(null));
    }

    /** Answers one path with the handler instead of the stand-in server, until the context is removed. */
    protected static HttpContext answer(String path, HttpHandler handler) {
        return server.answerWith(path, handler);
    }

    /** Sends a JSON body with status 200. */
    protected static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Idles the main looper until the condition holds, while the app's requests run (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stores the user as the login screen does with the server's answer for that name and password. */
    protected static User logIn(String uid, String pwd) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/Account/UserLogin.ashx").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("name=" + URLEncoder.encode(uid, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            User user = GsonUtils.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), User.UserResult.class).list.get(0);
            user.localPwd = pwd;
            user.save();
            return user;
        }
    }

    protected static User logInDemo() throws Exception {
        return logIn(DEMO, "123456");
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity the app started last, as the host would launch it. */
    protected <T extends Activity> T startNext(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + cls.getSimpleName() + " to be started, got " + intent);
        }
        return start(cls, intent);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
