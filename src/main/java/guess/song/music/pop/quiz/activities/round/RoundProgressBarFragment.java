/*
 * Shows one light per song in the round and colors them as the round goes on. setNoOfSongInRound
 * builds the lights inside the inflated row, so onCreateView must run first. onStartSong marks the
 * current light as filled, and lightCorrect or lightWrong then give it its result color and move
 * lightIndex on to the next song.
 */
package guess.song.music.pop.quiz.activities.round;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import guess.song.music.pop.quiz.model.Song;
import guess.song.music.pop.quiz.model.SongListener;

import cyrotro.song.music.pop.quiz.R;

public class RoundProgressBarFragment extends Fragment
        implements SongListener
{

    /**
     * Index of the light for the current song; it only grows, and it stops at lights.length once
     * every light has a result.
     */
    int lightIndex = 0;
    private LayoutInflater inflater;
    ImageView[] lights = null;
    private int songsNo;
    private ViewGroup view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate now the right layout
        this.inflater = inflater;


        view = (ViewGroup) inflater.inflate(R.layout.round_progressbar_fragment, container, false);


        return view;
    }



    public void setNoOfSongInRound(int songs)
    {
        this.songsNo = songs;
        lights = new ImageView[songs];
        // Width 0 with weight 1 gives every light an equal share of the row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        for (int i = 0; i < this.songsNo; i++)
        {
            View el = inflater.inflate(R.layout.round_progress_empty, null);
            view.addView(el, layoutParams);
            lights[i] = (ImageView) el.findViewById(R.id.round_progress_empty);
        }

    }

    @Override
    public void onPreStartSong(Song song)
    {

    }

    @Override
    public void onStartSong(final Song song)
    {
        if (isVisible())
        {
            Runnable resetRunnable = new Runnable()
            {

                @Override
                public void run()
                {

                    // Clamped so that a start after the last result still marks the final light
                    // rather than running past the array.
                    lights[trimIndexToArrayLength(lightIndex, lights)].setImageResource(R.drawable.round_progress_filled);
                }
            };
            getActivity().runOnUiThread(resetRunnable);
        }
    }

    /**
     * Clamps ind to the range 0 to arr.length - 1: with 5 lights, 5 gives 4 and -1 gives 0; an
     * empty array would give -1.
     */
    private int trimIndexToArrayLength(int ind, ImageView[] arr)
    {
        if (ind >= arr.length)
        {
            return (arr.length - 1);
        } else if (ind < 0)
        {
            return 0;
        } else
        {
            return (ind);
        }
    }

    @Override
    public void onStopSong(Song song)
    {

    }

    @Override
    public void onSongLoaded()
    {

    }

    @Override
    public void onLoadingSong()
    {

    }

    @Override
    public void onFailedSong(Exception e)
    {

    }

    public void lightWrong()
    {
        if (isVisible())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Results past the last light are dropped, so lightIndex never exceeds
                    // lights.length.
                    if (lightIndex <= (lights.length - 1))
                    {
                        lights[lightIndex].setImageResource(R.drawable.round_progress_filled_wrong);
                        lightIndex++;
                    }
                }
            });
        }

    }

    public void lightCorrect()
    {
        if (isVisible())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (lightIndex <= (lights.length - 1))
                    {
                        // The index moves on only after the color is set, so the next onStartSong
                        // fills the following light.
                        lights[lightIndex].setImageResource(R.drawable.round_progress_filled_correct);
                        lightIndex++;
                    }
                }
            });
        }
    }
}
