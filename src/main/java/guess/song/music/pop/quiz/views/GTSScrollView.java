/*
 * Scroll view that reports upward flings to a listener, together with two facts captured when the
 * touch began. onScrollChanged keeps a flag of whether the content bottom is in view. onDown
 * copies that flag into isSecondTouch and measures whether the viewport is taller than the
 * content, and onFling passes both to the listener. So the fling that first brings the bottom into
 * view reports false, and a later fling that starts at the bottom reports true.
 */
package guess.song.music.pop.quiz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class GTSScrollView extends ScrollView {

    private GestureDetector gestureDetector;
    private OnBottomReachedListener onBottomReachedListener;
    private boolean isBiggerThanChildContainer;
    private boolean isBottomReached;
    private boolean isSecondTouch;

    public GTSScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Measures the last child, normally the single content child. space is the height
                // left inside the vertical padding.
                View view = (View) getChildAt(getChildCount() - 1);
                int reservedSpace = getPaddingBottom() + getPaddingTop();
                int space = getHeight() - reservedSpace;
                isBiggerThanChildContainer = space > view.getHeight();
                if(isBottomReached){
                    isSecondTouch = true;
                }else{
                    isSecondTouch = false;
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    if (Math.abs(velocityY) > 0) {

                    }
                    // Fires only for an upward swipe over 120 px at more than 200 px/s. The second
                    // argument is true when the viewport is taller than the content. Returning
                    // false lets the ScrollView handle the event that ends any fling.
                    if (e1.getY() - e2.getY() > 120 && Math.abs(velocityY) > 200) {
                        if (onBottomReachedListener != null) {
                            onBottomReachedListener.onBottomReached(isSecondTouch, isBiggerThanChildContainer);
                        }
                    } else if (e2.getY() - e1.getY() > 120 && Math.abs(velocityY) > 0) {

                    }
                } catch (Exception e) {}

                return false;
            }
        });
        // The detector's result is returned, and every callback returns false, so the touch is
        // never consumed and ScrollView still scrolls normally.
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Recomputed on every scroll change, so it reflects the position where the next touch
        // begins.
        this.isBottomReached = hasReachedBottom();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    private boolean hasReachedBottom() {
        View content = (View) getChildAt(getChildCount() - 1);
        int paddingBottom = getPaddingBottom() + getPaddingTop();

        // diffY is how far the content bottom lies below the visible bottom. Traced: with height
        // 1000, no padding, content top 0 and bottom 1500, and scrollY 500, diffY is 1500 - 1500 =
        // 0, so the bottom counts as reached.
        int diffY = content.getBottom() -
                (getHeight() - paddingBottom + getScrollY() + content.getTop());

        boolean isB = diffY <= 0;
        return isB;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    public interface OnBottomReachedListener {
        void onBottomReached(boolean isSecondTouch, boolean isContainerSmallerThanContent);
    }
}
