// Stand-in for Facebook Conceal's com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain: a random
// key made once and kept in the app's SharedPreferences.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

/**
 * Only the cipher key exists here; the real key chain also gives a MAC key and fresh IVs.
 */
public class SharedPrefsBackedKeyChain implements KeyChain {
    private static final String PREFS_NAME = "crypto";
    private static final String CIPHER_KEY = "cipher_key";

    private final SharedPreferences prefs;
    private final CryptoConfig config;

    public SharedPrefsBackedKeyChain(Context context, CryptoConfig config) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.config = config;
    }

    @Override
    public byte[] getCipherKey() {
        synchronized (SharedPrefsBackedKeyChain.class) {
            String stored = prefs.getString(CIPHER_KEY, null);
            if (stored != null) {
                return Base64.decode(stored, Base64.NO_WRAP);
            }
            byte[] key = new byte[config.keyLength];
            new SecureRandom().nextBytes(key);
            prefs.edit().putString(CIPHER_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
            return key;
        }
    }
}
