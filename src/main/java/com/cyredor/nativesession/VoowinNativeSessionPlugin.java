/*
 * Lets a web page keep per-slot session records behind biometric unlock through the Android
 * Keystore, and also serves lab-only diagnostics and a portal output channel. Each plugin method
 * moves to the UI thread, checks that the WebView shows the localhost origin over https and that
 * the slot is one of three names, then acts. Enrollment seals a validated JSON value under a
 * random AES key and wraps that key with a biometric-bound RSA key. It commits the record only
 * after a prompt unwraps the key; unlock repeats the prompt and returns the value. Unwrapped AES
 * keys stay in memory per slot for rotation and drafts until a lock, stop or destroy wipes them.
 */
package com.cyredor.nativesession;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "VoowinNativeSession", permissions = {
    @Permission(alias = "labNotifications", strings = { "android.permission.POST_NOTIFICATIONS" })
})
public class VoowinNativeSessionPlugin extends Plugin {
  // AES session keys unwrapped by a successful prompt, keyed by slot; the map owns the arrays, and
  // forget zeroes each one as it leaves.
  private final Map<String, byte[]> unlocked = new HashMap<>();
  // The prompt currently shown, kept so invalidate can cancel it.
  private BiometricPrompt prompt;
  // Allows one biometric check at a time; set before the prompt and cleared in both prompt
  // callbacks.
  private boolean busy = false;
  // Epoch counter; invalidate bumps it so a prompt started earlier sees a mismatch and discards
  // its result.
  private int generation = 0;
  private PortalOutputAccess output;

  // Print, dictation and export answer the page only while it shows the bundled origin.
  @Override public void load() {
    // The boundary lets the output helper reach the live WebView and reuse the same origin check
    // as the session methods.
    output = new PortalOutputAccess((BridgeActivity) getActivity(), new PortalOutputAccess.Boundary() {
      @Override public WebView view() { return getBridge().getWebView(); }
      @Override public boolean ready() { return local(); }
      @Override public void completed() { output.deliver(); }
    });
  }

