// Stand-in for Koin 1.0's org.koin.android.ext.koin.androidContext(): the context Koin was started with.
package org.koin.android.ext.koin

import android.content.Context
import org.koin.dsl.module.ModuleDefinition
import org.koin.standalone.StandAloneContext

fun ModuleDefinition.androidContext(): Context = StandAloneContext.getKoin().koinContext.androidContext
