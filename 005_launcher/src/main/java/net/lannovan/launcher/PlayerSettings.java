/*
 * Keeps player settings in a private SharedPreferences file. The remembered password is encrypted
 * with AES-GCM under a key that is made once and kept in AndroidKeyStore under a fixed alias. It
 * is stored as Base64 IV and Base64 ciphertext joined by ':'. saveLogin writes the username, the
 * remember flag and the password together. savedPassword returns "" when remember is off, nothing
 * is stored, or decryption fails.
 */
package net.lannovan.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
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
 * เก็บค่าตั้งผู้เล่น: ชื่อ (plain), รหัสผ่านที่จำไว้ (เข้ารหัสด้วยกุญแจใน AndroidKeyStore),
 * autoJoin และค่า RAM ที่ตั้งไว้
 */
public final class PlayerSettings {
    private static final String PREFS = "lannovan_launcher";

    private final SharedPreferences prefs;

    public PlayerSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String username() {
        return prefs.getString("username", "");
    }

    public boolean remember() {
        // Both remember and autoJoin default to true until a value is saved.
        return prefs.getBoolean("remember", true);
    }

    public boolean autoJoin() {
        return prefs.getBoolean("autoJoin", true);
    }

    public void setAutoJoin(boolean autoJoin) {
        prefs.edit().putBoolean("autoJoin", autoJoin).apply();
    }

    /** ค่า RAM ที่ตั้งไว้ล่าสุด; 0 = ยังไม่ตั้ง */
    public int ramApplied() {
        return prefs.getInt("ramApplied", 0);
    }

    public void setRamApplied(int mb) {
        prefs.edit().putInt("ramApplied", mb).apply();
    }

    public void saveLogin(String username, boolean remember, String password) {
        SharedPreferences.Editor editor =
                prefs.edit().putString("username", username).putBoolean("remember", remember);
        // When remember is off, or encryption gives null (API below 23, empty password, keystore
        // error), the stored password is removed so no stale value is left.
        String encrypted = remember ? encrypt(password) : null;
        if (encrypted != null) editor.putString("passwordEnc", encrypted);
        else editor.remove("passwordEnc");
        editor.apply();
    }

    /** มีรหัสผ่านที่เข้ารหัสเก็บไว้หรือไม่ */
    public boolean hasSavedPassword() {
        // Checks only that a value is stored, not that it can still be decrypted.
        return remember() && prefs.contains("passwordEnc");
    }

    /** รหัสผ่านที่จำไว้ (ถอดรหัสแล้ว); คืน "" ถ้าไม่มีหรือถอดไม่ได้ */
    public String savedPassword() {
        if (!remember()) return "";
        String encrypted = prefs.getString("passwordEnc", null);
        String decrypted = encrypted == null ? null : decrypt(encrypted);
        return decrypted == null ? "" : decrypted;
    }

    /** ลืมรหัสผ่าน (ไม่ยุ่งชื่อผู้ใช้) */
    public void forgetPassword() {
        prefs.edit().remove("passwordEnc").apply();
    }

    private static final String KEY_ALIAS = "lannovan_launcher_password";

    /**
     * Reuses the keystore key if it exists; otherwise it generates an AES key limited to GCM mode
     * with no padding.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyStore.Entry entry = store.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }

        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                                KEY_ALIAS,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
        return generator.generateKey();
    }

    private static String encrypt(String value) {
        // Returns null below API 23 and for a null or empty value, so saveLogin then removes any
        // stored password.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || value == null || value.isEmpty()) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher makes its own; getIV reads it back so it can be
            // stored next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(iv, Base64.NO_WRAP)
                    + ':'
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String decrypt(String value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        try {
            // Splits on the first ':' only. A value without ':' fails on parts[1], which is caught
            // and gives null.
            String[] parts = value.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            byte[] decrypted = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }
}
