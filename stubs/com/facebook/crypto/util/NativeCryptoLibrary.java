// Stand-in for Facebook Conceal's com.facebook.crypto.util.NativeCryptoLibrary: the cipher code Crypto needs.
package com.facebook.crypto.util;

public interface NativeCryptoLibrary {
    /** Throws when the cipher can't be used. */
    void ensureCryptoLoaded() throws Exception;
}
