package guess.song.music.pop.quiz.events

import guess.song.music.pop.quiz.model.Category

/**
 * A tap on a category of the list.
 */
class CategoryClickedEvent(val category: Category)
