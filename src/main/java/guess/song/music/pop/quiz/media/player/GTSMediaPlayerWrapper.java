/*
 * Wraps one Android MediaPlayer, mirrors its lifecycle in currentState, and turns most
 * illegal-state failures into log lines instead of exceptions. The expected order is: construct
 * (player moves to IDLE with listeners attached), setDataSource while IDLE, prepare, then start,
 * pause or stop. Completion and error callbacks from the player go through the listener fields to
 * the private handlers on this wrapper. On completion, the optional onComplete action runs, a
 * MediaPlayerCompleteEvent is posted, and the player is released, so after that the wrapper can't
 * play again.
 */
package guess.song.music.pop.quiz.media.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.veldazo.mobile.tools.crash.BugsService;
import com.veldazo.mobile.tools.event.bus.EventBus;

import guess.song.music.pop.quiz.events.MediaPlayerCompleteEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;

import rx.functions.Action0;

public class GTSMediaPlayerWrapper {

    private MediaPlayer mPlayer;

    private static String tag = "GTS";

    /**
     * Runs on the player's callback thread after prepare finishes; only records the state, because
     * the wrapper's onPrepared does nothing.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared( MediaPlayer mp )
        {
            currentState = State.PREPARED;
            mWrapper.onPrepared( mp );
        }
    };


    /**
     * Releases the player itself after notifying, so a later call to start or getDuration hits a
     * released player and only logs.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener()
    {

        @Override
        public void onCompletion( MediaPlayer mp )
        {
            Log.d( tag, "on completion" );
            currentState = State.PLAYBACK_COMPLETE;
            mWrapper.onCompletion( mp );
            Log.d( "GTS", "Releasing player: " + path );
            mp.release();
        }
    };

    /**
     * Because the wrapper's onError returns false, Android then also calls the completion
     * listener, so an error still ends in the completion callback, the event post and release.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener()
    {

        @Override
        public boolean onError( MediaPlayer mp, int what, int extra )
        {
            Log.d( tag, "on error" );
            currentState = State.ERROR;
            return mWrapper.onError( mp, what, extra );
        }

    };

    /**
     * Held weakly, so an action that no one else references can be collected, and completion then
     * skips it.
     */
    private WeakReference<Action0> onCompleteReference;

    public GTSMediaPlayerWrapper()
    {
        this( null );
    }

    /**
     * A null argument makes a fresh MediaPlayer; a given one is reused but gets its stream type
     * and all three listeners replaced.
     */
    public GTSMediaPlayerWrapper( MediaPlayer mp )
    {
        if ( mp == null )
        {
            mPlayer = new MediaPlayer();
        }
        else
        {
            mPlayer = mp;
        }
        mPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
        currentState = State.IDLE;
        mPlayer.setOnPreparedListener( mOnPreparedListener );
        mPlayer.setOnCompletionListener( mOnCompletionListener );
        mPlayer.setOnErrorListener( mOnErrorListener );

    }

    private State currentState;
    /**
     * Lets the anonymous listeners call the wrapper's private handlers; it is set by field
     * initialization, before any callback can fire.
     */
    private GTSMediaPlayerWrapper mWrapper = this;
    private String path;
    /**
     * Both are wall-clock milliseconds, used only to report elapsed times in onError.
     */
    private long startPreparingTtl;
    private long creationTtl = System.currentTimeMillis();


    public enum State
    {
        IDLE,
        ERROR,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PLAYBACK_COMPLETE,
        PAUSED;

    }

    public void setDataSource( String path )
    {
        Log.d( "GTS", "Setting path to player - " + path );
        // Only a freshly constructed wrapper may take a source; a second call throws. If setting
        // the source fails, the exception is printed and the state stays IDLE.
        if ( currentState != State.IDLE )
        {
            throw new RuntimeException();
        }
        else
        {
            this.path = path;
            try
            {
                mPlayer.setDataSource( path );
                currentState = State.INITIALIZED;
            }
            catch ( IllegalArgumentException e )
            {
                e.printStackTrace();
            }
            catch ( IllegalStateException e )
            {
                e.printStackTrace();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronous prepare; the preparing timestamp is recorded only once it returns, and an
     * IOException reaches the caller.
     */
    public void prepare() throws IOException
    {
        Log.d( "GTS", ">> preparing: " + path );
        mPlayer.prepare();
        startPreparingTtl = System.currentTimeMillis();

    }


    private void onPrepared( MediaPlayer mp )
    {
    }

    /**
     * Any exception, for example after the player was released, is logged and reported as not
     * playing.
     */
    public boolean isPlaying()
    {
        try {
            return mPlayer.isPlaying();
        } catch (Exception e) {
            Log.e("GTS", "Error while mp.isPlaying. State: " + currentState, e);
        }
        return false;
    }

    /**
     * The state is updated only if the player accepted the call; otherwise the earlier state is
     * kept and logged.
     */
    public void pause()
    {
        Log.d( tag, "pause(): " + path );
        try {
            mPlayer.pause();
            currentState = State.PAUSED;
        } catch (IllegalStateException e) {
            Log.e("GTS", "Error while mp.pause. State: " + currentState, e);
        }

    }

    public void start()
    {
        Log.d( tag, "start():" + path );
        try {
            mPlayer.start();
            currentState = State.STARTED;
        } catch (IllegalStateException e) {
            Log.e("GTS", "Error while mp.start. State: " + currentState, e);
        }
    }

    public void stop()
    {
        Log.d( tag, "stop(): " + path );
        try {
            mPlayer.stop();
            currentState = State.STOPPED;
        } catch (IllegalStateException e) {
            Log.e("GTS", "Error while mp.stop. State: " + currentState, e);
        }

    }

    public void release()
    {
        Log.d( tag, "<< releasing player: " + path );
        mPlayer.release();
    }

    /**
     * The event is posted whether or not an action was registered.
     */
    private void onCompletion( MediaPlayer mp )
    {

        if ( onCompleteReference != null && onCompleteReference.get() != null )
        {
            onCompleteReference.get().call();
        }
        EventBus.INSTANCE.post( new MediaPlayerCompleteEvent() );
    }

    boolean onError( MediaPlayer mp, int what, int extra )
    {
        // If prepare never ran, startPreparingTtl is 0, so this difference equals the current
        // epoch time.
        long sinceStartPreparing = System.currentTimeMillis() - startPreparingTtl;
        long sinceCreation = System.currentTimeMillis() - creationTtl;
        BugsService.INSTANCE.log( "mediaPlayerListener.onError(" + what + ", " + extra + ") - after creation: " + sinceCreation + ", after startPreparing: " + sinceStartPreparing + "ms, [" + path + "]" );

        return false;
    }

    public int getCurrentPosition()
    {
        // Returns 0 in the ERROR state or on any failure, so progress displays restart at zero
        // instead of crashing.
        if ( currentState == State.ERROR || mPlayer == null )
        {
            return 0;
        }
        try
        {
            return mPlayer.getCurrentPosition();
        }
        catch( Exception e)
        {
            Log.e( "GTS", "Error while getting current position. State: " + currentState );
        }
        return 0;
    }

    public int getDuration()
    {
        try {
            return mPlayer.getDuration();
        } catch (Exception e) {
            Log.e("GTS", "Error while mp.getDuration. State: " + currentState, e);
        }
        // The failure fallback is 1, not 0, so a caller dividing the position by the duration
        // doesn't divide by zero.
        return 1;
    }

    public void setOnComplete( Action0 action )
    {
        onCompleteReference = new WeakReference<>( action );
    }

}
