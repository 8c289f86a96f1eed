package unnamed;

/**
 * Splits a string at any of the delimiter characters. Empty fields count as tokens, so "a,,b"
 * gives "a", "" and "b"; after the last token nextToken returns null.
 */
public final class NmeaTokenizer {
    private final String text;
    private final String delimiters;
    private int position;

    public NmeaTokenizer(String text, String delimiters) {
        this.text = text;
        this.delimiters = delimiters;
    }

    public final String nextToken() {
        if (position > text.length()) {
            return null;
        }
        int end = position;
        while (end < text.length() && delimiters.indexOf(text.charAt(end)) < 0) {
            end++;
        }
        String token = text.substring(position, end);
        position = end + 1;
        return token;
    }
}
