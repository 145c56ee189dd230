package it.galremex.changer.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class BitmapTools {

    /**
     * Scales b to the screen's height, keeping its ratio.
     */
    public static Bitmap scaling(Bitmap b, Context c) {
        int height = c.getResources().getDisplayMetrics().heightPixels;
        return Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() * height / b.getHeight()), height, true);
    }

    /**
     * Scales b up to the screen's height when it is shorter; a taller b is returned as it is.
     */
    public static Bitmap bitmapCheckHeight(Bitmap b, Context c) {
        if (b.getHeight() < c.getResources().getDisplayMetrics().heightPixels)
            return scaling(b, c);
        return b;
    }

    /**
     * The largest centred part of b that has the screen's ratio.
     */
    public static Bitmap cropForScreen(Bitmap b, Context c) {
        DisplayMetrics screen = c.getResources().getDisplayMetrics();
        int width = Math.min(b.getWidth(), b.getHeight() * screen.widthPixels / screen.heightPixels);
        int height = Math.min(b.getHeight(), b.getWidth() * screen.heightPixels / screen.widthPixels);
        return Bitmap.createBitmap(b, (b.getWidth() - width) / 2, (b.getHeight() - height) / 2, width, height);
    }

    /**
     * A blurred copy of b, made 1/scale as large: each pixel becomes the mean of the pixels up to
     * radius away across and then down, the edge pixels repeated past the borders.
     */
    public static Bitmap setBlurEffect(Bitmap b, int scale, int radius) {
        Bitmap small = Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() / scale), Math.max(1, b.getHeight() / scale), true);
        int width = small.getWidth(), height = small.getHeight();
        int[] pixels = new int[width * height], turned = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass blurs the rows and writes them as columns, so two passes blur both ways.
        blurRowsTurned(pixels, turned, width, height, radius);
        blurRowsTurned(turned, pixels, height, width, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    private static void blurRowsTurned(int[] in, int[] out, int width, int height, int radius) {
        int size = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++)
                add(sum, in[row + Math.min(Math.max(i, 0), width - 1)], 1);
            for (int x = 0; x < width; x++) {
                out[x * height + y] = (sum[0] / size) << 24 | (sum[1] / size) << 16 | (sum[2] / size) << 8 | (sum[3] / size);
                add(sum, in[row + Math.min(x + radius + 1, width - 1)], 1);
                add(sum, in[row + Math.max(x - radius, 0)], -1);
            }
        }
    }

    private static void add(int[] sum, int pixel, int sign) {
        for (int channel = 0; channel < 4; channel++)
            sum[channel] += sign * ((pixel >>> (24 - 8 * channel)) & 0xff);
    }
}
