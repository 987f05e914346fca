/*
 * Crops a bitmap to a circle for Glide: the centered square of the source is cut out, painted as a
 * circle through a bitmap shader onto an ARGB_8888 bitmap, and the corners outside the circle are
 * left unpainted. Glide calls transform, which hands the pool and source bitmap to cropCircle.
 * getId gives Glide the class name as the key for caching the transformed result.
 */
package ringtone.maker.third;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CircleCrop extends BitmapTransformation {
    private static Bitmap cropCircle(BitmapPool bitmapPool, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The square side is the shorter dimension, and the offsets center it; for a 300x200
        // source, length is 200, x starts at 50 and y at 0.
        int length = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap squaredBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - length) / 2, (bitmap.getHeight() - length) / 2, length, length);
        // A pooled bitmap of the right size is reused when Glide has one, otherwise a new one is
        // allocated.
        Bitmap result = bitmapPool.get(length, length, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = length / 2.0f;
        canvas.drawCircle(r, r, r, paint);
        return result;
    }

    public CircleCrop(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int width, int height) {
        // The output size comes only from the source bitmap's shorter side, not from width or
        // height.
        return cropCircle(pool, toTransform);
    }

    @Override
    public String getId() {
        // Each instance returns the same id, so Glide treats all of them as one transformation.
        return getClass().getName();
    }
}
