/*
 * Draws a standard progress bar upside down by rotating the canvas 180 degrees about its centre
 * around the normal drawing.
 */
package cyrotro.song.music.pop.quiz.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarUD extends ProgressBar {
public ProgressBarUD(Context context, AttributeSet attributeSet, int styles) {
super(context, attributeSet, styles);
}

public ProgressBarUD(Context context, AttributeSet attributeSet) {
super(context, attributeSet);
}

public ProgressBarUD(Context context) {
super(context);
}

@Override
protected synchronized void onDraw(Canvas canvas) {
final float py = getHeight() / 2.0F, px = getWidth() / 2.0F;
// Saving and then restoring the canvas keeps the rotation from affecting anything drawn after this
// view.
canvas.save();
canvas.rotate(180, px, py);
super.onDraw(canvas);
canvas.restore();
}
}
