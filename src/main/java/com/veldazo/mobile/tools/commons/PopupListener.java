/*
 * Callback pair notified when a popup is shown and when it is dismissed.
 */
package com.veldazo.mobile.tools.commons;

public interface PopupListener {
	public void onShow();
	
	public void onDismiss();
}
