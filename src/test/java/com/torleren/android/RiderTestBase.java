package com.torleren.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.UserHelper;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: talks to the stand-in server (its API for set-up, its control API for
 * the parties the app never sees) and waits for the app's asynchronous answers on the main looper.
 * Every test uses riders of its own, so tests never share server state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RiderTestBase {
    static final String SERVER = "https://api.rideapp.example:8080/";

    static JSONObject http(String method, String path, String... keysAndValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < keysAndValues.length; i += 2)
                form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            boolean get = method.equals("GET");
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path + (get ? "?" + form : "")).openConnection();
            c.setRequestMethod(method);
            if (!get) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream o = c.getOutputStream()) { o.write(form.toString().getBytes("UTF-8")); }
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                return new JSONObject(b.toString("UTF-8"));
            }
        } catch (Exception e) {
            throw new AssertionError(method + " " + path + ": " + e, e);
        }
    }

    /** The server's REST API, as the app calls it. */
    static JSONObject api(String name, String... keysAndValues) { return http("POST", "api/" + name, keysAndValues); }

    /** The control API: SMS and mail boxes (GET), drivers' actions (POST). */
    static JSONObject control(String method, String name, String... keysAndValues) {
        return http(method, "control/" + name, keysAndValues);
    }

    /** Makes the next call of the API route break ("drop"), fail ("json", "text") or come late ("slow"). */
    static void failNext(String route, String as) { control("POST", "fail", "route", route, "as", as); }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static String newEmail() { return "rider-" + UUID.randomUUID().toString().substring(0, 8) + "@test.example"; }

    /** The message of the dialog on screen, or null when none shows one. */
    static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** Lets the main looper run until the condition holds; answers from the server arrive there. */
    static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(25);
            }
        } catch (Exception e) {
            throw new AssertionError(what + ": " + e, e);
        }
        fail("timed out waiting for: " + what);
    }

    /** Runs the main looper for a while, for answers that must not come. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
    }

    /** Registers and activates a rider on the server and signs this device in as that rider. */
    static String signIn(String email) {
        JSONObject r = api("user/register", "firstName", "Ada", "lastName", "Rider", "email", email,
                "phoneCode", "+31", "phoneNumber", "6" + (10000000 + (int) (Math.random() * 89999999)), "password", "secret12", "locale", "en");
        String token = r.optString("token");
        String code = control("GET", "sms", "email", email).optString("activationCode");
        api("user/activate", "token", token, "code", code);
        TokenHelper.setToken(app(), token);
        UserHelper.setFullName(app(), "Ada Rider");
        UserHelper.setActivated(app(), true);
        return token;
    }
}
