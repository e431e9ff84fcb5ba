/*
 * Tests the VoowinNativeSession plugin through the HostCase helpers, always on slot "partner"
 * except where a test passes another slot to call directly. Calls that need a finger (enroll,
 * unlock) get their result from the string that step("finger ok") or step("finger fail") returns,
 * not from the call itself. The vault keeps its state across calls in one test, so the order of
 * assertions matters.
 */
package com.cyredor.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionVaultTest extends HostCase {
    /**
     * Builds a session of exactly four keys (version, app, refreshToken, userId set to OWNER); the
     * tests treat that shape as the only valid one.
     */
    static String session(String refreshToken) throws Exception {
        return json("version", 1, "app", "partner", "refreshToken", refreshToken, "userId", OWNER);
    }

    /**
     * Prepends the slot pair, so vault("rotate", "value", x) calls "rotate" with slot, partner,
     * value, x; options must come as name/value pairs.
     */
    String vault(String method, Object... options) throws Exception {
        Object[] all = new Object[options.length + 2];
        all[0] = "slot";
        all[1] = "partner";
        System.arraycopy(options, 0, all, 2, options.length);
        return call("VoowinNativeSession", method, all);
    }

    void enroll() throws Exception {
        vault("enroll", "value", session("refresh-0123456789"));
        assertTrue(step("finger ok").contains("\"methodName\":\"enroll\",\"success\":true"));
    }

    @Test
    public void keepsSessionBehindFingerprint() throws Exception {
        // Before any enrollment, status reports a biometric vault that is available but not
        // enrolled.
        assertTrue(vault("status").contains("\"available\":true,\"kind\":\"biometric\",\"enrolled\":false"));
        enroll();
        assertTrue(vault("status").contains("\"enrolled\":true"));
        vault("unlock");
        assertTrue(step("finger ok").contains("refresh-0123456789"));
        // Unlike enroll and unlock, rotate needs no finger step and answers success at once.
        assertTrue(vault("rotate", "value", session("refresh-rotated-42")).contains("\"success\":true"));
        vault("unlock");
        assertTrue(step("finger ok").contains("refresh-rotated-42"));
        // After the host stops and resumes, rotate is refused with code "locked".
        step("stop");
        step("resume");
        assertTrue(vault("addListener", "eventName", "sessionLocked").contains("\"methodName\":\"addListener\",\"success\":true,\"data\":{}"));
        assertTrue(vault("rotate", "value", session("refresh-after-stop")).contains("\"code\":\"locked\""));
        vault("clear");
        assertTrue(vault("status").contains("\"enrolled\":false"));
    }

    @Test
    public void refusesWhatTheVaultMustNotAccept() throws Exception {
        String fiveKeys = new org.json.JSONObject(session("refresh-0123456789")).put("extra", 1).toString();
        // Adding a fifth key is enough for enroll to answer "unavailable".
        assertTrue(vault("enroll", "value", fiveKeys).contains("\"code\":\"unavailable\""));
        assertTrue(vault("enroll", "value", session("refresh-0123456789").replace(OWNER, "not-a-uuid")).contains("\"code\":\"unavailable\""));
        // The slot is not enrolled yet here, so unlock answers "missing".
        assertTrue(vault("unlock").contains("\"code\":\"missing\""));
        vault("enroll", "value", session("refresh-0123456789"));
        assertTrue(step("finger fail").contains("\"code\":\"cancelled\""));
        // Any slot other than "partner" is refused with "denied", even for status.
        assertTrue(call("VoowinNativeSession", "status", "slot", "admin").contains("\"code\":\"denied\""));
        assertTrue(vault("diagnosticReceipt", "event", "available").contains("Solo laboratorio"));
        assertTrue(vault("diagnosticNotification").contains("Solo laboratorio"));
    }
}
