package guess.song.music.pop.quiz.fragments

class ShowPicturesRunnable(
    private val fragment: CategoryProgressFragment
): Runnable {

    /**
     * Runs the fragment's showPictures(100); AutoPointsRunnable posts it after 2750 ms.
     */
    override fun run() {
        fragment.showPictures(100)
    }

}
