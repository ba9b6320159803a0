/*
 * Stores one secret string per authority in AppConfig under PrefKeys.forAuthority, encrypted with
 * AES-GCM. keep picks the app key by API level, encrypts the string, puts the IV in front and
 * writes the result as Base64. open reverses this with a key it is given, and both decrypt here
 * and EncryptServiceV23.decrypt call open with their own key. Every failure is caught and logged,
 * so callers see null from the decrypt methods and nothing at all from keep.
 */
package welbemex.kurogo.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.config.AppConfig;
import app.webpage.PrefKeys;

/**
 * Keeps the login of an authority: its login token API, encrypted with AES-GCM under an app key
 * in the preferences (PrefKeys.forAuthority), and hands it back as the return API of the next
 * login. Before API 23 the app key is kept in the app's private preferences; from API 23
 * EncryptServiceV23 keeps it in the Android KeyStore.
 */
public class EncryptService {
    public static final String TAG = "EncryptService";
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 12 bytes, or 96 bits, is the usual GCM nonce length; open reads exactly this many bytes back
     * as the IV.
     */
    public static final int IV_LENGTH = 12;

    /**
     * Returns the login token API kept for the authority, decrypted, or null when none is kept.
     */
    public static String decrypt(Context context, String authority) {
        try {
            return open(getKey(context), authority);
        } catch (Exception e) {
            Log.e(TAG, "kept login not readable: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the login token API for the authority, encrypted with the app key.
     */
    public static void keep(Context context, String authority, String loginTokenApi) {
        try {
            SecretKey key = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? EncryptServiceV23.getKey() : getKey(context);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is given, so the cipher makes a fresh random one on each call. It must be read
            // back with getIV and stored, because decryption cannot work without it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // doFinal appends the 16-byte GCM tag to the ciphertext, so a 10-byte value gives 26
            // bytes here.
            byte[] sealed = cipher.doFinal(loginTokenApi.getBytes(StandardCharsets.UTF_8));
            // the IV comes first
            byte[] kept = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(cipher.getIV(), 0, kept, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, kept, IV_LENGTH, sealed.length);
            // NO_WRAP keeps the Base64 on one line, and open decodes it with the same flag.
            AppConfig.putString(PrefKeys.forAuthority(authority), Base64.encodeToString(kept, Base64.NO_WRAP));
        } catch (Exception e) {
            Log.e(TAG, "login not kept: " + e.getMessage());
        }
    }

    /**
     * Decrypts the value kept for the authority.
     */
    public static String open(SecretKey key, String authority) throws GeneralSecurityException {
        String value = AppConfig.getString(PrefKeys.forAuthority(authority), null);
        // Having no value for this authority is not an error: it gives null without touching the
        // key or the cipher.
        if (value == null) {
            return null;
        }
        byte[] kept = Base64.decode(value, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read from the first IV_LENGTH bytes, and the tag length must match the 128
        // bits that keep produced. A changed or truncated value fails the tag check with an
        // AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, kept, 0, IV_LENGTH));
        // The rest, from offset IV_LENGTH, is ciphertext plus tag; in the 38-byte example that is
        // 26 bytes.
        return new String(cipher.doFinal(kept, IV_LENGTH, kept.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * The app key before API 23, made once and kept in the app's private preferences.
     */
    public static SecretKey getKey(Context context) throws GeneralSecurityException {
        SharedPreferences prefs = context.getSharedPreferences("kgologin_key", Context.MODE_PRIVATE);
        String value = prefs.getString("key", null);
        // The first call makes a 256-bit key and stores it as Base64 in "kgologin_key"; later
        // calls decode that same key. apply writes in the background, so the key is in memory at
        // once but reaches disk slightly later.
        if (value == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            value = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            prefs.edit().putString("key", value).apply();
        }
        return new SecretKeySpec(Base64.decode(value, Base64.NO_WRAP), "AES");
    }
}
