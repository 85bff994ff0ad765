package com.selsarix.i7launcher.helpers.util;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v7.graphics.Palette;
import android.view.View;

import com.selsarix.i7launcher.exceptions.BeLauncherLowMemory;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;

/**
 * This utility provides static method which can blur input bitmaps, get Android System bitmap wallpaper,get color of the bitmap, etc.
 */
public class BitmapUtil {


    /**
     * Blur the system wallpaper with Android's intrinsic RenderScript blur with radius of 15
     *
     * @param pContext - Application's context
     * @param pView    - The view whose background is set to the blurred wallpaper
     */
    @TargetApi(17)
    public static void blurBackground(Context pContext, View pView) {
        // The intrinsic blur needs API 17; on older versions the view keeps its current
        // background.
        if (Build.VERSION.SDK_INT >= 17) {

            // Skips the blur when memory is low, because it allocates a screen-sized bitmap plus
            // RenderScript buffers.
            if (!checkLowMemory("BitmapUtil.setActivityBackGroundBlur")) {

                WallpaperManager wallpaperManager = WallpaperManager.getInstance(pContext);
                Drawable drawable = wallpaperManager.getDrawable();
                // The wallpaper drawable must be a BitmapDrawable, otherwise this cast throws
                // ClassCastException.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap backgroundBitmap = bitmapDrawable.getBitmap();

                if (backgroundBitmap != null) {
                    Logger.logDebug("output is not null");

                    // Sized to the screen, falling back to 480x800 when ScreenParams has not been
                    // constructed yet.
                    Bitmap outputBitmap = Bitmap.createBitmap(ScreenParams.getScreenWidthPx(),
                            ScreenParams.getScreenHeightPx(), Bitmap.Config.ARGB_8888);

                    RenderScript rs = RenderScript.create(pContext);

                    Allocation input = Allocation.createFromBitmap(rs, backgroundBitmap);
                    Allocation output = Allocation.createFromBitmap(rs, outputBitmap);
                    // U8_4 matches the four 8-bit channels of ARGB_8888 bitmaps.
                    ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    intrinsicBlur.setInput(input);
                    intrinsicBlur.setRadius(15);
                    intrinsicBlur.forEach(output);
                    // The blurred pixels must be copied back before the allocations are destroyed
                    // below.
                    output.copyTo(outputBitmap);

                    input.destroy();
                    output.destroy();
                    rs.destroy(); // Free all storage associated with this RenderScript context

                    // Set the View's background to blurred bitmap
                    pView.setBackground(new BitmapDrawable(pContext.getResources(), outputBitmap));
                    Logger.logDebug("Bitmap is blurred");
                }
            }
        }
    }

    /**
     * Method check if device has enough free memory for the current method, which is running before actions, which need a lot of
     * memory like drawing canvas, getting bitmap pixels.... Also it is useful to see where is the low memory exception most often thrown
     *
     * @param pMethodName - Name of the method which is going to run some action
     * @return True if memory is low
     */
    private static boolean checkLowMemory(String pMethodName) {
        // Low memory is reported as a caught exception, so Crashlytics records which method hit it
        // without interrupting the caller.
        boolean lowMemory = false;

        if (DeviceUtils.isMemoryLow(15)) {
            Logger.logDebug("MEMORY LOW");
            lowMemory = true;
            System.gc();
            try {
                throw new BeLauncherLowMemory(pMethodName);
            } catch (BeLauncherLowMemory pE) {
                CrashReporter.logException(pE);
            }
        }

        return lowMemory;
    }

    /**
     * @param pBitmap
     * @param pDefaultColor
     * @return vibrantColor of the bitmap if bitmap is not null, else pDefaultColor
     */
    public static int getVibrantColor(final Bitmap pBitmap, final int pDefaultColor) {
        if (pBitmap != null) {
            // Palette generates synchronously, so this analyses the bitmap on the calling thread.
            return Palette.from(pBitmap).generate().getVibrantColor(pDefaultColor);
        }
        return pDefaultColor;
    }
}
