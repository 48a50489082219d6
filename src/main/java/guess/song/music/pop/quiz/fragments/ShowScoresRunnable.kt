package guess.song.music.pop.quiz.fragments

class ShowScoresRunnable(
    private val fragment: CategoryProgressFragment
): Runnable {

    /**
     * Runs the fragment's showScores(75); AutoPointsRunnable posts it after 2000 ms.
     */
    override fun run() {
        fragment.showScores(75)
    }

}
