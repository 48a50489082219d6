package com.veldazo.mobile.tools.crypto;

import org.apache.commons.codec.digest.DigestUtils;

public class CryptoUtils {

    /**
     * MD5 of the application name followed by the signature ("null" when there is none), as 32
     * lowercase hex digits: the token the game's servers check.
     */
    public static String getMD5Hex(String appName, String signature) {
        return DigestUtils.md5Hex(appName + signature);
    }
}
