/*
 * Singleton incremental achievement that unlocks once the multiplayer games-played total reaches
 * 5.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class SocialFighter extends NMultiplayerGamesPlayedAchievement {

    public static final SocialFighter INSTANCE = new SocialFighter();

    private SocialFighter() {
        this.maxValue = 5;
    }
}
