// Stand-in for Koin 1.0's Android extensions (org.koin.android.ext.android: startKoin, inject).
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.Koin
import org.koin.dsl.module.Module
import org.koin.standalone.StandAloneContext

fun ComponentCallbacks.startKoin(androidContext: Context, modules: List<Module>): Koin =
    StandAloneContext.startKoin(androidContext, modules)

inline fun <reified T : Any> ComponentCallbacks.inject(name: String = ""): Lazy<T> =
    lazy { StandAloneContext.getKoin().koinContext.get<T>(name) }