  // Holds one sealed JSON record per slot, stored under the slot name itself.
  private SharedPreferences prefs() { return getContext().getSharedPreferences("voowin.native.sealed.v1", Context.MODE_PRIVATE); }
  private String alias(String slot) { return "voowin.native.v1." + slot; }
  // The AndroidKeyStore must be loaded with a null parameter before its entries can be read or
  // deleted.
  private KeyStore store() throws Exception { KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null); return ks; }
  private boolean mobileDevice() {
    var pm = getContext().getPackageManager();
    // True only for touchscreen devices that report none of the PC, TV, watch or automotive
    // features.
    return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
      && !pm.hasSystemFeature(PackageManager.FEATURE_PC)
      && !pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
      && !pm.hasSystemFeature(PackageManager.FEATURE_WATCH)
      && !pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE);
  }

  // Only requests from the bundled https://localhost origin with a known slot are accepted.
  private boolean local() {
    String raw = getBridge().getWebView().getUrl();
    // A null URL becomes an empty URI whose scheme is null, so the check fails.
    Uri uri = Uri.parse(raw == null ? "" : raw);
    return "https".equals(uri.getScheme()) && "localhost".equals(uri.getHost());
  }

  // On failure the call is already rejected and null is returned, so every caller must return at
  // once.
  private String slot(PluginCall call) {
    String slot = call.getString("slot");
    if (!local() || !Set.of("control", "commercial", "partner").contains(slot == null ? "" : slot)) {
      call.reject("Solicitud no permitida", "denied");
      return null;
    }
    return slot;
  }

  // Parsing comes first, so an empty or non-JSON value throws a JSONException that callers turn
  // into a rejection.
  private byte[] value(PluginCall call, String slot) throws Exception {
    String raw = call.getString("value", "");
    JSONObject json = new JSONObject(raw);
    // Accepts exactly four keys; for example version 1, app equal to the slot, a refreshToken of
    // at least 11 characters and a userId that parses as a UUID. Any extra key makes the length
    // differ from 4 and is rejected.
    if (raw.length() > 20000 || json.length() != 4 || json.getInt("version") != 1
        || !slot.equals(json.getString("app")) || json.getString("refreshToken").length() <= 10) {
      throw new Exception("invalid");
    }
    // Throws IllegalArgumentException when userId is not in UUID form.
    UUID.fromString(json.getString("userId"));
    return raw.getBytes(StandardCharsets.UTF_8);
  }

  private static String encode(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
  private static byte[] decode(String value) { return Base64.decode(value, Base64.NO_WRAP); }

  private static Cipher rsa(int mode, Key key) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
    // The main digest is SHA-256 and MGF1 uses SHA-1; the public-key encryption in enroll and the
    // keystore decryption in authenticate both come from here, so they use the same parameters.
    cipher.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
    return cipher;
  }

  // AES-GCM with the slot name as associated data; the AES key travels RSA-wrapped alongside.
  private String seal(String slot, byte[] value, byte[] key, String wrapped) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is given, so the provider picks a fresh one, which getIV reads back for storage.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    // Binding the slot name means a record copied to another slot fails authentication when opened
    // there.
    cipher.updateAAD(slot.getBytes(StandardCharsets.UTF_8));
    return new JSONObject()
      .put("wrapped", wrapped)
      .put("iv", encode(cipher.getIV()))
      .put("ciphertext", encode(cipher.doFinal(value)))
      .toString();
  }

  private byte[] unseal(String slot, JSONObject sealed, byte[] key) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag length here must match the tag that seal produces.
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, decode(sealed.getString("iv"))));
    cipher.updateAAD(slot.getBytes(StandardCharsets.UTF_8));
    return cipher.doFinal(decode(sealed.getString("ciphertext")));
  }

  private void forget(String slot) { byte[] value = unlocked.remove(slot); if (value != null) Arrays.fill(value, (byte) 0); }
  // Clears every slot rather than a single one; cancelling the prompt and bumping the epoch both
  // stop an open check from storing a key.
  private void invalidate() { generation += 1; if (prompt != null) prompt.cancelAuthentication(); for (String slot : Set.of("control", "commercial", "partner")) forget(slot); }
  // The event is retained so a page listener added later still learns the session was locked.
  @Override protected void handleOnStop() { invalidate(); notifyListeners("sessionLocked", new JSObject(), true); }
  @Override protected void handleOnDestroy() { invalidate(); output.destroy(); }

  @PluginMethod public void lock(PluginCall call) { getActivity().runOnUiThread(() -> { invalidate(); call.resolve(); }); }

  @PluginMethod public void diagnosticReceipt(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Even the lab diagnostics require the local origin and a valid slot.
      if (slot(call) == null) return;
      if (!getContext().getPackageName().equals("com.cyredor.mobile.lab")) { call.reject("Solo laboratorio", "denied"); return; }
      String event = call.getString("event", "");
      // Only these fixed event names are written; anything else is rejected before the file is
      // touched.
      if (!Set.of("available", "unavailable", "enrolled", "unlocked", "rotated", "locked", "cleared", "cancelled", "failed", "reopened", "notification_posted", "notification_link", "notification_unlocked").contains(event)) { call.reject("Evento inválido", "invalid"); return; }
      try (FileOutputStream output = getContext().openFileOutput("native-lab-receipt.jsonl", Context.MODE_APPEND)) {
        // Each record is one JSON line holding the event, a millisecond timestamp and a fixed
        // scope tag, appended to an app-private file.
        output.write((new JSONObject().put("event", event).put("at", System.currentTimeMillis()).put("scope", "synthetic-vault-only").toString() + "\n").getBytes(StandardCharsets.UTF_8));
        call.resolve();
      } catch (Exception error) { call.reject("No se pudo registrar prueba", "storage"); }
    });
  }

  @PluginMethod public void diagnosticNotification(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (slot(call) == null) return;
      if (!getContext().getPackageName().equals("com.cyredor.mobile.lab")) { call.reject("Solo laboratorio", "denied"); return; }
      // From API 33 posting a notification needs a runtime grant; the call is parked and finishes
      // in labNotificationPermission.
      if (Build.VERSION.SDK_INT >= 33 && getPermissionState("labNotifications") != PermissionState.GRANTED) {
        requestPermissionForAlias("labNotifications", call, "labNotificationPermission");
        return;
      }
      postLabNotification(call);
    });
  }

  @PermissionCallback private void labNotificationPermission(PluginCall call) {
    if (getPermissionState("labNotifications") != PermissionState.GRANTED) { call.reject("Permiso no concedido", "cancelled"); return; }
    postLabNotification(call);
  }

  private void postLabNotification(PluginCall call) {
    NotificationManager manager = getContext().getSystemService(NotificationManager.class);
    // Creating a channel that already exists does not duplicate it, so this is repeated on every
    // post.
    manager.createNotificationChannel(new NotificationChannel("voowin-lab", "Prueba local VOOWIN", NotificationManager.IMPORTANCE_DEFAULT));
    Intent open = new Intent(getContext(), getActivity().getClass());
    open.setAction(Intent.ACTION_VIEW);
    open.setData(Uri.parse("https://control.app.example/workspace/messages?conversation=00000000-0000-4000-8000-000000000001"));
    // CLEAR_TOP with SINGLE_TOP hands the view intent to an existing activity instance instead of
    // stacking a new one.
    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent intent = PendingIntent.getActivity(getContext(), 4201, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Reusing the same id replaces any earlier lab notification instead of adding another.
    manager.notify(4201, new NotificationCompat.Builder(getContext(), "voowin-lab").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("VOOWIN · Prueba local").setContentText("Toca para comprobar huella y destino. No es un mensaje real.").setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setContentIntent(intent).setAutoCancel(true).build());
    call.resolve();
  }

  @PluginMethod public void status(PluginCall call) { getActivity().runOnUiThread(() -> statusOnMain(call)); }
  @PluginMethod public void clear(PluginCall call) { getActivity().runOnUiThread(() -> clearOnMain(call)); }
  @PluginMethod public void enroll(PluginCall call) { getActivity().runOnUiThread(() -> enrollOnMain(call)); }
  @PluginMethod public void unlock(PluginCall call) { getActivity().runOnUiThread(() -> unlockOnMain(call)); }
  @PluginMethod public void rotate(PluginCall call) { getActivity().runOnUiThread(() -> rotateOnMain(call)); }
  @PluginMethod public void sealDraft(PluginCall call) { getActivity().runOnUiThread(() -> draftOnMain(call, true)); }
  @PluginMethod public void openDraft(PluginCall call) { getActivity().runOnUiThread(() -> draftOnMain(call, false)); }
  @PluginMethod public void portalCapabilities(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try { call.resolve(JSObject.fromJSONObject(output.capabilities())); }
      catch (JSONException error) { call.reject("No se pudo consultar el equipo", "unavailable"); }
    });
  }
  // A message that breaks the transfer rules cancels the whole transfer.
  @PluginMethod public void portalMessage(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // On any error the transfer is cancelled before the call is rejected.
      try { output.message(call.getData()); call.resolve(); }
      catch (Exception error) { output.cancel(); call.reject("Solicitud no válida", "invalid"); }
    });
  }
  private void statusOnMain(PluginCall call) {
    String slot = slot(call); if (slot == null) return;
    // Only strong biometrics count, matching the authenticators the prompt later allows.
    boolean available = mobileDevice()
      && BiometricManager.from(getContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    JSObject result = new JSObject();
    result.put("available", available);
    result.put("kind", available ? "biometric" : "none");
    // Reports whether a sealed record exists; it does not check that the keystore key is still
    // valid.
    result.put("enrolled", prefs().contains(slot));
    call.resolve(result);
  }

  private void clearOnMain(PluginCall call) {
    String slot = slot(call); if (slot == null) return;
    // A false commit is turned into an exception so a failed removal is reported as a storage
    // error.
    try { invalidate(); store().deleteEntry(alias(slot)); if (!prefs().edit().remove(slot).commit()) throw new Exception(); call.resolve(); }
    catch (Exception error) { call.reject("No se pudo borrar la sesión local", "storage"); }
  }

  private void enrollOnMain(PluginCall call) {
    // The device check runs before slot validation, so non-mobile devices are refused even for an
    // unknown slot.
    if (!mobileDevice()) { call.reject("La biometría VOOWIN es solo para equipos móviles", "unavailable"); return; }
    String slot = slot(call); if (slot == null) return;
    try {
      if (busy) { call.reject("Hay una comprobación en curso", "busy"); return; }
      // Any earlier enrollment of the slot is discarded first, so the slot stays unenrolled until
      // the prompt succeeds and authenticate commits the record.
      byte[] plain = value(call, slot); byte[] sessionKey = new byte[32]; forget(slot); store().deleteEntry(alias(slot)); prefs().edit().remove(slot).commit();
      KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
      // A zero timeout with strong biometrics means every private-key use needs its own prompt,
      // which is why authenticate passes the cipher as a CryptoObject. Adding a new biometric
      // makes the key unusable, so later unlocks fail and the page falls back to the password.
      generator.initialize(new KeyGenParameterSpec.Builder(alias(slot), KeyProperties.PURPOSE_DECRYPT).setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP).setUserAuthenticationRequired(true).setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG).setInvalidatedByBiometricEnrollment(true).build());
      generator.generateKeyPair();
      new SecureRandom().nextBytes(sessionKey);
      // Encrypting with the public key from the certificate needs no authentication; only the
      // unwrap is gated.
      Cipher rsa = rsa(Cipher.ENCRYPT_MODE, store().getCertificate(alias(slot)).getPublicKey());
      String sealed = seal(slot, plain, sessionKey, encode(rsa.doFinal(sessionKey)));
      Arrays.fill(sessionKey, (byte) 0); Arrays.fill(plain, (byte) 0);
      // The sealed string is handed over uncommitted; the prompt must unwrap and open it once
      // before it is saved.
      authenticate(call, slot, sealed, true);
    } catch (Exception error) { call.reject("No se pudo activar la biometría", "unavailable"); }
  }

  private void unlockOnMain(PluginCall call) {
    if (!mobileDevice()) { call.reject("La biometría VOOWIN es solo para equipos móviles", "unavailable"); return; }
    String slot = slot(call); if (slot == null) return; if (busy) { call.reject("Hay una comprobación en curso", "busy"); return; }
    // No sealed record means the slot was never enrolled or was cleared.
    String sealed = prefs().getString(slot, null); if (sealed == null) { call.reject("Inicia sesión con tu contraseña VOOWIN", "missing"); return; }
    authenticate(call, slot, sealed, false);
  }

  // Shared by enroll and unlock; enrolling decides whether a success commits the record or returns
  // the plaintext.
  private void authenticate(PluginCall call, String slot, String raw, boolean enrolling) {
    try {
      JSONObject sealed = new JSONObject(raw);
      // Initialising the cipher here fails when the key is missing or no longer usable, so such
      // errors reach the outer catch before any prompt is shown.
      Cipher rsa = rsa(Cipher.DECRYPT_MODE, store().getKey(alias(slot), null));
      // The epoch is captured before the prompt so a lock, stop or clear during the prompt can be
      // detected afterwards.
      busy = true; int epoch = generation;
      getActivity().runOnUiThread(() -> {
        prompt = new BiometricPrompt(getActivity(), ContextCompat.getMainExecutor(getContext()), new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationError(int code, CharSequence text) { busy = false; call.reject("Usa tu contraseña VOOWIN para entrar", "cancelled"); }
          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            busy = false; byte[] key = null; byte[] plain = null;
            try {
              // A lock or stop while the prompt was open makes this result stale.
              if (epoch != generation) throw new Exception("cancelled");
              // Only the cipher authorized by this prompt can unwrap the stored AES key.
              key = result.getCryptoObject().getCipher().doFinal(decode(sealed.getString("wrapped")));
              // Opening the ciphertext proves the unwrapped key and the record belong together
              // before anything is stored.
              plain = unseal(slot, sealed, key);
              if (enrolling && !prefs().edit().putString(slot, raw).commit()) throw new Exception("storage");
              // The old key for the slot is zeroed and replaced; clearing the local reference
              // stops the catch block from zeroing the array the map now owns.
              forget(slot); unlocked.put(slot, key); key = null;
              // Unlock returns the sealed JSON value as a string; enroll resolves with no payload.
              if (enrolling) call.resolve(); else { JSObject payload = new JSObject(); payload.put("value", new String(plain, StandardCharsets.UTF_8)); call.resolve(payload); }
            } catch (Exception error) { if (key != null) Arrays.fill(key, (byte) 0); forget(slot); call.reject("No se pudo desbloquear la sesión", "unavailable"); }
            finally { if (plain != null) Arrays.fill(plain, (byte) 0); }
          }
        });
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder().setTitle("VOOWIN").setSubtitle(enrolling ? "Activar acceso biométrico" : "Entra de forma segura").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).setNegativeButtonText("Usar contraseña VOOWIN").build();
        prompt.authenticate(info, new BiometricPrompt.CryptoObject(rsa));
      });
    } catch (Exception error) { busy = false; call.reject("Inicia sesión con tu contraseña VOOWIN", "unavailable"); }
  }

  // Re-encrypts a new value with the already unlocked AES key, keeping the existing wrapped key.
  private void rotateOnMain(PluginCall call) {
    String slot = slot(call); if (slot == null) return;
    byte[] key = unlocked.get(slot); if (key == null) { call.reject("Desbloquea primero", "locked"); return; }
    // Reuses the stored wrapped key, so no prompt is needed; seal gives the new value a fresh IV.
    // A missing record becomes an empty string, which fails to parse and is reported as a storage
    // error.
    try { JSONObject sealed = new JSONObject(prefs().getString(slot, "")); byte[] plain = value(call, slot); String rotated = seal(slot, plain, key, sealed.getString("wrapped")); Arrays.fill(plain, (byte) 0); if (!prefs().edit().putString(slot, rotated).commit()) throw new Exception(); call.resolve(); }
    catch (Exception error) { call.reject("No se pudo renovar la protección", "storage"); }
  }

  // Drafts are sealed under the unlocked session key of the slot, bound to their owner.
  private void draftOnMain(PluginCall call, boolean sealing) {
    String slot = slot(call); if (slot == null) return;
    byte[] key = unlocked.get(slot); if (key == null) { call.reject("Desbloquea primero", "locked"); return; }
    try {
      // Uses the same in-memory key as rotate, so drafts can only be sealed or opened while the
      // slot is unlocked.
      SecretKeySpec secret = new SecretKeySpec(key, "AES"); String owner = call.getString("owner"); JSObject result = new JSObject();
      if (sealing) result.put("sealed", encode(SealedDraftCodec.seal(secret, owner, call.getString("value", "").getBytes(StandardCharsets.UTF_8))));
      else result.put("value", new String(SealedDraftCodec.open(secret, owner, decode(call.getString("sealed", ""))), StandardCharsets.UTF_8));
      // AEADBadTagException extends GeneralSecurityException, so it has to be caught first to get
      // its own draft_auth code; other security errors pass on their message as the code.
      call.resolve(result);
    } catch (AEADBadTagException error) { call.reject("No se pudo abrir el borrador", "draft_auth"); }
    catch (GeneralSecurityException error) { call.reject("No se pudo abrir el borrador", error.getMessage()); }
    catch (IllegalArgumentException error) { call.reject("No se pudo abrir el borrador", "draft_format"); }
  }
}
