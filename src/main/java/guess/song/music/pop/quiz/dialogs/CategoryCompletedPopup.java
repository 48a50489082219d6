/*
 * Builds the popup through getInstance, which packs the message, level and button text into the
 * arguments. onCreate reads them back, so the popup shows the same content when the framework
 * recreates it.
 */
package guess.song.music.pop.quiz.dialogs;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cyrotro.song.music.pop.quiz.R;

/**
 * Congratulates the player on completing a category level; its text button closes it.
 */
public class CategoryCompletedPopup extends GTSAlertDialog {

    public static CategoryCompletedPopup getInstance(String message, int level, String buttonText) {
        CategoryCompletedPopup popup = new CategoryCompletedPopup();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("level", level);
        args.putString("button_text", buttonText);
        popup.setArguments(args);
        return popup;
    }

    /**
     * The framework calls this empty constructor when it recreates the popup; the content comes
     * only from the arguments.
     */
    public CategoryCompletedPopup() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        setMessage(args.getString("message"));
        // The level number fills the placeholder of the level string; level 3 gives that string
        // with 3.
        setTitle(getString(R.string.level, args.getInt("level")));
        textButtonText = args.getString("button_text");
    }
}
