/*
 * Event value holding only a string resource id; data class equality compares that id.
 */
package guess.song.music.pop.quiz.events

data class ShowToastEvent(val stringResourceId: Int)
