/*
 * Holds one matched pattern: its type, the element counts it was read from, and a two-point range
 * from start to end on the row at the given height. Equality and hashing use only the type, so
 * matches of the same type compare equal whatever their position or counts.
 */
package app.decode;

import com.google.zxing.ResultPoint;

public final class PatternMatch {
    private final int type;
    private final int[] counts;
    private final ResultPoint[] ranges;

    public PatternMatch(int type, int[] counts, int start, int end, int height) {
        this.type = type;
        // The counts array is stored as given and returned by getCounts, so changes made by the
        // caller show through here.
        this.counts = counts;
        this.ranges = new ResultPoint[] {
                new ResultPoint(start, height), new ResultPoint(end, height) };
    }

    public ResultPoint[] getRanges() {
        return ranges;
    }

    public int[] getCounts() {
        return counts;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PatternMatch)) {
            return false;
        }
        return this.type == ((PatternMatch) other).type;
    }

    @Override
    public int hashCode() {
        return type;
    }
}
