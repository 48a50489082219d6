package com.veldazo.mobile.stats;

import static guess.song.music.pop.quiz.activities.LeaderboardsTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.veldazo.mobile.stats.service.CategoryStatsService;
import com.veldazo.mobile.stats.service.SongStatsService;

import guess.song.music.pop.quiz.service.SongPingService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.KoinContext;
import org.koin.standalone.StandAloneContext;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** The category and song stats and the song ping reach the stand-in server; answers go in batches of four. */
@RunWith(RobolectricTestRunner.class)
public class StatsAndPingTest {
    @Test
    public void statsAndPingsReachTheServer() throws Exception {
        StandInServer.start();
        KoinContext koin = StandAloneContext.INSTANCE.getKoin().getKoinContext();
        CategoryStatsService categoryStats = koin.resolve(CategoryStatsService.class, "");
        SongStatsService songStats = koin.resolve(SongStatsService.class, "");

        categoryStats.started(1);
        categoryStats.levelReached(1, 2);
        songStats.correctAnswer(1, 10);
        songStats.wrongAnswer(1, 11);
        songStats.correctAnswer(1, 12);
        songStats.correctAnswer(1, 13);
        songStats.wrongAnswer(1, 14);
        SongPingService.getInstance().pingSong(10, 2500f, "FT", "PL");
        waitFor(() -> requests().size() == 4);

        assertEquals(List.of(
                "GET / {songId=10, t=3, type=FT, country=PL}",
                "POST /stats/categories/levelReached/1 {\"level\":2}",
                "POST /stats/categories/started/1 ",
                "POST /stats/songs/answers [{\"categoryId\":1,\"correct\":true,\"songId\":10},{\"categoryId\":1,\"correct\":false,\"songId\":11},"
                        + "{\"categoryId\":1,\"correct\":true,\"songId\":12},{\"categoryId\":1,\"correct\":true,\"songId\":13}]"),
                requests());
    }

    private static List<String> requests() {
        return StandInServer.received().stream()
                .filter(r -> r.host.equals("stats-server.example") || r.host.equals("song-ping.example"))
                .map(r -> r.method + " " + r.path + " " + (r.method.equals("GET") ? r.query : r.body))
                .sorted()
                .collect(Collectors.toList());
    }
}
