/*
 * Ion bitmap transform that turns a loaded image into a round avatar. It draws an offset
 * translucent shadow disc, a white disc and a grey inner disc, then the image rounded and scaled
 * to fit inside the grey disc. The output is larger than the target dimension by the shadow width
 * on each axis.
 */
package guess.song.music.pop.quiz.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.koushikdutta.ion.bitmap.Transform;

public class IonTransformation implements Transform {

    private final int screenDensity;
    final int destImageViewDimen;

    public IonTransformation(int destImageViewDimen, float screenDensity) {
        this.destImageViewDimen = destImageViewDimen;
        this.screenDensity = (int)screenDensity;
    }

    @Override
    public Bitmap transform(Bitmap image) {

        // Traced for dimen 100 and density 2: the outer radius is ceil(40) = 40 and the shadow is
        // 4, so the canvas is 104x104. The thumbnail width is (40-2)*2 = 76, drawn at offset 12.
        int outerCircleRadius = (int) Math.ceil((destImageViewDimen * 0.4));
        int shadowWidth = (int) (destImageViewDimen * 0.041);

        Bitmap _bmp = Bitmap.createBitmap(shadowWidth + destImageViewDimen, shadowWidth + destImageViewDimen, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(_bmp);
        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0x44000000);
        canvas.drawCircle(destImageViewDimen / 2 + shadowWidth, destImageViewDimen / 2 + shadowWidth, destImageViewDimen / 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(destImageViewDimen / 2, destImageViewDimen / 2, destImageViewDimen / 2, paint);
        paint.setColor(0xFFD8D8D8);
        canvas.drawCircle(destImageViewDimen / 2, destImageViewDimen / 2, outerCircleRadius, paint);

        int width = (outerCircleRadius - screenDensity) * 2;
        if(width == outerCircleRadius){
            width--;
        }
        Bitmap transformedStrategyIconBitmap = BitmapUtils.roundBitmap(image);
        Bitmap thumbnail = Bitmap.createScaledBitmap(transformedStrategyIconBitmap, width, width, false);
        canvas.drawBitmap(thumbnail, (destImageViewDimen - thumbnail.getWidth()) / 2, (destImageViewDimen - thumbnail.getHeight()) / 2, paint);

        // The source bitmap is recycled after drawing, so it must not be used again once the
        // transform returns.
        image.recycle();
        return _bmp;

    }
    @Override
    public String key() {
        return "facebook_friend";
    }
}
