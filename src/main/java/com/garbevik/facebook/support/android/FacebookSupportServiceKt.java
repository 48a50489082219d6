/*
 * Keeps one log tag constant and returns it from a static getter.
 */
package com.garbevik.facebook.support.android;

public final class FacebookSupportServiceKt {
  private static final String TAG = "facebook-support";

  public static final String getTAG() {
    return TAG;
  }
}
