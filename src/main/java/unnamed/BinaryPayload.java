package unnamed;

/**
 * Holds a block of binary data.
 */
public final class BinaryPayload {
    
    /** The binary data. */
    public byte[] data;
    
    /** True if the data is already compressed. */
    public boolean compressed;

    public BinaryPayload(byte[] data) {
        this.data = data;
        this.compressed = false;
    }

    public BinaryPayload(byte[] data, boolean compressed) {
        this.data = data;
        this.compressed = compressed;
    }


}
