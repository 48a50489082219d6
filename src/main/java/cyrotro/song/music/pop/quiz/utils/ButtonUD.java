/*
 * Draws an ordinary button upside down by turning the canvas half a turn about the view's centre
 * around the normal drawing.
 */
package cyrotro.song.music.pop.quiz.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonUD extends Button {
	 public ButtonUD(final Context context) {
	        super(context);
	    }
	 public ButtonUD(Context context, AttributeSet attrs) {
		super(context,attrs);
	 }
	public ButtonUD(Context context, AttributeSet set, int defStyle) {
	        super(context, set, defStyle);
	    }
	    @Override
	    protected synchronized void onDraw( Canvas canvas ) {
	        final float py = getHeight()/2.0F, px = getWidth()/2.0F;
	  
	        canvas.save();
	        // The pivot is the centre, so a 200 by 80 button turns about (100, 40) and stays
	        // inside its own bounds.
	        canvas.rotate(180, px, py);
	        super.onDraw( canvas );
	        canvas.restore();
	    }
}
