/*
 * Contract for a readable integer counter that changes by added amounts.
 */
package com.veldazo.mobile.tools.counter;

public interface CounterService {
    int getCurrent();
    void add(int amount);
}
