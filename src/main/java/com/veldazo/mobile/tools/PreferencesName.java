package com.veldazo.mobile.tools;

/**
 * Names a group of stored values; enums get name() for free.
 */
public interface PreferencesName {
    String name();
}
