package unnamed;

/**
 * Frames NMEA sentences one character at a time into message. A sentence starts with $ and ends
 * with * and two hex digits, the XOR of the characters between them. A $ restarts framing; a
 * wrong checksum, a missing one or an overlong sentence drops the sentence.
 */
public final class NmeaParser {
    public Message message;

    /** 0 outside a sentence, 1 in the body, 2 and 3 at the first and second checksum digit. */
    private int state;
    private int checksum;
    private int expected;

    /** True when c completes a sentence with a correct checksum; message then holds it. */
    public final boolean accept(char c) {
        if (c == '$') {
            message.text[0] = c;
            message.length = 1;
            checksum = 0;
            state = 1;
            return false;
        }
        if (state == 1) {
            if (c == '*') {
                state = 2;
            } else if (c < ' ' || message.length == message.text.length) {
                state = 0;
            } else {
                message.text[message.length++] = c;
                checksum ^= c;
            }
        } else if (state >= 2) {
            int digit = Character.digit(c, 16);
            if (digit < 0) {
                state = 0;
            } else if (state == 2) {
                expected = digit << 4;
                state = 3;
            } else {
                state = 0;
                return (expected | digit) == checksum;
            }
        }
        return false;
    }
}
