/*
 * Fragment showing one progress bar that the host screen sizes, advances and finally hides.
 * onCreateView must run before setMaxProgress or updateProgress, because progressBar stays null
 * until the layout is inflated.
 */
package guess.song.music.pop.quiz.activities.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.veldazo.mobile.tools.crash.BugsService;

import cyrotro.song.music.pop.quiz.R;

public class WelcomeActivityProgressBarFragment extends Fragment {

    private View rootView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.welcome_activity_progressbar_fragment, container, false);
        assert rootView != null;
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        return rootView;
    }

    public void setMaxProgress(int maxProgress) {
        progressBar.setMax(maxProgress);
    }



    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * If called before the view exists, rootView is null; the resulting exception is caught and
     * sent to BugsService instead of crashing.
     */
    public void hide(){
        try {
            rootView.setVisibility(View.GONE);
        }  catch (Exception e){
            BugsService.INSTANCE.log(String.valueOf(e));
        }
    }
}
