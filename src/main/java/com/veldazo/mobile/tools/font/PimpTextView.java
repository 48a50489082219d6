/*
 * The constructor reads every custom attribute once. It applies the shadow and typeface at once
 * and stores the gradient colours for later. onSizeChanged turns those colours into a paint shader
 * fitted to the padded area, and onDraw optionally turns the canvas. The top/bottom pair wins when
 * both gradient pairs are set; resizeText runs only when a caller invokes it.
 */
package com.veldazo.mobile.tools.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

// The app R: aapt gives the attributes other ids than the hand-written R$styleable holds.
import cyrotro.song.music.pop.quiz.R;

/**
 * A TextView with the GradientTextView attributes: text filled with a top-to-bottom gradient
 * (gradientColorTop/Bottom) or a left-to-right one (gradientColorStart/Stop), a shadow
 * (shadowColor, shadowDx, shadowDy, shadowRadius), a typeface from assets/fonts/
 * (custom_typeface plus typeface_extension, "ttf" by default) and reverse_canvas, which draws
 * the view turned upside down.
 */
public class PimpTextView extends TextView {

    /**
     * Null means the attribute was absent; a gradient is used only when both colours of a pair are
     * non-null.
     */
    private Integer gradientTop;
    private Integer gradientBottom;
    private Integer gradientStart;
    private Integer gradientStop;
    private final boolean reverseCanvas;
    /**
     * Kept so callers can read the horizontal shadow offset back through getCustomeShadowDx.
     */
    private final float customeShadowDx;

    public PimpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray must be recycled, which the finally block does even when reading throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientTextView);
        try {
            gradientTop = color(a, R.styleable.GradientTextView_gradientColorTop);
            gradientBottom = color(a, R.styleable.GradientTextView_gradientColorBottom);
            gradientStart = color(a, R.styleable.GradientTextView_gradientColorStart);
            gradientStop = color(a, R.styleable.GradientTextView_gradientColorStop);
            reverseCanvas = a.getBoolean(R.styleable.GradientTextView_reverse_canvas, false);
            customeShadowDx = number(a, R.styleable.GradientTextView_shadowDx);
            float shadowDy = number(a, R.styleable.GradientTextView_shadowDy);
            float shadowRadius = number(a, R.styleable.GradientTextView_shadowRadius);
            // The shadow is set only when a colour is given; the offsets and radius are 0 when
            // missing.
            if (a.hasValue(R.styleable.GradientTextView_shadowColor)) {
                setShadowLayer(shadowRadius, customeShadowDx, shadowDy,
                        a.getColor(R.styleable.GradientTextView_shadowColor, 0));
            }
            String typeface = a.getString(R.styleable.GradientTextView_custom_typeface);
            // isInEditMode skips the asset load in the layout preview; a missing font only logs,
            // and the default typeface stays.
            if (typeface != null && !isInEditMode()) {
                String extension = a.getString(R.styleable.GradientTextView_typeface_extension);
                // e.g. custom_typeface "bold" with no extension gives fonts/bold.ttf.
                String path = "fonts/" + typeface + "." + (extension != null ? extension : "ttf");
                try {
                    setTypeface(Typeface.createFromAsset(context.getAssets(), path));
                } catch (RuntimeException e) {
                    Log.e("PimpTextView", "no typeface " + path, e);
                }
            }
        } finally {
            a.recycle();
        }
    }

    /** Shrinks the text size, down to half of it at most, until the text fits on one line. */
    public void resizeText() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, leaving nothing to fit against.
        if (width <= 0 || getText() == null) {
            return;
        }
        float size = getTextSize();
        // Floor at half the starting size: a 40px text stops at 20px even if it still overflows.
        float minSize = size / 2;
        while (size > minSize && getPaint().measureText(getText().toString()) > width) {
            size -= 1;
            // COMPLEX_UNIT_PX matches getTextSize, which returns pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public float getCustomeShadowDx() {
        return customeShadowDx;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (gradientTop != null && gradientBottom != null) {
            // Vertical gradient spanning the area inside the top and bottom padding; CLAMP repeats
            // the edge colours beyond it.
            getPaint().setShader(new LinearGradient(0, getPaddingTop(), 0, h - getPaddingBottom(),
                    gradientTop, gradientBottom, Shader.TileMode.CLAMP));
        } else if (gradientStart != null && gradientStop != null) {
            getPaint().setShader(new LinearGradient(getPaddingLeft(), 0, w - getPaddingRight(), 0,
                    gradientStart, gradientStop, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (reverseCanvas) {
            canvas.save();
            // A 180-degree turn about the view's centre draws the text upside down within the same
            // bounds.
            canvas.rotate(180, getWidth() / 2f, getHeight() / 2f);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    private static Integer color(TypedArray a, int index) {
        return a.hasValue(index) ? a.getColor(index, 0) : null;
    }

    /** Reads a dimension (in pixels) or a plain float. */
    private static float number(TypedArray a, int index) {
        TypedValue value = a.peekValue(index);
        // Absent attribute reads as 0.
        if (value == null) return 0f;
        // A dimension such as 2dp is converted to pixels by getDimension; a plain float such as 2
        // is read as is.
        return value.type == TypedValue.TYPE_DIMENSION ? a.getDimension(index, 0f) : a.getFloat(index, 0f);
    }
}
