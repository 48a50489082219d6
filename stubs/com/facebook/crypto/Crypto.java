// Stand-in for Facebook Conceal's com.facebook.crypto.Crypto: AES/GCM with javax.crypto; the entity's name
// is authenticated with the data, and each result is the random IV followed by the ciphertext.
package com.facebook.crypto;

import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.NativeCryptoLibrary;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final KeyChain keyChain;
    private final NativeCryptoLibrary nativeCryptoLibrary;
    private final SecureRandom random = new SecureRandom();

    /**
     * The config is ignored here; the key length comes only from the key chain.
     */
    public Crypto(KeyChain keyChain, NativeCryptoLibrary nativeCryptoLibrary, CryptoConfig config) {
        this.keyChain = keyChain;
        this.nativeCryptoLibrary = nativeCryptoLibrary;
    }

    public boolean isAvailable() {
        try {
            nativeCryptoLibrary.ensureCryptoLoaded();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Output here is the IV then ciphertext with tag, without the version and cipher-id bytes the
     * real Conceal format puts first, so data from one cannot be read by the other.
     */
    public byte[] encrypt(byte[] plainText, Entity entity) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv, entity).doFinal(plainText);
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
        System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
        return result;
    }

    public byte[] decrypt(byte[] cipherText, Entity entity) throws GeneralSecurityException {
        if (cipherText.length < IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted data is too short");
        }
        return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(cipherText, IV_LENGTH), entity)
                .doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(entity.getBytes());
        return cipher;
    }
}
