/*
 * Holds resource IDs for the singular and plural day words that TimeUtils uses.
 */
package com.veldazo.mobile.tools;

public final class R$string {
    public static final int day_plural = 2131755183;
    public static final int day_singular = 2131755184;
}
