/*
 * A linear layout that measures itself with its axes swapped and draws its own content rotated
 * half a turn about its centre.
 */
package cyrotro.song.music.pop.quiz.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RotatedLinearLayout extends LinearLayout
{
    final boolean topDown;

    public RotatedLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        topDown = false;
    }

    public RotatedLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context,attrs, defStyle);
        topDown = false;
    }
    
    public RotatedLinearLayout(Context context)
    {
        super(context);
        topDown = false;
    }


    // Measures with width and height swapped
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Measures with the width and height specs exchanged and then swaps the results back. If
        // the parent gives exactly 300 wide by 100 high, the layout measures as 100 by 300 and
        // reports 300 by 100.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        
		final float py = getHeight()/2.0F, px = getWidth()/2.0F;
        // The rotation touches only this layout's own onDraw output. Children are drawn through
        // the normal dispatch and are not turned by it.
        canvas.rotate(180, px, py);
        super.onDraw(canvas);
        canvas.restore();
		}
}
