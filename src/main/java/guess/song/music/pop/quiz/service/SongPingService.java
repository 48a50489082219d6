/*
 * Sends a fire-and-forget request through the shared OkHttp client, reporting a song id, a play
 * time, a song type and a country code; the response and any failure are both ignored.
 */
package guess.song.music.pop.quiz.service;

import guess.song.music.pop.quiz.utils.GlobalOkHttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SongPingService {

    private static final SongPingService instance = new SongPingService();

    private SongPingService() {
    }

    public static SongPingService getInstance() {
        return instance;
    }

    public void pingSong(int songId, float time, String songType, String countryCode) {
        // time is treated as milliseconds and rounded up to whole seconds: 1500 becomes 2, and
        // 2000 stays 2.
        int timeForCall = (int) Math.ceil(time / 1000f);
        // Values are joined into the query without URL encoding, so songType and countryCode must
        // already be safe to use in a query.
        GlobalOkHttpClient.INSTANCE.enqueueNewCall("http://song-ping.example/?songId="+ songId + "&t=" + timeForCall + "&type=" + songType + "&country=" + countryCode, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });
    }
}
