// Stand-in for Koin 1.0 (org.koin.core.Koin and its KoinContext): a small container that creates each
// declared single on first request and then shares it.
package org.koin.core

import android.content.Context

/** One `single` of a module: its name ("" when unnamed), the type it was declared as and how to build it. */
class BeanDefinition(val name: String, val type: Class<*>, val create: () -> Any)

class KoinContext(val androidContext: Context, private val definitions: List<BeanDefinition>) {
    private val instances = HashMap<BeanDefinition, Any>()

    inline fun <reified T : Any> get(name: String = ""): T = resolve(T::class.java, name)

    /** A named request takes the definition of that name; an unnamed one the only definition of the type. */
    @Synchronized
    fun <T : Any> resolve(type: Class<T>, name: String): T {
        val matching = definitions.filter { (name.isEmpty() || it.name == name) && type.isAssignableFrom(it.type) }
        val definition = matching.singleOrNull()
            ?: throw IllegalStateException("${matching.size} definitions found for ${type.name} named '$name'")
        return type.cast(instances.getOrPut(definition) { definition.create() })
    }
}

class Koin(val koinContext: KoinContext)
