// Stand-in for Koin 1.0's module DSL (org.koin.dsl.module.module, single, get).
package org.koin.dsl.module

import org.koin.core.BeanDefinition
import org.koin.standalone.StandAloneContext

class Module(val definitions: List<BeanDefinition>)

class ModuleDefinition {
    val definitions = ArrayList<BeanDefinition>()

    /** Declares a single of type T, built by [definition] when it is first requested. */
    inline fun <reified T : Any> single(name: String = "", noinline definition: () -> T) {
        definitions.add(BeanDefinition(name, T::class.java, definition))
    }

    /** Resolves from the container that is started when the definition runs. */
    inline fun <reified T : Any> get(name: String = ""): T = StandAloneContext.getKoin().koinContext.get(name)
}

fun module(body: ModuleDefinition.() -> Unit): Module = Module(ModuleDefinition().apply(body).definitions)
