// Stand-in for Anko's org.jetbrains.anko.coroutines.experimental.asReference and Ref.
package org.jetbrains.anko.coroutines.experimental

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/** A weak reference; calling it gives the object, or throws CancellationException once it is collected. */
class Ref<out T : Any>(obj: T) {
    private val weakRef = WeakReference(obj)

    suspend operator fun invoke(): T = weakRef.get() ?: throw CancellationException("The referenced object is gone")
}

fun <T : Any> T.asReference(): Ref<T> = Ref(this)
