/*
 * Generated layout resource IDs for the shop activity, its fragments, the autopromotion layout and
 * the offerwall product button.
 */
package com.garbevik.in_app_shop;

public final class R$layout {
  public static final int autopromotion_layout = 2131492899;

  public static final int basic_shop_fragment = 2131492900;

  public static final int free_shop = 2131492935;

  public static final int full_shop_fragment = 2131492940;

  public static final int google_shop = 2131492942;

  public static final int product_button_tapjoy_offerwall = 2131492996;

  public static final int shop_activity_layout = 2131493017;

  public static final int special_shop_fragment = 2131493021;
}
