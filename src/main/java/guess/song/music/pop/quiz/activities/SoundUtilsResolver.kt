/*
 * Looks up a SoundUtils instance in the Koin instance registry reached through the given
 * component, by the stored name, scope and parameters.
 */
package guess.song.music.pop.quiz.activities

import android.content.ComponentCallbacks
import com.veldazo.mobile.tools.sound.SoundUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class SoundUtilsResolver(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: ParametersDefinition)
    : Function0<SoundUtils?> {
    /**
     * The nullable cast returns null for a missing result and throws for a result of another type.
     */
    override operator fun invoke() = callbacks.getKoin().instanceRegistry.resolve<Any>(InstanceRequest(name, SoundUtils::class,scope,parameters)) as SoundUtils?
}
