/*
 * Generated drawable resource IDs for promoted app logos, passed as icon resource IDs by the
 * autopromotion catalogue.
 */
package com.garbevik.in_app_shop;

public final class R$drawable {
  public static final int logo_4p1city = 2131231014;

  public static final int logo_4p1w = 2131231015;

  public static final int logo_gts = 2131231016;

  public static final int logo_mmquiz = 2131231017;

  public static final int logo_pwr = 2131231018;

  public static final int logo_wib = 2131231019;

  public static final int logo_wtp = 2131231020;

  public static final int logo_wts = 2131231021;

  public static final int logo_wtw = 2131231022;
}
