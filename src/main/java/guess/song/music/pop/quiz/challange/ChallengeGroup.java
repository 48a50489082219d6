/*
 * Supplies the fixed set of challenges that one level draws from.
 */
package guess.song.music.pop.quiz.challange;

public interface ChallengeGroup {
    Challenge[] getChallenges();
}
