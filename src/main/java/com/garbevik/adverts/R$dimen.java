/*
 * Holds the generated integer resource ID for the adview_height dimension.
 */
package com.garbevik.adverts;

public final class R$dimen {
  public static final int adview_height = 2131165267;
}
