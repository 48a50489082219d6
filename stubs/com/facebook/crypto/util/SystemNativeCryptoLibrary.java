// Stand-in for Facebook Conceal's com.facebook.crypto.util.SystemNativeCryptoLibrary: here the cipher is
// the platform's javax.crypto AES/GCM rather than a native library.
package com.facebook.crypto.util;

import javax.crypto.Cipher;

public class SystemNativeCryptoLibrary implements NativeCryptoLibrary {
    @Override
    public void ensureCryptoLoaded() throws Exception {
        Cipher.getInstance("AES/GCM/NoPadding");
    }
}
