/*
 * Keeps push state in one private preferences file, including a bounded, ordered list of
 * notification ids already shown, which is used to suppress duplicates. The synchronized methods
 * lock on the PushState class, the same lock the message handler holds around its whole
 * check-then-post sequence. Receipts and the token file are written only when the package name is
 * the lab one; elsewhere receipt does nothing and labToken throws SecurityException.
 */
package com.cyredor.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

final class PushState {
    static final String LAB_OWNER = "00000000-0000-4000-8000-000000000001";
    static final String LAB_URL = "https://control.app-portal.example/workspace/messages?conversation="
        + LAB_OWNER;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("voowin.native.push.v1", Context.MODE_PRIVATE);
    }
    static boolean lab(Context context) {
        return "com.cyredor.mobile.lab".equals(context.getPackageName());
    }

    static synchronized boolean seen(Context context, String id) {
        // Exact match against the comma-separated list; with nothing stored the list holds only
        // one empty entry.
        return Arrays.asList(prefs(context).getString("seen", "").split(",")).contains(id);
    }

    static synchronized boolean recordSeen(Context context, String id) {
        Set<String> values = new LinkedHashSet<>(Arrays.asList(
            prefs(context).getString("seen", "").split(",")));
        values.remove("");
        // Adding an id that is already present keeps its original position, so it is still evicted
        // as an old entry.
        values.add(id);
        while (values.size() > 128) values.remove(values.iterator().next());
        // Insertion order makes eviction drop the oldest ids first once there are more than 128.
        // commit writes synchronously, and its boolean result lets the caller skip posting when
        // the save fails.
        return prefs(context).edit().putString("seen", String.join(",", values)).commit();
    }

    static void receipt(Context context, String event, String id, String messageId) {
        if (!lab(context)) return;
        // Appends one JSON line per event; any failure is swallowed so that receipts never affect
        // delivery.
        try (FileOutputStream output = context.openFileOutput(
            "native-push-lab-receipt.jsonl", Context.MODE_APPEND
        )) {
            String line = new JSONObject().put("event", event).put("at", System.currentTimeMillis())
                .put("notificationId", id).put("providerId", messageId).toString() + "\n";
            output.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    static void labToken(Context context, String token) throws Exception {
        if (!lab(context)) throw new SecurityException();
        try (FileOutputStream output = context.openFileOutput(
            "native-push-lab-token.json", Context.MODE_PRIVATE
        )) {
            JSONObject value = new JSONObject().put("token", token).put("scope", "control")
                .put("ownerId", LAB_OWNER)
                .put("installationId", prefs(context).getString("installationId", ""));
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            // Forces the written token to storage before the method returns.
            output.getFD().sync();
        }
    }
}
