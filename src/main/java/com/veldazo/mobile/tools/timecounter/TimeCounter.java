/*
 * Declares an empty interface with no methods; implementing it adds no behavior.
 */
package com.veldazo.mobile.tools.timecounter;

public interface TimeCounter {
}
