/*
 * Builds a fresh capping event for an id, named by prefixing the id, with a 3600-second duration
 * and a times count of 1.
 */
package guess.song.music.pop.quiz.fragments;

import com.veldazo.mobile.tools.capping.CappingEvent;

import java.util.concurrent.TimeUnit;

public class UserAvatarCappingEventFactory {
    public static CappingEvent getInstance(String id) {
		return new CappingEvent.Builder()
				.setEventName("user_image_" + id)
				.setTimeUnit(TimeUnit.SECONDS)
				.setDuration(3600L)
				.setTimes(1)
				.create();
    }
}
