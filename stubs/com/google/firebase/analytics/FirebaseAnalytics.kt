// Stand-in for Google Analytics for Firebase's com.google.firebase.analytics.FirebaseAnalytics: records nothing.
package com.google.firebase.analytics

import android.os.Bundle

class FirebaseAnalytics internal constructor() {
    fun logEvent(name: String, params: Bundle?) {
    }
}
