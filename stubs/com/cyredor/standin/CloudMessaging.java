package com.cyredor.standin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Firebase Cloud Messaging and Google Play services, a server that these machines
 * lack. FirebaseMessaging.getInstance().getToken() gets a fresh random registration token, kept
 * until the service hands out a new one; data messages and new tokens are
 * delivered to the app's service that the manifest declares for com.google.firebase.MESSAGING_EVENT.
 */
@Implements(FirebaseMessaging.class)
public class CloudMessaging {
    private static FirebaseMessaging instance;
    private static String token;

    @Implementation
    public static FirebaseMessaging getInstance() {
        if (instance == null) instance = Shadow.newInstanceOf(FirebaseMessaging.class);
        return instance;
    }

    @Implementation
    public Task<String> getToken() {
        synchronized (CloudMessaging.class) {
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            }
            return Tasks.forResult(token);
        }
    }

    /** The service hands the app a new registration token. */
    public static void newToken(Context context, String value) {
        synchronized (CloudMessaging.class) { token = value; }
        service(context).onNewToken(value);
    }

    /** Delivers a data message with exactly these data keys and a fresh message id. */
    public static void deliver(Context context, Map<String, String> data) {
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        bundle.putString("google.message_id", "0:" + UUID.randomUUID());
        service(context).onMessageReceived(new RemoteMessage(bundle));
    }

    private static FirebaseMessagingService service(Context context) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        if (services.isEmpty()) throw new IllegalStateException("No messaging service in the manifest");
        try {
            Class<? extends FirebaseMessagingService> type = Class.forName(services.get(0).serviceInfo.name)
                .asSubclass(FirebaseMessagingService.class);
            return Robolectric.buildService(type).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reset() {
        instance = null;
        token = null;
    }
}
