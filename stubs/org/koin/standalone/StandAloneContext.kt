// Stand-in for Koin 1.0's standalone API (org.koin.standalone: StandAloneContext, KoinComponent, inject).
package org.koin.standalone

import android.content.Context
import org.koin.core.Koin
import org.koin.core.KoinContext
import org.koin.dsl.module.Module

object StandAloneContext {
    @Volatile
    private var koin: Koin? = null

    fun getKoin(): Koin = koin ?: throw IllegalStateException("Koin is not started")

    /** Starting again replaces the container, so the singles of an earlier start are dropped. */
    fun startKoin(androidContext: Context, modules: List<Module>): Koin =
        Koin(KoinContext(androidContext, modules.flatMap { it.definitions })).also { koin = it }
}

interface KoinComponent

inline fun <reified T : Any> KoinComponent.inject(name: String = ""): Lazy<T> =
    lazy { StandAloneContext.getKoin().koinContext.get<T>(name) }
