/*
 * Looks up a CoinsService in the Koin instance registry reached through the given component, using
 * the stored name, scope and parameters. The class holds no instance itself.
 */
package guess.song.music.pop.quiz.activities

import android.content.ComponentCallbacks
import guess.song.music.pop.quiz.service.CoinsService
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class CoinsServiceResolver(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: ParametersDefinition)
    : Function0<CoinsService?> {
    /**
     * A null result stays null after the cast, while an object of another type makes the cast
     * throw.
     */
    override operator fun invoke() = callbacks.getKoin().instanceRegistry.resolve<Any>(InstanceRequest(name, CoinsService::class,scope,parameters)) as CoinsService?
}
