/*
 * Small numeric helpers: a branch-only median of three doubles and the smallest power of two not
 * below an int, found by a halving search.
 */
package com.velvelio.math;

/**
 * <p>数学に関するユーティリティです。</p>
 */
public final class MathUtils {
    private MathUtils() {}

    /**
     * <p>与えられた 3 つの引数のから中間にある値を返します。</p>
     * @param a 引数
     * @param b 引数
     * @param c 引数
     * @return 中間にある値
     */
    public static final double median(double a, double b, double c) {
        // Trace a=1, b=3, c=2: a<b, c<a is false, b<c is false, so c=2 is returned.
        return a < b
            ? (c < a ? a : b < c ? b : c)
            : (c < b ? b : a < c ? a : c);
    }

    /**
     * Starts at 2^30 and tries shifts of 16, 8, 4, 2, 1, keeping each smaller power that is still
     * at least value; e.g. 5 goes 2^14, 64, 16, 8 and returns 8. 0 and 1 give 1, values above 2^30
     * still return 2^30, and negative values return Integer.MIN_VALUE.
     */
    public static int nextPowerOfTwo(int value) {
        if (value >= 0) {
            int next = 1 << 30;
            for (int i = 16; i > 0; i >>= 1) {
                int n = next >> i;
                if (value <= n && 0 < n) {
                    next = n;
                }
            }
            return next;
        } else {
            return Integer.MIN_VALUE;
        }
    }
}
