/*
 * Looks up CoinsService through Koin on each invoke. The ComponentCallbacks reaches the Koin
 * context, and the registry then resolves the type.
 */
package guess.song.music.pop.quiz.activities

import android.content.ComponentCallbacks
import guess.song.music.pop.quiz.service.CoinsService
import kotlin.jvm.functions.Function0
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class CoinsServiceResolver(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: ParameterDefinition): Function0<Any> {

    /**
     * Whether repeated calls return one shared instance depends on how the registry defines
     * CoinsService. This function does not cache anything.
     */
    override fun invoke(): Any {
        return callbacks.getKoin().instanceRegistry
            .resolve(InstanceRequest(name, CoinsService::class, scope, parameters))
    }
}
