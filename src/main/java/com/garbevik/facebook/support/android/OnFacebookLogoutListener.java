package com.garbevik.facebook.support.android;

/**
 * A single-method interface, so a lambda can implement it.
 */
public interface OnFacebookLogoutListener {

    /**
     * Callback when a user logs out from Facebook
     */
     void onFacebookLogout();
}
