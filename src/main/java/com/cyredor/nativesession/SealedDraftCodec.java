/*
 * Encrypts and decrypts draft bytes with AES-GCM, binding each blob to its owner string as
 * authenticated data, so opening under another owner fails in doFinal.
 */
package com.cyredor.nativesession;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SealedDraftCodec {
    static final int MAX_PLAINTEXT = 800_000;
    private static final int VERSION = 1;

    /**
     * Only control, partner or commercial, a colon, then 36 hex or dash characters pass; null or
     * anything else is rejected before any crypto runs.
     */
    private static byte[] context(String owner) throws GeneralSecurityException {
        if (owner == null || !owner.matches("(control|partner|commercial):[0-9a-fA-F-]{36}")) throw new GeneralSecurityException("draft_owner");
        return ("voowin.draft.v1:" + owner).getBytes(StandardCharsets.UTF_8);
    }

    // Layout: version byte, 12-byte nonce, ciphertext with tag.
    static byte[] seal(SecretKey key, String owner, byte[] plaintext) throws GeneralSecurityException {
        if (plaintext.length > MAX_PLAINTEXT) throw new GeneralSecurityException("draft_capacity");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(context(owner));
        // The provider picks the nonce during init, so it is read back to be stored with the
        // ciphertext.
        byte[] nonce = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plaintext);
        if (nonce.length != 12) throw new GeneralSecurityException("draft_nonce");
        return ByteBuffer.allocate(1 + nonce.length + encrypted.length).put((byte) VERSION).put(nonce).put(encrypted).array();
    }

    static byte[] open(SecretKey key, String owner, byte[] sealed) throws GeneralSecurityException {
        // 29 is 1 version byte, 12 nonce bytes and the 16-byte tag, the size of an empty draft;
        // 100 plaintext bytes seal to 129.
        if (sealed.length < 29 || sealed.length > MAX_PLAINTEXT + 29 || sealed[0] != VERSION) throw new GeneralSecurityException("draft_format");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 1, 12));
        cipher.updateAAD(context(owner));
        // Ciphertext and tag start at offset 13, after the version byte and nonce.
        return cipher.doFinal(sealed, 13, sealed.length - 13);
    }
}
