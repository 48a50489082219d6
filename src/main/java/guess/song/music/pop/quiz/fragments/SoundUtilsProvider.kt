/*
 * Resolves a SoundUtils instance from the Koin instance registry through the given component
 * callbacks each time it is invoked. It passes its name, scope and parameter supplier.
 */
package guess.song.music.pop.quiz.fragments

import android.content.ComponentCallbacks

import com.veldazo.mobile.tools.sound.SoundUtils

import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope

class SoundUtilsProvider(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: () -> ParameterList
): () -> Any {
    /**
     * The result is typed Any, so callers must cast it.
     */
    override fun invoke(): Any =
        callbacks.getKoin().instanceRegistry.resolve(
            InstanceRequest(name, SoundUtils::class, scope, parameters)
        )
}
