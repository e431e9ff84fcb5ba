/*
 * Checks register, status and unregister on VoowinNativePush, and how a tapped notification's
 * route reaches the page.
 */
package com.cyredor.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PushRegistrationTest extends HostCase {
    static final String ID = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";
    static final String URL = "https://partner.app-portal.example/partner/orders/7";

    @Test
    public void registersTokenThatDeliveryAccepts() throws Exception {
        String out = registerPush();
        // The token must be at least twenty word or dash characters and the installation id 36
        // lowercase hex or dash characters.
        assertTrue(out, out.matches("(?s).*\"data\":\\{\"token\":\"[\\w-]{20,}\",\"installationId\":\"[0-9a-f-]{36}\",\"scope\":\"partner\"}.*"));
        assertTrue(push(ID, URL, "").startsWith("notified "));
        // A new FCM token marks the registration dirty until the page registers again.
        step("token rotated-token");
        assertTrue(call("VoowinNativePush", "status").contains("\"registrationDirty\":true"));
        registerPush();
        // Registering again clears the dirty flag.
        assertTrue(call("VoowinNativePush", "status").contains("\"enabled\":true,\"registrationDirty\":false"));
        call("VoowinNativePush", "unregister");
        assertTrue(call("VoowinNativePush", "status").contains("\"enabled\":false"));
    }

    @Test
    public void rejectsMalformedOwner() throws Exception {
        // An uppercase owner id is refused before any permission dialog opens.
        String out = call("VoowinNativePush", "register", "ownerId", OWNER.toUpperCase());
        assertTrue(out, out.contains("\"code\":\"invalid\"") && !out.contains("started"));
        call("VoowinNativePush", "register", "ownerId", OWNER);
        // Denying the notification permission fails the call.
        assertTrue(step("permission deny").contains("\"success\":false"));
    }

    @Test
    public void handsTappedRouteToPageOnlyWithinScope() throws Exception {
        registerPush();
        push(ID, URL, "");
        step("tap");
        // The tap happened before any listener, so the retained route reaches the listener when it
        // is added.
        assertTrue(call("VoowinNativePush", "addListener", "eventName", "notificationOpened")
            .contains("\"data\":{\"url\":\"https:\\/\\/partner.app-portal.example\\/partner\\/orders\\/7\"}"));
        // A view intent outside the stored scope is dropped, so no event carrying it appears among
        // the page scripts of the next call.
        host.controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse("https://partner.app-portal.example/admin")));
        assertFalse(call("VoowinNativePush", "status").contains("admin"));
    }
}
