package guess.song.music.pop.quiz.events

import guess.song.music.pop.quiz.model.Category

/**
 * A long press on a category of the list.
 */
class CategoryLongClickedEvent(val category: Category)
