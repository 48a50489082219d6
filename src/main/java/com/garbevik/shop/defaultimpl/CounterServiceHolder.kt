/*
 * Holds one process-wide CounterService; init must run before counterService is read.
 */
package com.garbevik.shop.defaultimpl

import com.veldazo.mobile.tools.counter.CounterService

object CounterServiceHolder {
    lateinit var counterService: CounterService
        private set

    fun init(counterService: CounterService) {
        this.counterService = counterService
    }
}
