/*
 * Runs a quiz round's song playback in the UI. It forwards resume and pause to the current Song,
 * spins the vinyl image while a song plays, and on failure returns to the main activity with a
 * message for the user. Subclasses supply createNewSong and playSong and hand over the Song
 * through setSong. The listener callbacks share the vinylImage and isInFront state.
 */
package guess.song.music.pop.quiz.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.veldazo.mobile.tools.counter.BasicCounterServiceFactory;
import com.veldazo.mobile.tools.event.bus.EventBus;
import com.veldazo.mobile.tools.event.bus.ShowToastEvent;

import guess.song.music.pop.quiz.Config;
import guess.song.music.pop.quiz.model.Song;
import guess.song.music.pop.quiz.model.SongListener;
import guess.song.music.pop.quiz.utils.ErrorMessageResolver;

import java.util.concurrent.TimeoutException;

import cyrotro.song.music.pop.quiz.R;

public abstract class AbstractRoundActivity extends AbstractActivityGTS implements SongListener, DialogInterface.OnCancelListener {

    /**
     * Stays null until a subclass calls setSong, so the lifecycle methods skip forwarding while it
     * is null.
     */
    private Song song;
    private ImageView vinylImage;
    /**
     * True only between onResume and onPause, so onStopSong changes the view only while the
     * activity is in the foreground.
     */
    private boolean isInFront;
    public int currentlyPlayingSongId;

    public AbstractRoundActivity() {
        super();
    }

    @Override
    protected void onResume(){
        super.onResume();
        this.isInFront = true;
        if(song != null) {
            song.onActivityResume();
        }
    }


    @Override
    protected void onPause(){
        super.onPause();
        this.isInFront = false;
        if(song != null) {
            song.onActivityPause();
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPostCreate(Bundle savedInstance) {
        super.onPostCreate(savedInstance);
        // Runs after onCreate, when the subclass's layout holding Img_vinyl is already set, so
        // vinylImage is null before this point.
        ImageView iv = (ImageView) findViewById(R.id.Img_vinyl);
        vinylImage = iv;
        if (Build.VERSION.SDK_INT >= 19) {
            iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onLoadingSong() {

    }

    @Override
    public void onPreStartSong(Song song) {
    }

    @Override
    public void onStartSong(Song song) {
        // Song callbacks may come from another thread, so the spinning animation is started on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation anim = AnimationUtils.loadAnimation(AbstractRoundActivity.this, R.anim.spinning);
                vinylImage.startAnimation(anim);
            }
        });

    }

    @Override
    public void onStopSong(Song song) {
        // After a pause the spin is left running here, because the cancel happens only while the
        // activity is in front and the image has been found.
        if (isInFront() && vinylImage != null) {
            if (vinylImage.getAnimation() != null) {
                vinylImage.getAnimation().cancel();
            }
        }
    }

    @Override
    public void onSongLoaded() {

    }

    @Override
    public void onFailedSong(Exception e) {
        // A timeout, whether thrown directly or carried as the cause, sets Config.download64k
        // before the activity leaves for the main screen.
        if (e instanceof TimeoutException || (e != null && e.getCause() != null && e.getCause() instanceof TimeoutException)) {
            Config.download64k = true;
        }

        // A null exception is swapped for a RuntimeException, because startMainActivityWithError
        // reads its message and resolves text from it.
        if (e == null){
            this.startMainActivityWithError(new RuntimeException("Null guessSongError"));
        } else {
            this.startMainActivityWithError(e);
        }
    }

    public void startMainActivityWithError(Exception e) {
        Intent intent = new Intent(this, MainAActivity.class);
        // If the main activity is already on the back stack, the activities above it are finished
        // and the existing instance gets this intent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Log.e("GTS", e.getMessage(), e);
        // Each failure adds 1 to the APP_FAIL counter.
        BasicCounterServiceFactory.getInstance(getApplicationContext(), "APP_FAIL").add(1);
        intent.putExtra("error", ErrorMessageResolver.resolveMessageForUser(e, this));
        startActivity(intent);
        overridePendingTransition(R.anim.enter_anim_slide_right,R.anim.exit_anim_slide_right);

        // The user message is resolved a second time here for a toast posted on the event bus,
        // besides the copy sent as the "error" extra.
        EventBus.INSTANCE.post(new ShowToastEvent(ErrorMessageResolver.resolveMessageForUser(e, this)));
    }


    protected abstract void createNewSong();

    public abstract void playSong();

    public boolean isInFront() {
        return isInFront;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling a dialog acts the same as pressing back.
        onBackPressed();
    }
}
