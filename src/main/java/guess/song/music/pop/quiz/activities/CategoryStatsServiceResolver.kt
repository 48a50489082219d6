/*
 * Looks up a CategoryStatsService in the Koin instance registry reached through the given
 * component, using the stored name, scope and parameters. Each call does a fresh lookup, and the
 * class keeps no result of its own.
 */
package guess.song.music.pop.quiz.activities

import android.content.ComponentCallbacks
import com.veldazo.mobile.stats.service.CategoryStatsService
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class CategoryStatsServiceResolver(private val callbacks: ComponentCallbacks, private val name: String, private val scope: Scope?, private val parameters: ParametersDefinition)
    : Function0<CategoryStatsService?> {
    /**
     * The cast lets a null result through as null, but throws ClassCastException if the registry
     * returns some other type.
     */
    override operator fun invoke() = callbacks.getKoin().instanceRegistry.resolve<Any>(InstanceRequest(name, CategoryStatsService::class,scope,parameters)) as CategoryStatsService?
}
