// Stand-in for Google Play services (com.google.android.gms.common.images.ImageManager): reads an image Uri
// through the content resolver.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public class ImageManager {
    private final Context context;

    private ImageManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    /** The listener hears the drawable (null if the Uri is null or unreadable) on the main looper. */
    public void loadImage(OnImageLoadedListener listener, Uri uri) {
        Drawable drawable = null;
        if (uri != null) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                drawable = Drawable.createFromStream(in, uri.toString());
            } catch (Exception e) {
                drawable = null;
            }
        }
        Drawable loaded = drawable;
        new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, loaded, false));
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }
}
