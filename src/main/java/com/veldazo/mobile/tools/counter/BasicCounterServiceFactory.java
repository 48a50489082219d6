/*
 * Caches one CounterService per base name, so repeated calls with the same name share one instance
 * and its preferences file. Only the first caller's context is used, to create it.
 */
package com.veldazo.mobile.tools.counter;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class BasicCounterServiceFactory {
    private static Map<String, CounterService> instances = new HashMap<>();

    public static CounterService getInstance(Context context, String baseName) {
        CounterService counterService = instances.get(baseName);
        if (counterService==null) {
            counterService = new BasicCounterService(context, baseName);
            instances.put(baseName, counterService);
        }
        return counterService;
    }
}
