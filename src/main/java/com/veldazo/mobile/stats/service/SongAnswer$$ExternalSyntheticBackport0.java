/*
 * An empty final class with no members, holding no state or behaviour.
 */
package com.veldazo.mobile.stats.service;

public final class SongAnswer$$ExternalSyntheticBackport0 {}
