package com.zalvidor.wave.thinclient.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the stored credentials: AES-128/CBC with a random IV, stored as
 * Base64 of IV + cipher text. The key is random, made on first use and kept in its own preference
 * file, which the backup agent leaves out; so another copy of the app cannot read the values.
 */
public class WSDKCrypto {

    private static final String TAG = WtcLog.TAG(WSDKCrypto.class);

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final String KEY_FILE = "pref_file_credentials_key";
    private static final String KEY = "key";

    private static synchronized SecretKeySpec getKey(Context context) {
        SharedPreferences keyFile = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
        if (!keyFile.contains(KEY)) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            keyFile.edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        }
        return new SecretKeySpec(Base64.decode(keyFile.getString(KEY, null), Base64.NO_WRAP), "AES");
    }

    public static String encrypt(Context context, String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(UTF8));

            byte[] stored = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
            System.arraycopy(cipherText, 0, stored, IV_LENGTH, cipherText.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /**
     * Returns "" when the text cannot be decrypted (not written by encrypt).
     */
    public static String decrypt(Context context, String encryptedText) {
        try {
            byte[] stored = Base64.decode(encryptedText, Base64.NO_WRAP);
            if (stored.length <= IV_LENGTH) {
                throw new GeneralSecurityException("too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), new IvParameterSpec(stored, 0, IV_LENGTH));
            return new String(cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            WtcLog.error(TAG, "decrypt failed", e);
            return "";
        }
    }
}
