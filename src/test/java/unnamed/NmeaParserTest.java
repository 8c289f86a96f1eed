/*
 * Tests the NMEA input path one character at a time: NmeaParser.accept returns true only on the
 * character that completes a sentence whose checksum matches, and the completed text, without its
 * checksum, is left in the parser's Message. A sentence may arrive split across feeds or after a
 * broken one. NmeaTokenizer is checked separately for empty fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NmeaParserTest {

    private static final String RMC = "$GPRMC,120005.00,A,4336.0000,N,00126.4000,E,19.44,180.0,150624,,,A";

    /** Feeds text and counts the completed sentences. */
    private static int feed(NmeaParser parser, String text) {
        // Sums the true returns of accept, so each count is the number of sentences completed by
        // this chunk alone; the parser keeps its partial state between calls.
        int complete = 0;
        for (int i = 0; i < text.length(); i++) {
            if (parser.accept(text.charAt(i))) {
                complete++;
            }
        }
        return complete;
    }

    private static NmeaParser parser() {
        NmeaParser parser = new NmeaParser();
        // The parser writes each completed sentence into this message, which the tests then read
        // back.
        parser.message = new Message();
        return parser;
    }

    @Test
    public void onlySentencesWithTheRightChecksumCount() {
        NmeaParser parser = parser();
        // The sentence with checksum 5E and CR LF counts once, and the message holds the text
        // before the star.
        assertEquals(1, feed(parser, RMC + "*5E\r\n"));
        assertEquals(RMC, parser.message.toString());
        assertTrue(parser.message.matches("$GPRMC"));
        assertFalse(parser.message.matches("$GPGGA"));
        // Checksum hex digits in lower case are accepted too.
        assertEquals(1, feed(parser, RMC.toLowerCase().replace("$gprmc", "$GPRMC") + "*5e\r\n"));
        // A wrong checksum or no checksum at all completes nothing.
        assertEquals(0, feed(parser, RMC + "*5F\r\n"));
        assertEquals(0, feed(parser, RMC + "\r\n"));
        // A new $ drops a sentence cut short.
        assertEquals(1, feed(parser, "$GPGGA,1200" + RMC + "*5E"));
        // No CR LF follows, yet the count above is 1: the last checksum digit completes the
        // sentence.
        assertEquals(RMC, parser.message.toString());
    }

    @Test
    public void aSentenceSplitAcrossReadsCompletesOnItsLastCharacter() {
        NmeaParser parser = parser();
        // The text opens with the tail of an earlier sentence that has no $, which yields nothing.
        String text = "0.0,M,,*61\r\n" + RMC + "*5E\r\n";
        int cut = 30;
        // The first 12 characters are that tail, so the cut at 30 falls 18 characters into the RMC
        // sentence and nothing completes.
        assertEquals(0, feed(parser, text.substring(0, cut)));
        assertEquals(1, feed(parser, text.substring(cut, text.length() - 2)));
        // Once the sentence has completed, the trailing CR LF adds nothing.
        assertEquals(0, feed(parser, "\r\n"));
        assertEquals(RMC, parser.message.toString());
    }

    @Test
    public void emptyFieldsCountAsTokens() {
        NmeaTokenizer tokens = new NmeaTokenizer("$GPRMC,120000.00,V,,,,,,,150624,,,N", ",");
        String[] expected = {"$GPRMC", "120000.00", "V", "", "", "", "", "", "", "150624", "", "", "N"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], tokens.nextToken());
        }
        // Past the last field the tokenizer gives null rather than an empty string.
        assertNull(tokens.nextToken());
    }
}
