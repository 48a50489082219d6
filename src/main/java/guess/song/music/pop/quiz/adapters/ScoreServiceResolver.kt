/*
 * Resolves ScoreService from Koin on each invoke. It gets the Koin context from a standalone
 * KoinComponent instead of an Android component.
 */
package guess.song.music.pop.quiz.adapters

import com.veldazo.mobile.tools.score.ScoreService
import kotlin.jvm.functions.Function0
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class ScoreServiceResolver(private val component: KoinComponent, private val name: String, private val scope: Scope?, private val parameters: ParameterDefinition): Function0<Any> {
    /**
     * Name, scope and parameters are passed into the request unchanged, and nothing is cached
     * between calls.
     */
    override fun invoke(): Any {
        return component.getKoin().instanceRegistry
            .resolve(InstanceRequest(name, ScoreService::class, scope, parameters))
    }
}
