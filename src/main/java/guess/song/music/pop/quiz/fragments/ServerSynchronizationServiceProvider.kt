/*
 * Resolves a ServerSynchronizationService from Koin's instance registry on each invoke. It uses
 * the name, optional scope and parameter supplier given at construction, and the result is typed
 * Any.
 */
package guess.song.music.pop.quiz.fragments

import android.content.ComponentCallbacks

import guess.song.music.pop.quiz.service.ServerSynchronizationService

import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope

class ServerSynchronizationServiceProvider(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: () -> ParameterList
): () -> Any {
    override fun invoke(): Any =
        callbacks.getKoin().instanceRegistry.resolve(
            InstanceRequest(name, ServerSynchronizationService::class, scope, parameters)
        )
}
