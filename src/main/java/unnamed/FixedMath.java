package unnamed;

/**
 * 12-bit fixed point: 4096 is 1.0. Products and quotients use a 64-bit intermediate.
 */
public final class FixedMath {

    public static int toFixed(int value) {
        return value << 12;
    }

    /**
     * Integer part, rounded toward minus infinity.
     */
    public static int fromFixed(int value) {
        return value >> 12;
    }

    public static int multiply(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    /**
     * Throws ArithmeticException when b is zero.
     */
    public static int divide(int a, int b) {
        return (int) (((long) a << 12) / b);
    }
}
