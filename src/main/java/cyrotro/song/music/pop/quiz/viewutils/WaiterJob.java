/*
 * A blocking job that returns when its wait is over.
 */
package cyrotro.song.music.pop.quiz.viewutils;

public interface WaiterJob {
	void doJob();
}
