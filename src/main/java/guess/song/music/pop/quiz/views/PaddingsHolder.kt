package guess.song.music.pop.quiz.views

/**
 * A view's paddings, kept to restore them after a background change resets them.
 */
class PaddingsHolder(val top: Int, val bottom: Int, val left: Int, val right: Int)
