/*
 * Checks IntegerSqrt.sqrtFloor against exact roots. For each root r it tests r², r² - 1 (floor r -
 * 1) and r² + r. r² + r is still below (r+1)² = r² + 2r + 1, so its floor stays r. The largest
 * root, 2147483647, squares to 2^62 - 2^32 + 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntegerSqrtTest {

    @Test
    public void matchesExactSquareRootsInEveryRange() {
        // Squares and their neighbours from each branch: below 256, each power-of-two range, and
        // past 65535 squared.
        long[] roots = {0, 1, 2, 15, 16, 255, 256, 1000, 4095, 4096, 16383, 16384, 32767, 32768, 65534, 65535,
                65536, 100000, 268435455, 268435456, 2147483647};
        for (int i = 0; i < roots.length; i++) {
            long r = roots[i];
            long square = r * r;
            assertEquals("sqrt(" + square + ")", r, IntegerSqrt.sqrtFloor(square));
            if (r > 0) {
                assertEquals("sqrt(" + (square - 1) + ")", r - 1, IntegerSqrt.sqrtFloor(square - 1));
            }
            assertEquals("sqrt(" + (square + r) + ")", r, IntegerSqrt.sqrtFloor(square + r));
        }
    }
}
