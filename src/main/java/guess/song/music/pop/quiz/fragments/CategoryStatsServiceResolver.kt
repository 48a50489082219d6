/*
 * Resolves a CategoryStatsService from Koin on demand. Each call builds an InstanceRequest from
 * the stored name, scope and parameter supplier, asks the component's Koin instance registry to
 * resolve it, and casts the result to a nullable service.
 */
package guess.song.music.pop.quiz.fragments

import android.content.ComponentCallbacks
import com.veldazo.mobile.stats.service.CategoryStatsService
import kotlin.jvm.functions.Function0
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope

/**
 * Looks up a [CategoryStatsService] in the Koin registry of the given component.
 */
class CategoryStatsServiceResolver(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: () -> ParameterList
) : Function0<CategoryStatsService?> {

    /**
     * Every invocation does a new registry lookup. The parameters supplier is handed over as the
     * function itself, not as a value computed here.
     */
    override fun invoke(): CategoryStatsService? {
        val instanceRegistry = callbacks.getKoin().instanceRegistry
        val request = InstanceRequest(name, CategoryStatsService::class, scope, parameters)

        return instanceRegistry.resolve(request) as CategoryStatsService?
    }
}
