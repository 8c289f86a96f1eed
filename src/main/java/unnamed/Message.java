package unnamed;

/**
 * One NMEA sentence, from the $ up to the checksum (the * and the checksum are not kept), in a
 * fixed buffer so that the ring's slots can be reused.
 */
public final class Message {
    /** 82 characters is the longest sentence NMEA 0183 allows. */
    public char[] text = new char[82];
    public int length;

    /** True when the sentence has this address field, e.g. "$GPRMC". */
    public final boolean matches(String sentenceId) {
        int n = sentenceId.length();
        if (length <= n || text[n] != ',') {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (text[i] != sentenceId.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public final void copyFrom(Message other) {
        System.arraycopy(other.text, 0, text, 0, other.length);
        length = other.length;
    }

    public String toString() {
        return new String(text, 0, length);
    }
}
