/*
 * Progress bar drawn rotated 180 degrees about its centre.
 */
package guess.song.music.pop.quiz.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarUD extends ProgressBar {
    public ProgressBarUD(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    protected synchronized void onDraw(final Canvas canvas) {
        final float px = this.getHeight() / 2.0f;
        final float py = this.getWidth() / 2.0f;
        canvas.save();
        // px holds half the height and py half the width. They are passed swapped, so the pivot is
        // the view centre.
        canvas.rotate(180.0f, py, px);
        super.onDraw(canvas);
        canvas.restore();
    }
}
