/*
 * Shows a full-screen splash layout and starts a Flurry session, then waits three seconds on a
 * background thread before finishing itself and opening MainAActivity. The session ends in onStop.
 */
package cyrotro.song.music.pop.quiz.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.swarmconnect.SwarmActivity;

import cyrotro.song.music.pop.quiz.R;
import cyrotro.song.music.pop.quiz.utils.Utils;

public class WelcomeActivity extends SwarmActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // Shows the splash screen for a while, then opens the main screen
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Utils.sleep(3000);
                // If the activity is already finishing when the wait ends, for example after Back,
                // it returns without opening the main screen.
                if (isFinishing()) {
                    return;
                }
                finish();
                Intent intent = new Intent(WelcomeActivity.this, MainAActivity.class);
                startActivity(intent);
            }
        });
        thread.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
