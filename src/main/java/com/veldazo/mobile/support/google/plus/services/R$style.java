/*
 * Holds the integer resource ID of the popup animation style.
 */
package com.veldazo.mobile.support.google.plus.services;

public final class R$style {
    public static final int gplus_popup_animations = 2131820939;
}
