/*
 * Immutable group record; the Int.MIN_VALUE and empty-name defaults let it be built without
 * arguments.
 */
package guess.song.music.pop.quiz.model

data class CategoryGroup(
    val id: Int = Int.MIN_VALUE,
    val name: String = "",
    val position: Int = Int.MIN_VALUE
)
