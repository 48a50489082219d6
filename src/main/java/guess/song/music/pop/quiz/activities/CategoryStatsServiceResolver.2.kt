/*
 * Resolves a CategoryStatsService from the Koin instance registry each time it is invoked. This
 * makes it a deferred lookup that can stand behind a lazy property.
 */
package guess.song.music.pop.quiz.activities

import android.content.ComponentCallbacks
import com.veldazo.mobile.stats.service.CategoryStatsService
import kotlin.jvm.functions.Function0
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class CategoryStatsServiceResolver(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: ParameterDefinition): Function0<Any> {

    /**
     * A new InstanceRequest is built on every call. The Android component supplies only the Koin
     * context; name, scope and parameters pass through unchanged.
     */
    override fun invoke(): Any {
        return callbacks.getKoin().instanceRegistry
            .resolve(InstanceRequest(name, CategoryStatsService::class, scope, parameters))
    }
}
