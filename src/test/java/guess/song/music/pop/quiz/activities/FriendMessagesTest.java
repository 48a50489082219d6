/*
 * Tests the two push messages between friends after a Facebook login: a friend's better score
 * arriving on this phone, and this phone's new best score sent to the friend it overtakes. Both
 * tests log in player 101 through Friends and wait for friend 102 to be stored before the message
 * step. The first test feeds a push intent to the messaging service, then checks the notification,
 * the stored score, the popup on the main screen and the round its rematch opens. The second test
 * opens the result screen with a high score and finds the outgoing message among the requests the
 * server has received.
 */
package guess.song.music.pop.quiz.activities;

import static guess.song.music.pop.quiz.activities.LeaderboardsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.veldazo.gcm.client.receiver.MyFirebaseMessagingService;
import com.veldazo.mobile.tools.CommonPreferencesName;
import com.veldazo.mobile.tools.score.ScoreServiceCryptographicFactory;

import guess.song.music.pop.quiz.db.PlayerDAO;
import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.model.ResultActivityExtras;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cyrotro.song.music.pop.quiz.R;
import server.StandInServer;

/** Messages between friends: a friend's better score pushed to this phone, and this phone's best score sent to the friends it passes. */
@RunWith(RobolectricTestRunner.class)
public class FriendMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets up Graph users 101 and 102 as friends and syncs player 102 to the server, so the login
     * has a friend to store.
     */
    @Before
    public void setUp() throws Exception {
        Friends.meet();
    }

    @After
    public void tearDown() {
        // Closes the screens that were opened and clears the SDK session and the login flag, so
        // the next test starts logged out.
        Friends.forget();
    }

    @Test
    public void aFriendsBetterScoreIsNotifiedAndItsRematchOpensARound() throws Exception {
        // Ann's best in Pop Hits is 500, from an earlier round
        ScoreServiceCryptographicFactory.getInstance(app, CommonPreferencesName.POINTS).submitLevelScoreIfItsBetter(0, 1, 500);
        Friends.logInFromTheMainScreen();
        PlayerDAO players = new PlayerDAO(app);
        // A message from player 102 is only handled against a friend that is already stored, so
        // the test waits for the friend's row first.
        waitFor(() -> players.getAllGtsPlayers().size() == 1);

        // Bob beats it on his phone; the push server hands his message to this one
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The RECEIVE intent with a player_message type and string extras is what the push
        // delivery hands the service; handleIntent processes it as it would on a phone.
        messaging.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "player_message")
                .putExtra("score", "950").putExtra("category_id", "1").putExtra("player_id", "102")
                .putExtra("player_name", URLEncoder.encode("Bob Stone", "UTF-16")));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is posted in the background, so the shadow notification manager is
        // polled until it holds one.
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("gtschannel", notification.getChannelId());
        // The title combines the sender's decoded name with the name of category 1.
        assertEquals("Bob Stone beat you in Pop Hits", shadowOf(notification).getContentTitle().toString());
        // Handling the message also updates the friend's stored score: 950 replaces the 900 set up
        // in Friends.meet.
        assertEquals(Integer.valueOf(950), players.getPlayerScoreInCategory(102L, 1));

        // the main screen shows it; the rematch opens a round of Pop Hits
        MainAActivity main = Friends.open(MainAActivity.class, new Intent(app, MainAActivity.class));
        // Runs the main screen's start-up work, which shows the popup for the awaiting message.
        Friends.idle();
        DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bestScoreBeatenPopup");
        assertEquals("Bob Stone", ((TextView) popup.requireView().findViewById(R.id.user)).getText().toString());
        while (shadowOf(main).getNextStartedActivity() != null) ; // the screens the login started
        // The loop before this emptied Robolectric's record of started activities, so the next
        // intent recorded is the rematch's.
        popup.requireView().findViewById(R.id.rematch).performClick();
        // peek leaves the intent in place for the getNextStartedActivity call below.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent round = shadowOf(main).getNextStartedActivity();
        assertEquals(RoundActivity.class.getName(), round.getComponent().getClassName());
        // The round opens on category 1, the category the message carried.
        assertEquals(1, ((Category) round.getSerializableExtra("category")).getId());
    }

    @Test
    public void aNewBestScoreIsSentToTheFriendsItPasses() {
        Friends.logInFromTheMainScreen();
        PlayerDAO players = new PlayerDAO(app);
        // The result screen can pick the friend to message only after the friend's category 3
        // score of 300 is stored.
        waitFor(() -> players.getAllPlayersWithScoresInCategory(3, 10).size() == 1);

        // a round of Summer Special ends with 1200 points, above Bob's 300
        Category summer = new Category();
        summer.setId(3);
        summer.setName("Summer Special");
        summer.setSpecial(true);
        ResultActivityExtras extras = new ResultActivityExtras();
        extras.setCategory(summer);
        extras.setCategoryId(3);
        extras.setHistoryAnswers(new ArrayList<>());
        // 1200 is above the friend's 300 in category 3, so the result screen has a friend to
        // message.
        extras.setPoints(1200);
        Friends.open(ResultActivity.class, new Intent(app, ResultActivity.class).putExtra("resultActivityExtras", extras));

        // The message is sent in the background, so the server's received requests are polled for
        // its path.
        waitFor(() -> StandInServer.received().stream().anyMatch(r -> r.path.endsWith("/p2pmessage/player")));
        StandInServer.Request message = StandInServer.received().stream().filter(r -> r.path.endsWith("/p2pmessage/player")).findFirst().get();
        assertEquals("gcm.push-server.example", message.host);
        // The request carries the friend's push id, the score, the category id and name, and the
        // sender's id 101.
        assertEquals(List.of("bob-device", "1200", "3", "Summer Special", "101"), List.of(message.param("gcmIds"),
                message.param("score"), message.param("categoryId"), message.param("categoryName"), message.param("playerId")));
    }
}
