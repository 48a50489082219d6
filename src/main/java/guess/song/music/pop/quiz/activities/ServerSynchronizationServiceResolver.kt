/*
 * Looks up a ServerSynchronizationService in the Koin instance registry reached through the given
 * component, matching the stored name, scope and parameters. A new lookup is made on every call.
 */
package guess.song.music.pop.quiz.activities

import android.content.ComponentCallbacks
import guess.song.music.pop.quiz.service.ServerSynchronizationService
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class ServerSynchronizationServiceResolver(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: ParametersDefinition)
    : Function0<ServerSynchronizationService?> {
    /**
     * A null result passes through the nullable cast as null, and a result of another type makes
     * it throw ClassCastException.
     */
    override operator fun invoke() = callbacks.getKoin().instanceRegistry.resolve<Any>(InstanceRequest(name, ServerSynchronizationService::class,scope,parameters)) as ServerSynchronizationService?
}
