/*
 * Draws a circular progress badge: a rimmed, shaded disc with a clockwise ring slice for
 * currentValue out of totalValue, a darker embossed hole in the middle, and in the hole either a
 * cross, a check mark or a text label. Callers set the values, colors and label through the
 * setters and draw(String), then invalidate the view; every shade besides the slice and text
 * colors is derived from the background color on each onDraw.
 */
package guess.song.music.pop.quiz.views;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class PieGraphGTS extends View {

    /**
     * Shadow color drawn under the central hole, offset one pixel down and right.
     */
    public static final int SHADOW_COLOR = Color.parseColor("#121212");

    //----------------
    // Paints
    //----------------
    private final Paint paint = new Paint();
    private final Paint textPaint = new Paint();

    //----------------
    // Paths
    //----------------
    private final Path path = new Path();

    //----------------
    // Random Declarations
    //----------------
    private String toDraw = "";
    /**
     * The slice fraction is currentValue / totalValue, computed in float because currentValue is a
     * float.
     */
    private int totalValue;
    private float currentValue;

    private Typeface tf;
    private int bckgPaintColor;
    /**
     * Recomputed from bckgPaintColor on every onDraw, so they always follow the latest background
     * color.
     */
    private int colorDarker;
    private int sliceColor;
    private int colorDarker2;
    private int colorLighter2;
    /**
     * Also colors the cross and check-mark strokes, which are drawn with textPaint.
     */
    private int textColor;
    private int textShadowColor;

    public PieGraphGTS(Context context, AttributeSet attr) {
        super(context, attr);

        // In the layout editor no asset font is loaded, tf stays null and textPaint keeps the
        // default typeface.
        if (!isInEditMode()) {
            tf = Typeface.createFromAsset(getContext()
                    .getAssets(), "fonts/RacingSansOne.ttf");
        }
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(tf);

        new ArrayList<String>();
        totalValue = 0;
    }

    @Override
    public void onDraw(final Canvas canvas) {

        canvas.drawColor(Color.TRANSPARENT);

        // The same Paint is reused for every layer, so each reset drops the shader and mask filter
        // of the layer before.
        paint.reset();
        paint.setAntiAlias(true);

        path.reset();
        // w and h hold the center point, not sizes; r is the smaller half-dimension, e.g. a
        // 200x300 view gives center (100,150) and r = 100.
        int w = getWidth() / 2;
        int h = getHeight() / 2;
        float r;

        if (w < h)
            r = w;
        else
            r = h;


        float[] hsv = new float[3];
        Color.colorToHSV(bckgPaintColor, hsv);

        // Each derived shade starts from the background's HSV and shifts hue, saturation and
        // value; darker here means more saturated and less bright.
        colorDarker = modifyHSVColor(hsv, 0, +0.1f, -0.1f);
        Color.colorToHSV(bckgPaintColor, hsv);
        int colorMediumLighter = modifyHSVColor(hsv, 0, +0.1f, +0.2f);
        Color.colorToHSV(bckgPaintColor, hsv);
        int colorLighter = modifyHSVColor(hsv, 0, +0.2f, +0.3f);

        Color.colorToHSV(bckgPaintColor, hsv);
        colorDarker2 = modifyHSVColor(hsv, -4, -0.1f, +0.04f);
        Color.colorToHSV(bckgPaintColor, hsv);
        colorLighter2 = modifyHSVColor(hsv, 12, -0.16f, +0.2f);

        Color.colorToHSV(bckgPaintColor, hsv);
        textShadowColor = modifyHSVColor(hsv, 0, -0.09f, +0.07f);
        // Two 1-pixel rims with opposite vertical gradients are drawn only when the radius exceeds
        // 15; each one shrinks r by one.
        if (r > 15) {

            paint.setShader(new LinearGradient(w, 0, w, 2 * r,
                    colorDarker, colorLighter, Shader.TileMode.CLAMP));

            canvas.drawCircle(w, h, r, paint);

            paint.reset();
            paint.setAntiAlias(true);

            r = r - 1;

            paint.setShader(new LinearGradient(w, 0, w, 2 * r,
                    colorLighter, colorDarker, Shader.TileMode.CLAMP));

            canvas.drawCircle(w, h, r, paint);

            paint.reset();
            paint.setAntiAlias(true);

            r = r - 1;
        }

        // Half the radius before the slice is drawn; it is the slice's inner edge.
        final float innerRadius = r * 0.5f;

        // INNER blur softens the disc's own edge inward, here over 20% of the radius.
        paint.setMaskFilter(new BlurMaskFilter(r * 0.2f, BlurMaskFilter.Blur.INNER)); // 0.2f
        paint.setColor(bckgPaintColor);

        canvas.drawCircle(w, h, r, paint);
        r = r - 1;
        // draw current value data
        float endValue = 360;

        Paint roundPaint = new Paint();

        roundPaint.setAntiAlias(true);
        roundPaint.setMaskFilter(new BlurMaskFilter(r * 0.1f, BlurMaskFilter.Blur.INNER));

        // border of the slices needs to be blurred
        final Path roundPath = new Path();
        roundPaint.setColor(sliceColor);

        // With totalValue 0 the float ratio is NaN or Infinity, the test fails and a full disc is
        // drawn, as it is for any ratio of 1 or more.
        if ((currentValue / totalValue) < 1) {

            final RectF oval = new RectF(w - r, h - r, w + r, h + r);


            // Sweep in degrees, e.g. current 3 of total 4 gives 0.75 * 360 = 270.
            float startDegree = (currentValue / totalValue) * endValue - 0f;

            // start point of the arc
            final float startPointStart = 270f;
            // 270 degrees is the top of the oval; Android measures angles clockwise, so the slice
            // grows clockwise from 12 o'clock.
            roundPath.arcTo(oval, startPointStart, startDegree);

            final RectF innerOval = new RectF(w - innerRadius, h
                    - innerRadius, w + innerRadius, h + innerRadius);

            // Returns along the inner circle with the opposite sweep, so closing the path gives a
            // ring segment rather than a wedge.
            float mStartAngle = startPointStart + startDegree;
            float mSweepAngle = -startDegree;

            roundPath.arcTo(innerOval, mStartAngle, mSweepAngle);
            roundPath.close();

            canvas.drawPath(roundPath, roundPaint);
        } else {
            canvas.drawCircle(w, h, r, roundPaint);
        }

        //------------------
        //DRAW CHART HOLE
        //------------------
        r = r * 0.75f;

        paint.reset();
        paint.setAntiAlias(true);

        paint.setColor(bckgPaintColor);
        // A flat disc one pixel smaller casts the shadow; the gradient and embossed disc drawn
        // over it gives the hole its shading.
        paint.setShadowLayer(2, 1, 1, SHADOW_COLOR);
        canvas.drawCircle(w, h, r - 1, paint);
        paint.reset();

        paint.setAntiAlias(true);
        paint.setColor(bckgPaintColor);
        paint.setShader(new LinearGradient(w, r, w, 2 * r,
                colorLighter2, colorDarker2, Shader.TileMode.CLAMP));
        paint.setMaskFilter(new EmbossMaskFilter(new float[]{w, r * 2, 0}, 0.9f, -10, 1));
        canvas.drawCircle(w, h, r, paint);
        paint.reset();
        paint.setAntiAlias(true);


        // Both the text size and the stroke width of the symbols scale with the hole radius.
        textPaint.setTextSize(r);

        textPaint.setShadowLayer(0.5f, -1, -1, textShadowColor);
        textPaint.setColor(textColor);
        float textBold = 0.18f * r;
        textPaint.setStrokeWidth(textBold);
        // Two diagonal segments crossing at the center, each spanning 0.27r either way on both
        // axes.
        if ("X".equalsIgnoreCase(toDraw)) {
            float XStartStopCord = r * 0.27f;
            float[] linesToDraw = new float[8];
            linesToDraw[0] = w - XStartStopCord;
            linesToDraw[1] = h + XStartStopCord;
            linesToDraw[2] = w + XStartStopCord;
            linesToDraw[3] = h - XStartStopCord;

            linesToDraw[4] = w - XStartStopCord;
            linesToDraw[5] = h - XStartStopCord;
            linesToDraw[6] = w + XStartStopCord;
            linesToDraw[7] = h + XStartStopCord;

            canvas.drawLines(linesToDraw, textPaint);
        } else if ("V".equalsIgnoreCase(toDraw)) {
            // Diagonal of a square whose side is half the stroke width, e.g. r = 40 gives stroke
            // 7.2, totalWidth about 5.09 and an offset of about 2.55.
            float totalWidth = (float) Math.sqrt(Math.pow((textBold / 2), 2) * 2);
            float VStartStopCord = totalWidth / 2;
            float[] linesToDraw = new float[8];
            float pos0X = 0.4f;
            linesToDraw[0] = w - pos0X * r;
            linesToDraw[1] = h;//center
            linesToDraw[2] = w - r * 0.1f;
            linesToDraw[3] = h + r * 0.3f;

            // drawLines takes two separate segments; the long stroke starts shifted down and left
            // of the short stroke's end so the thick strokes meet without a gap.
            linesToDraw[4] = linesToDraw[2] - VStartStopCord;
            linesToDraw[5] = linesToDraw[3] + VStartStopCord;

            float pos6X = 0.4f;
            linesToDraw[6] = w + pos6X * r;
            linesToDraw[7] = h - r * 0.2f;

            canvas.drawLines(linesToDraw, textPaint);
        } else {
            Rect bounds = new Rect();

            textPaint.getTextBounds("100%", 0, 4, bounds); // coge los de 100% por ahora
            // At size r the diagonal of the "100%" bounds is measured and the size scaled so that
            // diagonal becomes about 1.4r, inside the hole's 2r diameter; every label uses this
            // size whatever its own length.
            final float diagonalSizeToInscribe = (float) Math.sqrt(
                    Math.pow(bounds.height(), 2) + Math.pow(bounds.width(), 2));
            // scale the text so that it fits inside the chart hole
            textPaint.setTextSize((float) (r * (1.4 * r / diagonalSizeToInscribe)));
            textPaint.getTextBounds(toDraw, 0, toDraw.length(), bounds);

            int textWidth = bounds.width();
            int textHeight = bounds.height();

            // Moves the start point left by half the text width and the baseline down by half its
            // height, so the label is centered on the middle point.
            w -= textWidth / 2;
            h += textHeight / 2;

            canvas.drawText(toDraw, w, h, textPaint);
        }
    }

    /**
     * None of the setters redraw; the caller has to invalidate the view afterwards.
     */
    public void setTotalValue(final int totalValue) {
        this.totalValue = totalValue;
    }

    public void setBckgPaintColor(final int backgPaintColor) {
        this.bckgPaintColor = backgPaintColor;
    }

    public void setTextColor(final int textColor) {
        this.textColor = textColor;
    }

    public void setCurrentValue(final float currentValue) {
        this.currentValue = currentValue;
    }

    public void setSliceColor(final int sliceColor) {
        this.sliceColor = sliceColor;
    }

    /**
     * Adds the offsets to a copy of the HSV values, wraps hue with % 359 and clamps saturation and
     * value to [0,1], e.g. value 0.95 + 0.2 gives 1.
     */
    private int modifyHSVColor(float[] hsv, float h, float s, float v) {
        float hue = hsv[0] + h;
        float saturation = hsv[1] + s;
        float value = hsv[2] + v;
        hsv = new float[]{hue % 359,
                clamp(saturation, 0, 1),
                clamp(value, 0, 1)};
        return Color.HSVToColor(hsv);
    }

    private float clamp(float value, int min, int max) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * "X" or "V", in either case, selects the cross or the check mark; any other string is drawn
     * as text.
     */
    public void draw(String draw) {
        toDraw = draw;
    }
}
