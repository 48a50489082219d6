/*
 * Holds the generated ID of the raw resource named pop.
 */
package com.garbevik.in_app_shop;

public final class R$raw {
  public static final int pop = 2131689476;
}
