/*
 * Holds the integer resource ID of the sign-in failure message string.
 */
package com.veldazo.mobile.support.google.plus.services;

public final class R$string {
    public static final int google_plus_services_sign_in_failed = 2131755230;
}
