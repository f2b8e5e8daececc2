/*
 * Base for one-dimensional readers on the zxing OneDReader that keeps reusable scratch arrays per
 * instance: four counts, eight pattern counts, four errors, four weights, and two arrays half as
 * long as the pattern counts. Subclasses reach them through the getters and overwrite them on each
 * attempt, so two decodes running on one instance would share them. The static helpers adjust
 * counts by per-element error, screen a four-count candidate by its ratios, and pick a template by
 * variance.
 */
package app.decode;

import com.google.zxing.NotFoundException;
import com.google.zxing.oned.OneDReader;

public abstract class PatternScanner extends OneDReader {

    private final int[] counts = new int[4];
    private final int[] patternCounts = new int[8];
    private final float[] errors = new float[4];
    private final float[] weights = new float[4];

    /**
     * Sized from patternCounts, so this and mirrorCounts hold four entries each; they are separate
     * arrays, not views into patternCounts.
     */
    private final int[] halfCounts = new int[patternCounts.length / 2];

    private final int[] mirrorCounts = new int[patternCounts.length / 2];

    protected PatternScanner() {
    }

    // Decrements the count whose error is the smallest.
    protected static void decrementMin(int[] counts, float[] errors) {
        // Ties go to the lowest index because only a strictly smaller error moves the pick; errors
        // {0.1, 0.1, 0.3} decrement counts[0].
        int min = 0;
        float err = errors[0];
        for (int i = 1; i < counts.length; i++) {
            if (errors[i] < err) {
                min = i;
                err = errors[i];
            }
        }
        counts[min]--;
    }

    // Increments the count whose error is the largest.
    protected static void incrementMax(int[] counts, float[] errors) {
        // Same scan as decrementMin with the comparison reversed, so errors {0.4, 0.2, 0.4}
        // increment counts[0].
        int max = 0;
        float err = errors[0];
        for (int i = 1; i < counts.length; i++) {
            if (errors[i] > err) {
                max = i;
                err = errors[i];
            }
        }
        counts[max]++;
    }

    protected final int[] getPatternCounts() {
        return patternCounts;
    }

    protected final int[] getCounts() {
        return counts;
    }

    protected final int[] getMirrorCounts() {
        return mirrorCounts;
    }

    protected final float[] getWeights() {
        return weights;
    }

    protected final int[] getHalfCounts() {
        return halfCounts;
    }

    protected final float[] getErrors() {
        return errors;
    }

    // The first two counts must take a share of the total within the bounds,
    // and the largest count must be less than ten times the smallest.
    protected static boolean isPatternValid(int[] pattern) {
        // Only the first four entries feed the share, while the min/max scan covers the whole
        // array. Example {12, 10, 2, 2}: share 22/26 ≈ 0.846 is inside the bounds and max 12 < 2 *
        // 10, so it is valid.
        float patternSpace = pattern[0] + pattern[1];
        float weight = patternSpace / (patternSpace + pattern[2] + pattern[3]);
        if (weight < 0.7916667f || weight > 0.89285713f) {
            return false;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i : pattern) {
            max = i > max ? i : max;
            min = i < min ? i : min;
        }

        return max < min * 10;
    }
    protected static int findBestMatch(int[] pattern, int[][] patterns)
            throws NotFoundException {
        // Returns the first template whose average variance is under 0.2 with no single element
        // above 0.45, so the order of patterns decides which match wins; if none passes, the
        // shared NotFoundException is thrown.
        for (int i = 0; i < patterns.length; i++) {
            float v = patternMatchVariance(pattern, patterns[i], 0.45f);
            if (v < 0.2f) {
                return i;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

}
