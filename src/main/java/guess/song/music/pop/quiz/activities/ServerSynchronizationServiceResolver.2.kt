/*
 * Resolves ServerSynchronizationService from Koin whenever it is invoked. Activities can hold this
 * function and defer the lookup until the service is actually needed.
 */
package guess.song.music.pop.quiz.activities

import android.content.ComponentCallbacks
import guess.song.music.pop.quiz.service.ServerSynchronizationService
import kotlin.jvm.functions.Function0
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class ServerSynchronizationServiceResolver(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: ParameterDefinition): Function0<Any> {

    /**
     * The Android component provides only the Koin context. The name, scope and parameters stored
     * at construction go into every request unchanged.
     */
    override fun invoke(): Any {
        return callbacks.getKoin().instanceRegistry
            .resolve(InstanceRequest(name, ServerSynchronizationService::class, scope, parameters))
    }
}
