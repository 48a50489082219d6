/*
 * Runs a Facebook login from a popup. The ok button registers a login callback on the shared
 * LoginManager, tied to this popup's callbackManager, then starts a login that asks for the
 * profile and friends read permissions. The login result comes back through onActivityResult,
 * which is what triggers the callback. Success saves the logged-in flag, closes the popup and
 * passes the result on. Cancel and error are also passed on, and errors are logged first.
 */
package guess.song.music.pop.quiz.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garbevik.facebook.support.android.FacebookSupportService;

import java.util.Arrays;
import java.util.List;

import cyrotro.song.music.pop.quiz.R;

/**
 * Invites the player to log in with Facebook; the ok button runs the login and its outcome goes
 * to the session callback. A successful login closes the popup.
 */
public class FacebookLoginPopup extends GTSAlertDialog {

    private static final List<String> PERMISSIONS = Arrays.asList("public_profile", "user_friends");

    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Raw type, so callers may pass any FacebookCallback. When it is null, the outcome is handled
     * only inside this popup.
     */
    private FacebookCallback sessionCallback;

    public FacebookLoginPopup() {

    }

    /**
     * Takes a callback of any result type; onSuccess receives the LoginResult.
     */
    public void setSessionCallback(FacebookCallback sessionCallback) {
        this.sessionCallback = sessionCallback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMessage(getString(R.string.facebook_login_popup_message));
        setPositiveButton((dialog, view) -> logIn());
    }

    private void logIn() {
        // The application context is captured before the login starts, so onSuccess can still save
        // the flag after the popup has been dismissed or detached.
        final Context context = requireContext().getApplicationContext();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // The unchecked warning comes from calling onSuccess on the raw sessionCallback with a
            // LoginResult.
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The flag is saved before the popup closes and before the session callback runs.
                FacebookSupportService.INSTANCE.saveIsLoggedInToFacebook(context, true);
                dismissAllowingStateLoss();
                if (sessionCallback != null) {
                    sessionCallback.onSuccess(loginResult);
                }
            }

            @Override
            public void onCancel() {
                if (sessionCallback != null) {
                    sessionCallback.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("GTS", "Facebook login failed", error);
                if (sessionCallback != null) {
                    sessionCallback.onError(error);
                }
            }
        });
        // Passing this fragment makes the login activity's result come back to this popup's
        // onActivityResult.
        loginManager.logInWithReadPermissions(this, PERMISSIONS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to callbackManager, which drives the callback registered in logIn.
        // Without this line, none of onSuccess, onCancel or onError would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
