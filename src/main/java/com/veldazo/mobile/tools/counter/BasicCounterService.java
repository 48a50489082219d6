/*
 * Keeps one integer counter under the key "counter_value" in a private SharedPreferences file
 * named by the caller; reads return 0 until the first add.
 */
package com.veldazo.mobile.tools.counter;

import android.content.Context;
import android.content.SharedPreferences;

public class BasicCounterService implements CounterService {

    private final SharedPreferences sharedPreferences;


    BasicCounterService(Context context, String fileName) {
        sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    @Override
    public int getCurrent() {
        return sharedPreferences.getInt("counter_value", 0);
    }

    @Override
    public void add(int amount) {
        // Reads the current value, then writes current + amount with apply(), which saves
        // asynchronously; for example, stored 5 and add(-2) leaves 3.
        int current = getCurrent();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("counter_value", current + amount);
        editor.apply();
    }
}
