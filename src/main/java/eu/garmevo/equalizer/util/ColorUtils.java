/*
 * Derives the colours used to draw controls in their disabled state.
 */
package eu.garmevo.equalizer.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * The grey of the colour's own lightness at half its alpha, the way a disabled control looks.
     */
    public static int toDisabledColor(final int color) {
        // The 30/59/11 weights give luminance, so pure red 255 gives 7650 / 100 = 76.
        final int grey = (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100;
        return Color.argb(Color.alpha(color) / 2, grey, grey, grey);
    }

}
