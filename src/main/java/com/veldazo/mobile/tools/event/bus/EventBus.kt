/*
 * Wraps one process-wide Otto bus: objects register to receive events that any caller posts, and
 * unregistering is tolerant of failure.
 */
package com.veldazo.mobile.tools.event.bus

import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

@Suppress("DEPRECATION")
object EventBus {
    /**
     * ThreadEnforcer.ANY skips Otto's main-thread check, so posting and registering work from any
     * thread.
     */
    private val bus: Bus = Bus(ThreadEnforcer.ANY)
    fun post(event: Any) {
        bus.post(event)
    }

    @Suppress("DEPRECATION")
    fun register(any: Any) {
        bus.register(any)
    }

    @Suppress("DEPRECATION")
    fun unregister(any: Any) {
        try {
            bus.unregister(any)
        } catch (e: Exception) {
            // ignored, e.g. when the object was not registered
        }

    }
}
