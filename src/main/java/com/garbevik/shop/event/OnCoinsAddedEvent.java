/*
 * Empty final marker type; only its class carries meaning.
 */
package com.garbevik.shop.event;

public final class OnCoinsAddedEvent {
}
