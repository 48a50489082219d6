/*
 * Singleton incremental achievement that unlocks once the multiplayer games-played total reaches
 * 25.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class SocialChampion extends NMultiplayerGamesPlayedAchievement {

    public static final SocialChampion INSTANCE = new SocialChampion();

    private SocialChampion() {
        this.maxValue = 25;
    }
}
