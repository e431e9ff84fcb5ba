package com.cyredor.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PushRegistrationTest extends HostCase {
    static final String MESSAGE = "push {\"version\":\"1\",\"scope\":\"partner\",\"ownerId\":\"" + OWNER
        + "\",\"installationId\":\"$installationId\",\"notificationId\":\"%s\",\"url\":\"%s\"}";

    String register() throws Exception {
        call("VoowinNativePush", "register", "ownerId", OWNER);
        return step("permission allow");
    }

    @Test
    public void registersTokenThatDeliveryAccepts() throws Exception {
        String out = register();
        assertTrue(out, out.matches("(?s).*\"data\":\\{\"token\":\"[\\w-]{20,}\",\"installationId\":\"[0-9a-f-]{36}\",\"scope\":\"partner\"}.*"));
        assertTrue(step(String.format(MESSAGE, "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d",
            "https://partner.app-portal.example/partner/orders/7")).startsWith("notified "));
        step("token rotated-token");
        assertTrue(call("VoowinNativePush", "status").contains("\"registrationDirty\":true"));
        register();
        assertTrue(call("VoowinNativePush", "status").contains("\"enabled\":true,\"registrationDirty\":false"));
        call("VoowinNativePush", "unregister");
        assertTrue(call("VoowinNativePush", "status").contains("\"enabled\":false"));
    }

    @Test
    public void rejectsMalformedOwner() throws Exception {
        String out = call("VoowinNativePush", "register", "ownerId", OWNER.toUpperCase());
        assertTrue(out, out.contains("\"code\":\"invalid\"") && !out.contains("started"));
        call("VoowinNativePush", "register", "ownerId", OWNER);
        assertTrue(step("permission deny").contains("\"success\":false"));
    }

    @Test
    public void handsTappedRouteToPageOnlyWithinScope() throws Exception {
        register();
        step(String.format(MESSAGE, "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "https://partner.app-portal.example/partner/orders/7"));
        step("tap");
        assertTrue(call("VoowinNativePush", "addListener", "eventName", "notificationOpened")
            .contains("\"data\":{\"url\":\"https:\\/\\/partner.app-portal.example\\/partner\\/orders\\/7\"}"));
        host.controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse("https://partner.app-portal.example/admin")));
        assertFalse(call("VoowinNativePush", "status").contains("admin"));
    }
}
