package com.veldazo.mobile.tools.google.analytics

import android.content.Context
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

/**
 * Sends a category/action/label/value event to Firebase Analytics: the category is the event
 * name, the others go as parameters (label and value only when given).
 */
object AnalyticsUtils {

    fun fireEvent(context: Context, category: String, action: String, label: String?, value: Long?) {
        Firebase.analytics.logEvent(category) {
            param("action", action)
            if (label != null) param("label", label)
            if (value != null) param("value", value)
        }
    }
}
