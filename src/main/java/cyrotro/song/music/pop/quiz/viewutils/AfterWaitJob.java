/*
 * A job meant to run after waiting, in a form an executor can submit.
 */
package cyrotro.song.music.pop.quiz.viewutils;

import java.util.concurrent.Callable;

public interface AfterWaitJob extends Callable<Void> {
	void doAfetrWait();
}
