/*
 * Turns a LeaderboardService lookup into a zero-argument function. Calling invoke asks the Koin
 * registry attached to the given Android component for that type.
 */
package guess.song.music.pop.quiz.activities

import android.content.ComponentCallbacks
import com.veldazo.mobile.leaderboards.service.LeaderboardService
import kotlin.jvm.functions.Function0
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class LeaderboardServiceResolver(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: ParameterDefinition): Function0<Any> {

    /**
     * The stored name, the nullable scope and the parameter definition are forwarded as they are,
     * so each call makes an identical request.
     */
    override fun invoke(): Any {
        return callbacks.getKoin().instanceRegistry
            .resolve(InstanceRequest(name, LeaderboardService::class, scope, parameters))
    }
}
