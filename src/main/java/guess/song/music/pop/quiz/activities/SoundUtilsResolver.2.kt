/*
 * Provides SoundUtils on demand by resolving it from the Koin instance registry of the given
 * Android component whenever it is invoked.
 */
package guess.song.music.pop.quiz.activities

import android.content.ComponentCallbacks
import com.veldazo.mobile.tools.sound.SoundUtils
import kotlin.jvm.functions.Function0
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class SoundUtilsResolver(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: ParameterDefinition): Function0<Any> {

    /**
     * A fresh InstanceRequest is made on each call. The result comes straight from the registry
     * without any local caching.
     */
    override fun invoke(): Any {
        return callbacks.getKoin().instanceRegistry
            .resolve(InstanceRequest(name, SoundUtils::class, scope, parameters))
    }
}
