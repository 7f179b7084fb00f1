/*
 * Shrinks a float array to a requested number of values by averaging consecutive windows of the
 * input.
 */
package eu.garmevo.equalizer.util;

import java.util.Arrays;

public class ArrayUtils {

    public static float[] downsample(final float[] original, final int samples) {
        final float sampleWindow = (float) original.length / samples;

        final float[] downsampled = new float[samples];
        for (int sample = 0; sample < samples; sample++) {
            // Window bounds are floored and ceiled, so neighbouring windows can share an element:
            // 5 values into 2 samples gives a window of 2.5, averaging indexes 0–2 and then 2–4.
            final float[] sampleRange = Arrays.copyOfRange(original, Math.max(0, (int) Math.floor(sampleWindow * sample)), Math.min((int) Math.ceil(sampleWindow * (sample + 1)), original.length));

            float sampleSum = 0;
            for (float sampleValue : sampleRange) {
                sampleSum += sampleValue;
            }

            downsampled[sample] = sampleSum / sampleRange.length;
        }

        return downsampled;
    }

}
