package guess.song.music.pop.quiz.model

object AnswersGenerator {

    private const val ANSWERS_PER_SONG = 4

    /**
     * Gives every song four answers in random order: its own (the only correct one) and three
     * wrong ones taken from other songs of the pool. Wrong answers differ from the correct one and
     * from each other in artist, title and movie where the pool allows it; a pool with fewer such
     * songs (one artist, repeated titles) falls back to other titles, then to any other song.
     */
    fun fillSongsWithAnswers(songs: MutableList<Song>, pool: List<Song>) {
        for (song in songs) {
            val answers = mutableListOf(toAnswer(song, true))
            val others = pool.filter { it !== song }.shuffled().toMutableList()
            for (accepts in listOf<(Answer, Answer) -> Boolean>(::differsInEverything, ::differsInTitle, { _, _ -> true })) {
                val iterator = others.iterator()
                while (answers.size < ANSWERS_PER_SONG && iterator.hasNext()) {
                    val candidate = toAnswer(iterator.next(), false)
                    if (answers.all { accepts(candidate, it) }) {
                        answers.add(candidate)
                        iterator.remove()
                    }
                }
            }
            answers.shuffle()
            song.answers = answers
        }
    }

    private fun toAnswer(song: Song, correct: Boolean) = Answer().apply {
        artist = song.artist
        title = song.title
        movie = song.movieTitle
        isCorrect = correct
    }

    private fun differsInEverything(a: Answer, b: Answer) =
        differsInTitle(a, b) && !same(a.artist, b.artist) && (a.movie == null || !same(a.movie, b.movie))

    private fun differsInTitle(a: Answer, b: Answer) = !same(a.title, b.title)

    private fun same(a: String?, b: String?) = a?.trim().equals(b?.trim(), ignoreCase = true)
}
