package guess.song.music.pop.quiz.activities;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import guess.song.music.pop.quiz.AppFlow;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void splashHandsOverToMain() {
        MainAActivity main = AppFlow.start().get();
        assertFalse(main.isFinishing());
    }
}
