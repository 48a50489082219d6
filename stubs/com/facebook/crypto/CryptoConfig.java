// Stand-in for Facebook Conceal's com.facebook.crypto.CryptoConfig.
package com.facebook.crypto;

public enum CryptoConfig {
    KEY_128(16);

    /** Key length in bytes. */
    public final int keyLength;

    CryptoConfig(int keyLength) {
        this.keyLength = keyLength;
    }
}
