/*
 * Event carrying only a game type, using the same codes as RoundFinishedEvent;
 * RoundStartedEventHandler does not read the type.
 */
package guess.song.music.pop.quiz.game.event;

public class RoundStartedEvent {
    public static final int SINGLE_PLAYER = 1;
    public static final int MULTI_PLYER = 2;

    private final int type;

    public RoundStartedEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
