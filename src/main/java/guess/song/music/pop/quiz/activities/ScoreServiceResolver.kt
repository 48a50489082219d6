/*
 * Lazily resolves ScoreService for activity code by querying the Koin instance registry that is
 * reachable from the Android component.
 */
package guess.song.music.pop.quiz.activities

import android.content.ComponentCallbacks
import com.veldazo.mobile.tools.score.ScoreService
import kotlin.jvm.functions.Function0
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class ScoreServiceResolver(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: ParameterDefinition): Function0<Any> {

    /**
     * Nothing is cached here. Each invoke sends a new request to the registry with the same name,
     * scope and parameters.
     */
    override fun invoke(): Any {
        return callbacks.getKoin().instanceRegistry
            .resolve(InstanceRequest(name, ScoreService::class, scope, parameters))
    }
}
