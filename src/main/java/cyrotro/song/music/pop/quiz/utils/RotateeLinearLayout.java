/*
 * A linear layout that draws its own content turned 180 degrees about its centre and otherwise
 * behaves as usual.
 */
package cyrotro.song.music.pop.quiz.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RotateeLinearLayout extends LinearLayout {

	public RotateeLinearLayout(Context context) {
		super(context);
	}

	public RotateeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotateeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		final float py = getHeight()/2.0F, px = getWidth()/2.0F;
		// Restoring afterwards keeps the rotation from leaking into later drawing on the same
		// canvas.
		canvas.rotate(180, px, py);
		super.onDraw(canvas);
		canvas.restore(); 	
	}

}
