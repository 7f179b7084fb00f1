/*
 * Reads color values from the context's theme. The single-color helpers all funnel into
 * obtainColors, which resolves any number of attributes in one TypedArray lookup.
 */
package eu.garmevo.equalizer.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.R;
import android.util.TypedValue;

public class ThemeUtils {

    public static int resolvePrimaryColor(Context context) {
        return resolveAttrColor(context, R.attr.colorPrimary);
    }

    public static int resolveAttrColor(Context context, int attr) {
        return resolveAttrColorWithDefault(context, attr, 0);
    }

    public static int resolveAttrColorWithDefault(Context context, int attr, int defaultColor) {
        return obtainColors(context, new int[]{attr}, new int[]{defaultColor})[0];
    }

    /**
     * Writes each resolved color into defaultColors and returns that same array, so the caller's
     * array is changed in place and must be at least as long as attributes. An attribute the theme
     * does not define keeps its default.
     */
    public static int[] obtainColors(Context context, int[] attributes, int[] defaultColors) {
        TypedValue typedValue = new TypedValue();
        final TypedArray typedArray = context.obtainStyledAttributes(typedValue.data, attributes);

        for (int i = 0; i < attributes.length; i++) {
            defaultColors[i] = typedArray.getColor(i, defaultColors[i]);
        }

        // The TypedArray is recycled once all colors are copied out and must not be read
        // afterwards.
        typedArray.recycle();

        return defaultColors;
    }

    public static int resolveAccentColor(final Context context) {
        return resolveAttrColor(context, R.attr.colorAccent);
    }

}
