package guess.song.music.pop.quiz.activities;

import static guess.song.music.pop.quiz.activities.LeaderboardsTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import guess.song.music.pop.quiz.model.CoinsVersioned;
import guess.song.music.pop.quiz.model.Player;
import guess.song.music.pop.quiz.service.AzureSyncClientFactory;
import guess.song.music.pop.quiz.service.CoinsServiceCryptographicFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cyrotro.song.music.pop.quiz.R;

/** The first login of a phone whose player the sync server already knows (its own JVM: the app's coins and scores are singletons). */
@RunWith(RobolectricTestRunner.class)
public class CoinsMergeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Friends.meet();
    }

    @Test
    public void coinsAndScoresOfAPlayerKnownToTheServerAreMerged() {
        // Ann played on another phone before; this one has earned 60 coins over the 200 of a start
        Player ann = new Player("101", "Ann Lee", new HashMap<>(Map.of(1, 500, 3, 100)));
        ann.setCoinsVersioned(new CoinsVersioned(400, 3));
        AzureSyncClientFactory.getAzureSyncClient(app).sendPlayer(ann);
        CoinsServiceCryptographicFactory.getInstance(app).addCoins(60);

        MainAActivity main = Friends.logInFromTheMainScreen();

        // both phones' coins over the start are kept, under a version above both
        TextView coins = main.findViewById(R.id.coins_textview);
        waitFor(() -> coins.getText().toString().equals("460"));
        CoinsVersioned stored = AzureSyncClientFactory.getAzureSyncClient(app).getPlayer("101").getCoinsVersioned();
        assertEquals(460, stored.getCoins());
        assertEquals(4, stored.getVersion());
        // the better scores of the other phone become this one's
        TextView points = main.findViewById(R.id.user_score);
        waitFor(() -> points.getText().toString().equals("600"));
    }
}
