/*
 * Checks a fresh app start: the partner package shows the secure localhost page, push status
 * reports disabled, an access-link open is denied, and the partner session slot is available.
 */
package com.cyredor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends HostCase {
    @Test
    public void opensSecurePageAndAnswersThroughEachPlugin() throws Exception {
        assertEquals("app com.cyredor.mobile.partner shows https://localhost, secure true", started);
        assertTrue(call("VoowinNativePush", "status").contains("\"data\":{\"enabled\":false"));
        assertTrue(call("VoowinAccessLinks", "open", "action", "login").contains("\"code\":\"denied\""));
        assertTrue(call("VoowinNativeSession", "status", "slot", "partner").contains("\"available\":true"));
    }
}
