/*
 * Holds integer resource IDs for the sign-in popup's close button and sign-in button.
 */
package com.veldazo.mobile.support.google.plus.services;

public final class R$id {
    public static final int sign_in_popup_close = 2131296902;
    public static final int sign_in_popup_sign_in_button = 2131296905;
}
