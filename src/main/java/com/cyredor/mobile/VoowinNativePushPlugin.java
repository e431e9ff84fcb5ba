/*
 * Exposes push registration to the web page through Capacitor. register checks the calling page
 * and owner id, asks for notification permission on Android 13 and later, then stores the enabled
 * flag, scope, owner and installation id in PushState preferences before it fetches the FCM token.
 * unregister clears the flag and owner, and status reports the stored flags with the system
 * notification switch. handleOnNewIntent turns a tapped notification's ACTION_VIEW data into a
 * notificationOpened event for the page.
 */
package com.cyredor.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

/**
 * Registra este equipo para los avisos privados del alcance de la compilación y entrega a la
 * página la ruta de un aviso tocado.
 */
@CapacitorPlugin(name = "VoowinNativePush", permissions = {
    @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
})
public final class VoowinNativePushPlugin extends Plugin {
    // Only the bundled https://localhost page may use push. WebView methods run on the UI thread.
    private boolean local(PluginCall call) {
        String top = getBridge().getWebView().getUrl();
        // A null URL is parsed as an empty string, which has no scheme, so the call is rejected
        // rather than throwing.
        Uri topUri = Uri.parse(top == null ? "" : top);
        if ("https".equals(topUri.getScheme()) && "localhost".equals(topUri.getHost())) return true;
        call.reject("Acción no permitida", "denied");
        return false;
    }

    @PluginMethod
    public void register(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!local(call)) return;
            // The owner id is checked before any permission prompt, so an invalid id never opens
            // the dialog.
            if (!PushPolicy.uuid(call.getString("ownerId"))) {
                call.reject("Identificador no válido", "invalid");
                return;
            }
            // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so registration goes
            // straight on; otherwise the same call resumes in notificationPermission.
            if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
                requestPermissionForAlias("notifications", call, "notificationPermission");
                return;
            }
            registerToken(call);
        });
    }

    @PermissionCallback
    private void notificationPermission(PluginCall call) {
        // The state is read again after the dialog, and a refusal rejects with code cancelled.
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            call.reject("Permiso no concedido", "cancelled");
            return;
        }
        registerToken(call);
    }

    // Stores what VoowinMessagingService checks a message against, then hands the page the token.
    // The installation id is made once and kept across registrations.
    private void registerToken(PluginCall call) {
        SharedPreferences prefs = PushState.prefs(getContext());
        String ownerId = call.getString("ownerId");
        String installationId = prefs.getString("installationId", "");
        // A stored id that fails the check, including the empty default, is replaced with a random
        // UUID; a valid one is reused.
        if (!PushPolicy.uuid(installationId)) installationId = UUID.randomUUID().toString();
        // commit writes synchronously, so these values are on disk before the token request
        // starts.
        prefs.edit().putBoolean("enabled", true).putString("scope", BuildConfig.VOOWIN_SCOPE)
            .putString("ownerId", ownerId).putString("installationId", installationId).commit();
        String installation = installationId;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            String token = task.isSuccessful() ? task.getResult() : null;
            if (token == null || token.isEmpty()) {
                call.reject("No hay avisos disponibles en este equipo", "unavailable");
                return;
            }
            // The token is also handed to PushState.labToken only in a lab build for the lab
            // owner, and any exception there is ignored so the call still resolves.
            if (PushState.lab(getContext()) && PushState.LAB_OWNER.equals(ownerId)) {
                try { PushState.labToken(getContext(), token); } catch (Exception ignored) {}
            }
            // registrationDirty is cleared only once a usable token is in hand.
            prefs.edit().putBoolean("registrationDirty", false).commit();
            call.resolve(new JSObject().put("token", token).put("installationId", installation)
                .put("scope", BuildConfig.VOOWIN_SCOPE));
        });
    }

    @PluginMethod
    public void unregister(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!local(call)) return;
            // installationId and scope are left in place, so a later register reuses the same
            // installation id.
            PushState.prefs(getContext()).edit().putBoolean("enabled", false).remove("ownerId").commit();
            call.resolve();
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!local(call)) return;
            SharedPreferences prefs = PushState.prefs(getContext());
            // notifications is the system-level switch, which can be off even while enabled is
            // true.
            call.resolve(new JSObject().put("enabled", prefs.getBoolean("enabled", false))
                .put("registrationDirty", prefs.getBoolean("registrationDirty", false))
                .put("notifications", NotificationManagerCompat.from(getContext()).areNotificationsEnabled()));
        });
    }

    // A tapped notification opens MainActivity with ACTION_VIEW on its route. Only a route that
    // passes the stored scope's rules reaches the page, kept until the page listens.
    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
        String url = PushPolicy.route(
            PushState.prefs(getContext()).getString("scope", ""), intent.getData().toString());
        // PushPolicy.route gives null for a route it refuses, and nothing is sent; the true flag
        // keeps the event until a listener is added.
        if (url != null) notifyListeners("notificationOpened", new JSObject().put("url", url), true);
    }
}
