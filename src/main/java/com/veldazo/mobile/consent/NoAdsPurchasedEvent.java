/*
 * A final class with no fields or behaviour, used purely as a signal object.
 */
package com.veldazo.mobile.consent;

public final class NoAdsPurchasedEvent {

    public NoAdsPurchasedEvent() {
    }

}
