/*
 * Supplies the app key kept in the Android KeyStore under KEY_ALIAS, and decrypts through
 * EncryptService.open with it. getKey returns the existing key when the alias is present.
 * Otherwise it generates a new key limited to GCM without padding, for encryption and decryption.
 */
package welbemex.kurogo.login;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * EncryptService from API 23: the app key is an AES key of the Android KeyStore, which never
 * leaves it.
 */
public class EncryptServiceV23 {
    public static final String TAG = "EncryptServiceV23";
    public static final String KEY_ALIAS = "kgologin";

    /**
     * Returns the login token API kept for the authority, decrypted, or null when none is kept.
     */
    public static String decrypt(String authority) {
        try {
            return EncryptService.open(getKey(), authority);
        } catch (Exception e) {
            Log.e(TAG, "kept login not readable: " + e.getMessage());
            return null;
        }
    }

    /**
     * The app key, made in the Android KeyStore on first use.
     */
    public static SecretKey getKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must come before any lookup; the AndroidKeyStore takes no stream or password.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            // AndroidKeyStore entries take no password here, hence null.
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key can only be used with the block mode and padding set here, which match
        // EncryptService.TRANSFORMATION. Randomized encryption stays on by default, so callers
        // must let the cipher choose the IV, as keep does.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
