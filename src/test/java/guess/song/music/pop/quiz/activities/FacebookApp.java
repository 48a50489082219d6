package guess.song.music.pop.quiz.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;

import java.net.MalformedURLException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * Facebook's share page in the SDK's share dialog, which the screen started: the user posts
     * what it shows. Returns what the screen handed the dialog (link, quote).
     */
    static Bundle post(Activity screen) {
        IntentForResult share = shadowOf(screen).getNextStartedActivityForResult();
        ActivityController<FacebookActivity> sdk = Robolectric.buildActivity(FacebookActivity.class, share.intent);
        shadowOf(sdk.get()).setCallingActivity(screen.getComponentName());
        sdk.setup();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // the page sends the browser to the dialog's redirect address once the post is made
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?post_id=101_1");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).receiveResult(share.intent, shadowOf(sdk.get()).getResultCode(), shadowOf(sdk.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return NativeProtocol.getMethodArgumentsFromIntent(share.intent).getBundle(NativeProtocol.WEB_DIALOG_PARAMS);
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
