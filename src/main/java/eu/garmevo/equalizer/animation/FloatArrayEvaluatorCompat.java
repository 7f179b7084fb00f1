/*
 * Gives an animator the in-between float array for each frame, building a new array and leaving
 * the start and end arrays untouched.
 */
package eu.garmevo.equalizer.animation;

import android.animation.TypeEvaluator;

/**
 * Interpolates two float arrays of the same length element by element.
 */
public class FloatArrayEvaluatorCompat implements TypeEvaluator<float[]> {

    @Override
    public float[] evaluate(final float fraction, final float[] startValue, final float[] endValue) {
        final float[] values = new float[startValue.length];
        for (int i = 0; i < values.length; i++) {
            // With start 2, end 10 and fraction 0.25, the element is 2 + 0.25 × 8 = 4.
            values[i] = startValue[i] + fraction * (endValue[i] - startValue[i]);
        }

        return values;
    }

}
