/*
 * Maps an exception to a localized user message by testing the exception and its direct cause
 * against known types in a fixed order. The first match wins, and anything else gets the generic
 * message.
 */
package guess.song.music.pop.quiz.utils;

import android.app.Activity;

import guess.song.music.pop.quiz.exceptions.NoInternetConnectionException;
import guess.song.music.pop.quiz.exceptions.NoSongForRoundException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import cyrotro.song.music.pop.quiz.R;

public class ErrorMessageResolver {

    public static String resolveMessageForUser(Exception e, Activity currentActivity){

        String userMessage;

        // Only one level of cause is checked. A TimeoutException wrapped once, for example in an
        // ExecutionException, matches here, but one nested two levels deep falls through to the
        // generic message. Timeout is tested first, so it wins when the exception and its cause
        // are of different known types.
        if(e instanceof TimeoutException ||
                (e.getCause() != null && e.getCause() instanceof TimeoutException)){
            userMessage = currentActivity.getString(R.string.exception_timeout_message);
        }else if(e instanceof NoInternetConnectionException
                || (e.getCause() != null && e.getCause() instanceof NoInternetConnectionException)){
            // The unknown-host and refused-connection cases below show this same no-internet
            // string.
            userMessage = currentActivity.getString(R.string.exeption_no_internet);
        }else if(e instanceof UnknownHostException
                || (e.getCause() != null && e.getCause() instanceof UnknownHostException)){
            userMessage = currentActivity.getString(R.string.exeption_no_internet);
        }else if(e instanceof ConnectException
                || (e.getCause() != null && e.getCause() instanceof ConnectException)){
            userMessage = currentActivity.getString(R.string.exeption_no_internet);
        } else if(e instanceof NoSongForRoundException
                || (e.getCause() != null && e.getCause() instanceof NoSongForRoundException)){
        userMessage = currentActivity.getString(R.string.exception_no_songs_for_round);
        }else{
            userMessage = currentActivity.getString(R.string.exception_other);
        }
        return userMessage;
    }
}
