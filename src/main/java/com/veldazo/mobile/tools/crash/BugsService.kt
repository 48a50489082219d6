/*
 * Singleton object whose event and log calls take a string and return without acting.
 */
package com.veldazo.mobile.tools.crash

object BugsService {
    fun sendEvent(event: String) {
    }

    fun log(s: String) {
    }
}
