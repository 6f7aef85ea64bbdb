package net.caldetra.mea.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an image that a gallery or document picker returned.
 */
public class GalleryAccess {

    private final Activity mActivity;

    public GalleryAccess(Activity activity) {
        mActivity = activity;
    }

    /**
     * The picked image; with maxSize above 0 it is scaled down so that its longer side fits,
     * with -1 it keeps its size.
     */
    public Bitmap loadBitmap(Intent data, int maxSize) throws IOException {
        Bitmap bitmap;
        try (InputStream in = mActivity.getContentResolver().openInputStream(data.getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + data.getData());
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize > 0 && longer > maxSize) {
            float scale = maxSize / (float) longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }
}
