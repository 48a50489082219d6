/*
 * Holds the integer resource ID of the raw resource named pop.
 */
package com.veldazo.mobile.tools;

public final class R$raw {
    public static final int pop = 2131689476;
}
