/*
 * Wraps strings in AES-256-GCM using a key created in and kept by the AndroidKeyStore under a
 * fixed alias. key fetches or generates that key. encrypt prefixes its Base64 blob with "enc:",
 * and decrypt uses that prefix to tell encrypted values from plain ones, so plain values pass
 * through decrypt untouched.
 */
package com.calvoza.assistant;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts stored secrets with an AES-GCM key held in the AndroidKeyStore.
 * Encrypted values are stored as "enc:" + Base64(IV + ciphertext).
 */
final class SecretBox {
    private SecretBox() {}
    private static final String ALIAS = "calvoza_secrets_v1";
    private static final String PREFIX = "enc:";
    private static final int IV_LEN = 12;

    static boolean isEncrypted(String s) { return s != null && s.startsWith(PREFIX); }

    /** The keystore AES key; created on first use. */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before entries can be read; null means no stream or
        // password.
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(ALIAS, null);
        if (e instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        // Generated only when no entry exists under the alias; later calls find it there.
        return kg.generateKey();
    }

    /** Encrypt; returns the input unchanged if encryption fails, "" for null/empty input. */
    static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            ci.init(Cipher.ENCRYPT_MODE, key());
            // The cipher picks a fresh IV on each call; decrypt assumes it is IV_LEN (12) bytes.
            byte[] iv = ci.getIV();
            byte[] ct = ci.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is the IV, then the ciphertext with the 16-byte GCM tag at its end. "abc"
            // gives 12 + 3 + 16 = 31 bytes, which is 44 Base64 characters after the prefix.
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // The plain text comes back without the prefix, so decrypt later returns it as is.
            return plain;
        }
    }

    /** Decrypt an "enc:" value; returns "" on any failure. */
    static String decrypt(String stored) {
        if (stored == null) return "";
        if (!isEncrypted(stored)) return stored; // not encrypted: returned as is
        try {
            byte[] all = Base64.decode(stored.substring(PREFIX.length()), Base64.NO_WRAP);
            byte[] iv = new byte[IV_LEN];
            System.arraycopy(all, 0, iv, 0, IV_LEN);
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag must match the one encryption appended. A changed value or a lost
            // key makes doFinal throw, and the result is "", the same as for empty input.
            ci.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(ci.doFinal(all, IV_LEN, all.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
