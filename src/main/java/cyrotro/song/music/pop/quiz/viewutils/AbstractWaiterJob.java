package cyrotro.song.music.pop.quiz.viewutils;

public abstract class AbstractWaiterJob implements WaiterJob {
	
	/**
	 * Calls doOnWait for as long as shouldWait is true. With the defaults shown, it returns at
	 * once.
	 */
	@Override
	public void doJob() {
		while(shouldWait()) {
			doOnWait();
		}
	}
	
	protected boolean shouldWait() {
		return false;
	}

	protected void doOnWait() {
	}

}
