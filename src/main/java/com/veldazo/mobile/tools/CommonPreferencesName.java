/*
 * One constant; the enum's name() gives the group name "POINTS".
 */
package com.veldazo.mobile.tools;

public enum CommonPreferencesName implements PreferencesName {
    POINTS
}
