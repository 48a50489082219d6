package com.veldazo.mobile.tools.google.analytics

/**
 * Keys of the TrackerHolder cache; each value gets at most one Tracker.
 */
enum class TrackerName {
    APP_TRACKER, // Tracker used only in this app.
    GLOBAL_TRACKER, // Tracker shared by all the apps.
}
