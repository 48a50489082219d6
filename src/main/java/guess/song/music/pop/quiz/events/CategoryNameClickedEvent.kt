package guess.song.music.pop.quiz.events

import guess.song.music.pop.quiz.model.Category

/**
 * A tap on the name of a category of the list.
 */
class CategoryNameClickedEvent(val category: Category)
