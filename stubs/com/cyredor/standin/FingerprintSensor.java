package com.cyredor.standin;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the fingerprint sensor, a device that these machines lack: the framework
 * BiometricPrompt that androidx's BiometricPrompt opens waits here until the finger is read, then
 * answers with success, carrying the prompt's own CryptoObject, or with an error.
 */
@Implements(BiometricPrompt.class)
public class FingerprintSensor {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        FingerprintSensor.crypto = crypto;
        FingerprintSensor.executor = executor;
        FingerprintSensor.callback = callback;
        if (cancel != null) cancel.setOnCancelListener(() -> {
            if (FingerprintSensor.callback == callback) {
                FingerprintSensor.callback = null;
                executor.execute(() -> callback.onAuthenticationError(
                    BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelado"));
            }
        });
    }

    /** Reads a finger on the open prompt: a match succeeds, anything else locks the sensor out. */
    public static boolean read(boolean match) {
        BiometricPrompt.AuthenticationCallback open = callback;
        if (open == null) return false;
        callback = null;
        if (match) {
            BiometricPrompt.AuthenticationResult result =
                new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
            executor.execute(() -> open.onAuthenticationSucceeded(result));
        } else {
            executor.execute(() -> open.onAuthenticationError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Demasiados intentos"));
        }
        return true;
    }

    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
