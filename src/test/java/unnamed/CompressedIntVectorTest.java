/*
 * Checks that CompressedIntVector writes values in a variable-length form and reads them back in
 * order through a Cursor whose position moves past each value. Round trips cover values at the
 * edges of each encoded length, for both unsigned and signed writes. Two further tests check that
 * a negative unsigned write throws, and that reading past the written bytes throws.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CompressedIntVectorTest {

    // Both ends of every encoded length: one, two, three and five bytes.
    private static final int[] UNSIGNED = {0, 236, 237, 4332, 4333, 65535, 65536, Integer.MAX_VALUE};
    /**
     * Positive and negative values in pairs, including both int extremes.
     */
    private static final int[] SIGNED = {0, 110, -1, -110, 111, -111, 4206, -4206, 4207, -4207,
            32767, -32768, 32768, -32769, Integer.MAX_VALUE, Integer.MIN_VALUE};

    @Test
    public void unsignedValuesRoundTrip() {
        CompressedIntVector vector = new CompressedIntVector(4);
        for (int i = 0; i < UNSIGNED.length; i++) {
            vector.writeUnsigned(UNSIGNED[i]);
        }
        // The eight values form four pairs, each pair sharing one length, so they take
        // 1+1+2+2+3+3+5+5 = 22 bytes.
        assertEquals(1 + 1 + 2 + 2 + 3 + 3 + 5 + 5, vector.size());
        Cursor cursor = new Cursor();
        for (int i = 0; i < UNSIGNED.length; i++) {
            assertEquals(UNSIGNED[i], vector.readUnsigned(cursor));
        }
        // After the last read the cursor must sit exactly at size(), so no byte is left unread or
        // read twice.
        assertEquals(vector.size(), cursor.position);
    }

    @Test
    public void signedValuesRoundTrip() {
        CompressedIntVector vector = new CompressedIntVector(4);
        for (int i = 0; i < SIGNED.length; i++) {
            vector.writeSigned(SIGNED[i]);
        }
        Cursor cursor = new Cursor();
        for (int i = 0; i < SIGNED.length; i++) {
            assertEquals(SIGNED[i], vector.readSigned(cursor));
        }
        assertEquals(vector.size(), cursor.position);
    }

    @Test(expected = RuntimeException.class)
    public void negativeUnsignedValueIsRefused() {
        new CompressedIntVector(4).writeUnsigned(-1);
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void readingPastTheEndThrows() {
        CompressedIntVector vector = new CompressedIntVector(4);
        vector.writeUnsigned(5000);
        Cursor cursor = new Cursor();
        // 5000 lies in the three-byte range (4333 to 65535). This first read consumes all three
        // bytes, so the second read starts at the end.
        vector.readUnsigned(cursor);
        vector.readUnsigned(cursor);
    }
}
