package guess.song.music.pop.quiz.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.facebook.FacebookActivity;

import java.net.MalformedURLException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;

import server.FacebookGraph;

/**
 * Facebook's app on the device, signed in to a Graph user of the stand-in server: the SDK's login
 * screen (FacebookActivity) asks it for a token (its ProxyAuth screen), and it answers as that app
 * does. The SDK accepts that app without Facebook's signature on an emulator ("generic" brand)
 * running a debuggable app, as the test's app is.
 */
final class FacebookApp {

    private FacebookApp() {
    }

    static void install() throws MalformedURLException {
        DeviceHttps.install();
        ShadowBuild.setBrand("generic");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
    }

    /** Finishes the login the screen started: the user of the given id allows what was asked. */
    static void logIn(Activity screen, String userId) {
        IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        ActivityController<FacebookActivity> sdk = Robolectric.buildActivity(FacebookActivity.class, login.intent);
        // started for a result, as Android starts it
        shadowOf(sdk.get()).setCallingActivity(screen.getComponentName());
        sdk.setup();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult ask = shadowOf(sdk.get()).getNextStartedActivityForResult();
        String signed = "sig." + Base64.encodeToString(("{\"user_id\":\"" + userId + "\"}").getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Intent answer = new Intent()
                .putExtra("access_token", FacebookGraph.signIn(userId))
                .putExtra("expires_in", "5184000")
                .putExtra("granted_scopes", ask.intent.getStringExtra("scope"))
                .putExtra("signed_request", signed);
        shadowOf(sdk.get()).receiveResult(ask.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).receiveResult(login.intent, shadowOf(sdk.get()).getResultCode(), shadowOf(sdk.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}

