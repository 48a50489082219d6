/*
 * Lets an after-wait job run on an executor: call runs doAfetrWait and returns null.
 */
package cyrotro.song.music.pop.quiz.viewutils;

public abstract class AbstractAfterWaitJob implements AfterWaitJob {
	@Override
	public Void call(){
		doAfetrWait();
		return null;
	}
}
