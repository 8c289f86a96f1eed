package unnamed;

/**
 * Calculates integer square roots fast using a combination of lookup tables and a bitwise algorithm.
 */
public final class IntegerSqrt {

    /** Lookup table used for the initial guess. */
    private static final char[] sqrtTable = new char[256];

    static {
        // sqrtTable[i] = floor(16 * sqrt(i)) = floor(sqrt(256 * i))
        for (int i = 0; i < 256; i++) {
            sqrtTable[i] = (char) sqrtBitwise(i << 8);
        }
    }

    /**
     * Calculates the floor square root of x
     * @param x The parameter to query
     */
    private static int sqrtBitwise( long x ) {

        int m = 30;        // Shift of the bit under consideration, one less each step.
        long y = 0;
        long b = 0x40000000L;
        do {
            long g = (y << 1) + b << m--;
            if (x >= g) {
                y += b;
                x -= g;
            }
        } while ((b >>= 1) != 0);
        return (int)y;

    }

    /**
     * Calculates the largest y such that y <= sqrt(x) (i.e. largest integer square root)
     * @param x The parameter to query
     */
    public static int sqrtFloor( final long x ) {

        int oneIteration = 0; // Set when a single Newton iteration is enough
        int noIteration = 0; // Set when no Newton iteration is needed
        long y;

        if (x >= 256L * 256L) {
            // x >= 65536
            if (x >= (1L << 24)) /* 16777216 */ {
                // x >= 16777216
                if (x >= (1L << 28)) /* 268435456 */ {
                    // x >= 268435456
                    if (x >= (1L << 30)) /* 1073741824 */ {
                        // x >= 1073741824
                        if ( x >= 4294836225L ) /* 65535 squared */ {
                            return sqrtBitwise(x); // Do it the slow, but correct, way
                        }
                        y = sqrtTable[(int)(x >> 24)] << 8;
                    } else {
                        // x < 1073741824
                        y = sqrtTable[(int)(x >> 22)] << 7;
                    }
                } else {
                    // x < 268435456
                    if (x >= (1L << 26)) /* 67108864 */ {
                        //x >= 67108864
                        y = sqrtTable[(int)(x >> 20)] << 6;
                    } else {
                        // x < 67108864
                        y = sqrtTable[(int)(x >> 18)] << 5;
                    }
                }
            } else {
                // x < 16777216
                char t;
                int shift;
                if( x >= (1L << 20) /* 1048576 */) {
                    if( x >= (1L << 22) /* 4194304 */) {
                        t = sqrtTable[(int)(x >> 16)];
                        shift = 4;
                    } else {
                        // x < 4194304
                        t = sqrtTable[(int)(x >> 14)];
                        shift = 3;
                    }
                } else {
                    // x < 1048576
                    if( x >= (1L << 18) /* 262144 */ ) {
                        t = sqrtTable[(int)(x >> 12)];
                        shift = 2;
                    } else {
                        // 65536 <= x < 262144
                        t = sqrtTable[(int)(x >> 10)];
                        shift = 1;
                    }
                }
                oneIteration = 1;
                y = t << shift;
            }
        } else {
            // x < 65536
            if (x < 256L) {
                // 0 <= x < 256
                return sqrtTable[(int) x] >> 4;
            }
            char t;
            int shift;
            if (x >= 1024L) {
                // x >= 1024
                if (x >= 4096L) /* 16*16 */ {
                    // x >= 4096
                    if (x >= 16384L) /* 16*16*16 */ {
                        t = sqrtTable[(int) (x >> 8)];
                        shift = 0;
                    } else {
                        // x >= 4096 but less than 16384
                        t = sqrtTable[(int) (x >> 6)];
                        shift = 1;
                    }
                } else {
                    // x >= 1024 but less than 4096
                    t = sqrtTable[(int) (x >> 4)];
                    shift = 2;
                }
            } else {
                // 256 <= x < 1024
                t = sqrtTable[(int) (x >> 2)];
                shift = 3;
            }
            y = (t >> shift) + 1;
            noIteration = 1;
        }
        if (noIteration == 0 && oneIteration == 0) {
            // First of two iterations of Newton's method
            y = (y + 1 + x / y) / 2;
        }
        if (noIteration == 0) {
            // One more iteration
            y = (y + 1 + x / y) / 2;
        }
        if (y*y > x) {
        	y--;
        }
        return (int) y;
    }
}
