/*
 * Caches one CryptoService per base name, built from the application context instead of the
 * caller's, so later calls with that name return the same instance.
 */
package com.veldazo.mobile.tools.crypto;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CryptoServiceFactory {
    final static private Map<String, CryptoService> instances;

    static {
        instances = new HashMap<>();
    }

    public static CryptoService getInstance(Context context, String baseName) {
        if (instances.get(baseName) == null)
            instances.put(baseName, new CryptoService(context.getApplicationContext(), baseName));
        return instances.get(baseName);
    }
}
