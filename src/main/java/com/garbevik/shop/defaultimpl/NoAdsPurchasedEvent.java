/*
 * Declares an empty final class that carries no data, so only its type can distinguish it.
 */
package com.garbevik.shop.defaultimpl;

final public class NoAdsPurchasedEvent {
}
