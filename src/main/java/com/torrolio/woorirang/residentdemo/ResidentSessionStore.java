/*
 * Stores one session string in the "resident_auth" preferences as Base64 IV, a dot, then Base64
 * ciphertext, with no line wrapping. save creates the key on first use and writes synchronously
 * with commit. read never creates a key, and it returns "" for a missing entry, a malformed value,
 * a missing key or any decryption failure, so "" means no usable session. Both methods are
 * synchronized on the class.
 */
package com.torrolio.woorirang.residentdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Keeps the resident session encrypted with an AES-GCM key from the Android Keystore.
final class ResidentSessionStore {
    /**
     * Changing the alias makes stored sessions unreadable, because read would find no key under
     * the new alias.
     */
    private static final String KEY_ALIAS = "woorirang-resident-session-v1";
    private static final String SESSION = "session.v1";
    /**
     * The limit counts UTF-8 bytes, not characters. For example, 3000 Korean characters at 3 bytes
     * each is 9000 bytes, which is over the limit, so save returns false.
     */
    private static final int MAX_SESSION_BYTES = 8192;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("resident_auth", Context.MODE_PRIVATE);
    }

    synchronized static String read(Context context) {
        String encoded = preferences(context).getString(SESSION, "");
        if (encoded.isEmpty()) return "";
        try {
            // Base64 output never contains a dot, so the first dot separates IV from ciphertext. A
            // value with no dot yields one part and reads as "".
            String[] parts = encoded.split("\\.", 2);
            if (parts.length != 2) return "";
            SecretKey key = key(false);
            if (key == null) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag. If the data was altered or the key replaced, doFinal throws, and
            // the catch turns that into "".
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
                    128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | RuntimeException error) { return ""; }
    }

    synchronized static boolean save(Context context, String value) {
        if (value == null) return false;
        SharedPreferences.Editor editor = preferences(context).edit();
        // An empty string deletes the stored session instead of encrypting it.
        if (value.isEmpty()) return editor.remove(SESSION).commit();
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_SESSION_BYTES) return false;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the Keystore cipher generates a fresh one; it is read back
            // with getIV and stored next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + "." + Base64.encodeToString(cipher.doFinal(bytes), Base64.NO_WRAP);
            return editor.putString(SESSION, stored).commit();
        } catch (GeneralSecurityException | IOException | RuntimeException error) { return false; }
    }

    private static SecretKey key(boolean create) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with null parameters, before keys can be looked up.
        store.load(null);
        SecretKey key = (SecretKey) store.getKey(KEY_ALIAS, null);
        if (key != null || !create) return key;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // A 256-bit AES key limited to GCM without padding, matching the transformation used by
        // read and save.
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }
}
