/*
 * Picasso transformation that draws an icon over a backdrop in a new ARGB bitmap and returns it in
 * place of the source, which it recycles. The backdrop is either a theme mask image stretched to
 * the icon size, or a semi-transparent rounded rectangle in the monochrome theme color or the
 * icon's vibrant color. The icon is then drawn inset by the padding on every side, and key()
 * encodes both settings so Picasso caches results per pair.
 */
package com.selsarix.i7launcher.ui.transform.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.MediaStore;

import com.squareup.picasso.Transformation;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.IconThemeManager;
import com.selsarix.i7launcher.helpers.util.BitmapUtil;

import java.io.IOException;

public class RoundedPaletteTransformation implements Transformation {

    /**
     * Corner radius in pixels of the fallback backdrop; ignored when a mask image is used.
     */
    private final int radius;
    /**
     * Inset in pixels; a 96x96 source with padding 8 puts the icon in the 80x80 rect from (8,8) to
     * (88,88).
     */
    private final int padding;

    public RoundedPaletteTransformation(int radius, int padding) {
        this.radius = radius;
        this.padding = padding;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (output != null) {
            Canvas canvas = new Canvas(output);

            // A non-null theme URI selects the mask branch; null selects the colored rounded
            // rectangle.
            String maskUri = IconThemeManager.getThemeIconUri("ic_mask");
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            if (maskUri != null) {
                Uri uri = Uri.parse(maskUri);
                Bitmap bm = null;
                try {
                    // A failed load is printed and skipped, leaving the backdrop transparent.
                    bm = MediaStore.Images.Media.getBitmap(AppContext.getInstance().getContext().getContentResolver(), uri);
                    if (bm != null) {
                        canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()),
                                new Rect(0, 0, source.getWidth(), source.getHeight()), paint);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A monochrome color of 0 means none is set, so the color is taken from the source
                // itself.
                final int color = (IconThemeManager.monochromeColor != 0) ?
                        IconThemeManager.monochromeColor :
                        BitmapUtil.getVibrantColor(source, -1);
                paint.setColor(color);
                // Alpha 200 of 255 overrides the chosen color's alpha, keeping the backdrop partly
                // see-through.
                paint.setAlpha(200);

                canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
            }

            // A fresh Paint follows so the backdrop color and alpha do not tint the icon.
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            Matrix matrix = new Matrix();
            RectF sourceRect = new RectF(0, 0, source.getWidth(), source.getHeight());
            RectF destinationRect = new RectF(padding, padding, source.getWidth() - padding, source.getHeight() - padding);
            // FILL maps the whole source onto the inset rect, scaling each axis independently.
            matrix.setRectToRect(sourceRect, destinationRect, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);

            canvas.drawRect(destinationRect, paint);

            // Picasso's contract requires recycling the input whenever a different bitmap is
            // returned.
            if (source != output) {
                source.recycle();
            }

            source = output;
        }
        return source;
    }

    @Override
    public String key() {
        return "rounded(radius=" + radius + ", padding=" + padding + ")";
    }
}
