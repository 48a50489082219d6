package guess.song.music.pop.quiz.events;

/**
 * Event when the coins view should be updated
 */
public final class UpdateCoinsViewEvent {

    /**
     * When true, receivers shake the coins cloud if coins were gained.
     */
    private final boolean shakeCloudIfCoinsGained;

    public UpdateCoinsViewEvent(boolean shakeCloudIfCoinsGained) {
        this.shakeCloudIfCoinsGained = shakeCloudIfCoinsGained;
    }

    public final boolean getShakeCloudIfCoinsGained() {
        return shakeCloudIfCoinsGained;
    }
}
