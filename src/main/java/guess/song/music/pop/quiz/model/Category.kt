/*
 * Serializable model of a quiz category that holds identity, progress (level, best score),
 * purchase state and optional dates. It also derives a maximum level and a progress fraction;
 * special categories use a lower cap and a separate level-count source.
 */
package guess.song.music.pop.quiz.model

import guess.song.music.pop.quiz.game.EnumLevelConfigProvider
import guess.song.music.pop.quiz.game.EnumLevelConfigProviderForSpecialCategory
import java.io.Serializable

class Category : Serializable {
    var id: Int = 0
    var name: String? = null
    var level: Int = 0
    var bestScore: Int = 0
    var isLocked: Boolean = false
    var price: Int = 0
    var isSpecial: Boolean = false

    var updateDate: Long? = null
    var publishDate: Long? = null
    var closeDate: Long? = null

    var leaderboardId: String? = null
    var position: Int = 0
    var categoryGroups: List<Int> = emptyList()
    var maxLoadedLevel: Int = 0

    val dataVersion: Long? = null

    /**
     * Special categories stop at 3 levels, others at 5.
     */
    val maxLevel: Int
        get() = if (isSpecial) 3 else 5

    override fun toString(): String {
        return "Category{" +
                "id=" + id +
                ", name='" + name + '\''.toString() +
                ", price=" + price +
                ", locked=" + isLocked +
                '}'.toString()
    }

    /**
     * Divides the level by the level count for the category's kind; e.g. level 2 with 5 levels
     * gives 0.4, and float division keeps the fraction.
     */
    val levelAsPercentage: Float
        get() = level.toFloat() / if (isSpecial) EnumLevelConfigProviderForSpecialCategory.getLevelsNo() else EnumLevelConfigProvider.getLevelsNo()
}
