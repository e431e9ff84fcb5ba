/*
 * Registers for push through HostCase, then delivers FCM data messages and checks which ones
 * become notifications. A message is accepted only when its keys, owner, installation, id and
 * route all match what registration stored, and registration and system notification settings must
 * both allow it.
 */
package com.cyredor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;

public class PushDeliveryTest extends HostCase {
    static final String ID = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";
    static final String URL = "https://partner.app-portal.example/partner/orders/7";

    @Test
    public void postsOnePrivateNotificationPerMessage() throws Exception {
        registerPush();
        // The notification is tagged with the notification id and shows generic text, with the
        // route only in its content intent.
        assertEquals("notified " + ID + ": NOVAPP | Toca para entrar de forma segura y consultar tu aviso. -> " + URL, push(ID, URL, ""));
        Notification posted = host.latest;
        assertEquals(R.drawable.ic_stat_voowin, posted.getSmallIcon().getResId());
        assertEquals(host.activity.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE));
        Intent route = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals(URL, route.getDataString());
        // The same notification id delivered again posts nothing.
        assertEquals("", push(ID, URL, ""));
    }

    @Test
    public void postsNothingForMessagesOutsideTheRules() throws Exception {
        registerPush();
        // Each row differs from an accepted message in one way: an extra key, a query, an
        // uppercase id, a fragment, an encoded path, another host or a longer path segment. Each
        // row has its own id, so the duplicate check cannot explain the rejection.
        String[][] rejected = {
            {"1b1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", URL, ",\"extra\":\"x\""},
            {"2b1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", URL + "?token=abc", ""},
            {"3B1B2C3D-4E5F-4A6B-8C7D-9E0F1A2B3C4D", URL, ""},
            {"4b1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", URL + "#top", ""},
            {"5b1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "https://partner.app-portal.example/partner%2f..%2fadmin", ""},
            {"6b1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "https://control.app-portal.example/partner/orders/7", ""},
            {"7b1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "https://partner.app-portal.example/partnerx", ""},
        };
        for (String[] message : rejected) assertEquals(message[1], "", push(message[0], message[1], message[2]));
        // A message missing installationId is refused.
        assertEquals("", step("push {\"version\":\"1\",\"scope\":\"partner\",\"ownerId\":\"" + OWNER
            + "\",\"notificationId\":\"" + ID + "\",\"url\":\"" + URL + "\"}"));
        // A message for another owner is refused.
        assertEquals("", step("push {\"version\":\"1\",\"scope\":\"partner\",\"ownerId\":\"7f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b\","
            + "\"installationId\":\"$installationId\",\"notificationId\":\"" + ID + "\",\"url\":\"" + URL + "\"}"));
        // The valid id still posts here, so none of the refused messages used it up.
        assertTrue(push(ID, URL, "").startsWith("notified"));
        call("VoowinNativePush", "unregister");
        // After unregister, nothing posts.
        assertEquals("", push("8b1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", URL, ""));
        registerPush();
        // Registered again but with notifications turned off at system level, nothing posts.
        shadowOf(host.activity.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("", push("9b1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", URL, ""));
    }
}
