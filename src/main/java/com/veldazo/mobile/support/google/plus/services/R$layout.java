/*
 * Holds the integer resource ID of the sign-in popup layout.
 */
package com.veldazo.mobile.support.google.plus.services;

public final class R$layout {
    public static final int sign_in_popup = 2131493019;
}
