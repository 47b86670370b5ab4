/*
 * Derives color variants by scaling the channels of a packed ARGB int. setAlpha scales only the
 * alpha channel. darken multiplies red, green and blue by the factor, and lighten divides them by
 * one minus the factor. darken and lighten clamp each channel to 255 and keep the original alpha.
 */
package net.raltenix.soundfont_drum_machine.utils;

import android.graphics.Color;

public class MyColorUtils {

    public static int setAlpha(int color, float percentages) {
        // Example: alpha 200 with a factor of 0.5 gives 100.
        int alpha = (int) ((float) Color.alpha(color) * percentages);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Example: red 200 at 0.8 gives 160. Factors above 1 brighten the color instead, and the clamp
     * caps the result.
     */
    public static int darken(int color, float percentages) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r = (int) (r * percentages);
        g = (int) (g * percentages);
        b = (int) (b * percentages);

        r = Math.min(r, 255);
        g = Math.min(g, 255);
        b = Math.min(b, 255);

        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Example: red 100 with 0.5 gives 100 / 0.5 = 200. With a factor of 1, a nonzero channel
     * divides to infinity, which casts to Integer.MAX_VALUE and clamps to 255.
     */
    public static int lighten(int color, float percentages) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r = (int) ((float) r / (1.0f - percentages));
        g = (int) ((float) g / (1.0f - percentages));
        b = (int) ((float) b / (1.0f - percentages));

        r = Math.min(r, 255);
        g = Math.min(g, 255);
        b = Math.min(b, 255);

        return Color.argb(Color.alpha(color), r, g, b);
    }

}
