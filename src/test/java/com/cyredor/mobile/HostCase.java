package com.cyredor.mobile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under AppHost for a test, which then plays the page and the device step by step. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostCase {
    static final String OWNER = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b";
    AppHost host;
    String started;

    @Before
    public void startApp() {
        host = new AppHost();
        started = String.join("\n", host.start());
    }

    /** Carries out a step and returns what the app did, one effect a line. */
    String step(String line) {
        return String.join("\n", host.step(line));
    }

    String call(String plugin, String method, Object... options) throws Exception {
        return step("call " + plugin + " " + method + " " + json(options));
    }

    String registerPush() throws Exception {
        call("VoowinNativePush", "register", "ownerId", OWNER);
        return step("permission allow");
    }

    /** FCM delivers a message for the registered owner and installation, with extra keys appended. */
    String push(String id, String url, String extra) {
        return step("push {\"version\":\"1\",\"scope\":\"partner\",\"ownerId\":\"" + OWNER
            + "\",\"installationId\":\"$installationId\",\"notificationId\":\"" + id + "\",\"url\":\"" + url + "\"" + extra + "}");
    }

    static String json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        return object.toString();
    }
}
