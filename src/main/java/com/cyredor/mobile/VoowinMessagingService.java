/*
 * Receives Firebase messages and turns accepted partner-scope data messages into one private local
 * notification that reopens MainActivity at the validated link. A new token marks registration as
 * dirty. In the lab build, with the lab owner enabled, it also writes the token to a file. Each
 * message is checked in order: the enabled flag, data-only and partner scope, PushPolicy
 * validation, the lab-owner link restriction, the duplicate check and notification permission.
 * Every rejection after the scope check leaves a receipt. The handler runs under the PushState
 * class lock, so two deliveries of one id cannot both pass the seen check.
 */
package com.cyredor.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class VoowinMessagingService extends FirebaseMessagingService {
    static final String CHANNEL = "voowin-private-events-v1";

    @Override
    public void onNewToken(String token) {
        // commit is used so the flag is on disk before the method returns.
        PushState.prefs(this).edit().putBoolean("registrationDirty", true).commit();
        if (PushState.lab(this) && PushState.LAB_OWNER.equals(
            PushState.prefs(this).getString("ownerId", ""))
            && PushState.prefs(this).getBoolean("enabled", false)) {
            try { PushState.labToken(this, token); } catch (Exception ignored) {}
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        synchronized (PushState.class) {
            SharedPreferences prefs = PushState.prefs(this);
            if (!prefs.getBoolean("enabled", false)) return;
            boolean dataMessage = message.getNotification() == null;
            // Messages carrying a notification payload are dropped, and only the partner scope is
            // served.
            if (!dataMessage || !"partner".equals(prefs.getString("scope", ""))) return;
            String url = PushPolicy.acceptedRoute(
                message.getData(), prefs.getString("scope", ""),
                prefs.getString("ownerId", ""),
                prefs.getString("installationId", "")
            );
            // The id is used only once url is non-null, and acceptedRoute has already required it
            // to be a UUID.
            String id = message.getData().get("notificationId");
            // The lab owner may open only the single fixed lab link, even when other links pass
            // the policy.
            if (url == null || (PushState.LAB_OWNER.equals(prefs.getString("ownerId", ""))
                && !PushState.LAB_URL.equals(url))) {
                PushState.receipt(this, "rejected", null, message.getMessageId());
                return;
            }
            if (PushState.seen(this, id)) {
                PushState.receipt(this, "duplicate_suppressed", id, message.getMessageId());
                return;
            }
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                PushState.receipt(this, "permission_denied", id, message.getMessageId());
                return;
            }
            NotificationManager manager = getSystemService(NotificationManager.class);
            // This runs on every message; creating a channel that already exists keeps its
            // user-changed settings.
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Avisos NOVAPP", NotificationManager.IMPORTANCE_DEFAULT));
            Intent route = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
            route.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code comes from the id's hash, so each notification keeps its own
            // PendingIntent, which is immutable.
            PendingIntent content = PendingIntent.getActivity(
                this, id.hashCode(), route,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The id is recorded before posting. If the save fails nothing is shown, and once it
            // is recorded, a later SecurityException cannot let a redelivery through.
            if (!PushState.recordSeen(this, id)) return;
            try {
                // The tag is the id and the numeric id is fixed at 1, so each distinct id gets its
                // own notification. Private visibility hides the text on the lock screen, and
                // local-only keeps it off bridged devices.
                manager.notify(id, 1, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_voowin)
                    .setColor(0xFFFF5A00)
                    .setContentTitle(PushState.lab(this) ? "NOVAPP · Aviso remoto de prueba"
                        : getString(R.string.app_name))
                    .setContentText("Toca para entrar de forma segura y consultar tu aviso.")
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setLocalOnly(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(content).setAutoCancel(true).build());
                PushState.receipt(this, "posted", id, message.getMessageId());
            } catch (SecurityException ignored) {
                PushState.receipt(this, "permission_denied", id, message.getMessageId());
            }
        }
    }
}
