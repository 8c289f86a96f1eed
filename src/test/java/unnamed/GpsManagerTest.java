/*
 * Tests GpsManager in two ways. First, states set directly must reach state listeners and play
 * sounds. Second, NMEA sentences framed by NmeaParser and put into the ring buffer must be turned
 * by a ReceiverThread into a position, a state and logged fix samples. The Sounds subclass is
 * installed in Config so the sound names are recorded in the order they are played.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import org.junit.Test;

public class GpsManagerTest {

    /** Records the sounds instead of playing them. */
    static final class Sounds extends SoundPlayer {
        final StringBuffer played = new StringBuffer();

        public void play(String name) {
            played.append(name).append(' ');
        }
    }

    @Test
    public void stateChangesPlayTheirSoundsAndReachTheListeners() {
        Sounds sounds = new Sounds();
        Config.getInstance().soundPlayer = sounds;
        GpsManager gps = new GpsManager("");
        final StringBuffer states = new StringBuffer();
        gps.addStateListener(new MainMidlet.GpsStateListener() {
            public void onGpsState(byte state) {
                states.append(state);
            }
        });
        // The listener sees 1,0,1,2,0,2,1,2: the repeated 0 is reported once only. Only some of
        // these eight changes play a sound, six in all.
        byte[] sequence = {1, 0, 0, 1, 2, 0, 2, 1, 2};
        for (int i = 0; i < sequence.length; i++) {
            gps.setGpsState(sequence[i]);
        }
        assertEquals("10120212", states.toString());
        assertEquals("GPSlocked.amr GPSback.amr GPSlost.amr GPSback.amr GPSlost.amr GPSlocked.amr ",
                sounds.played.toString());
    }

    /** Queues a sentence the way the readers do: framed by the parser, copied into the ring. */
    private static void queue(GpsManager gps, String body) {
        // The NMEA checksum is the XOR of every character after the leading '$' up to the end of
        // the body.
        int checksum = 0;
        for (int i = 1; i < body.length(); i++) {
            checksum ^= body.charAt(i);
        }
        // OR-ing in 0x100 and dropping the first hex digit pads the checksum to two digits: 0x0A
        // gives "10a", then "0a", then "0A".
        String text = body + "*" + Integer.toHexString(0x100 | checksum).substring(1).toUpperCase() + "\r\n";
        NmeaParser parser = new NmeaParser();
        parser.message = new Message();
        for (int i = 0; i < text.length(); i++) {
            // accept returns true once a whole sentence has been framed. Only then is the message
            // put into the ring and the waiting receiver woken.
            if (parser.accept(text.charAt(i))) {
                gps.positionSource.add(parser.message);
                gps.wakeWaiters();
            }
        }
    }

    private static void settle(GpsManager gps) throws InterruptedException {
        // Waits up to about one second for the ring to drain, then 100 ms more for the receiver to
        // finish handling the last message.
        for (int i = 0; i < 100 && !gps.positionSource.isEmpty(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    @Test
    public void onlyRmcWithStatusAMakesAFix() throws Exception {
        Config.getInstance().soundPlayer = new Sounds();
        GpsManager gps = new GpsManager("");
        Message[] pool = new Message[10];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Message();
        }
        // A fresh ring of ten pooled messages, written by queue and read by the receiver thread
        // built on it below.
        gps.positionSource = new RingBuffer(pool);
        gps.gpsFixed = true;
        ReceiverThread receiver = new ReceiverThread(gps, gps.positionSource);
        receiver.start();
        try {
            // Status V without a position is dropped.
            queue(gps, "$GPRMC,120000.00,V,,,,,,,150624,,,N");
            settle(gps);
            assertNull(receiver.getCurrentPositionValue());
            // Status V with a position is a position, but no fix.
            queue(gps, "$GPRMC,120001.00,V,4336.0000,N,00126.4000,E,0.0,,150624,,,N");
            settle(gps);
            assertNotNull(receiver.getCurrentPositionValue());
            // Status V with a position leaves state 2 and logs no sample.
            assertEquals(2, gps.gpsState);
            assertEquals(0, gps.trackLog.samples.size);
            // GGA gives the altitude of the next RMC; status A is a fix.
            queue(gps, "$GPGGA,120002.00,4336.0000,N,00126.4000,E,1,08,1.0,150.0,M,50.0,M,,");
            // 4335.9946 S is 43 degrees 35.9946 minutes, which is 43.59991 degrees, negated for
            // south: -4359991 in 1e-5 degree. 00126.4000 W is 1.44 degrees, so -144000. 19.44
            // knots is about 10 m/s, and 12:00:02 is 43202 s. The altitude, 150, comes from the
            // GGA sentence before it.
            queue(gps, "$GPRMC,120002.00,A,4335.9946,S,00126.4000,W,19.44,180.0,150624,,,A");
            settle(gps);
            assertEquals(0, gps.gpsState);
            Sample fix = (Sample) gps.trackLog.samples.get(0);
            assertTrue(fix.isRmcValid());
            assertEquals(-4359991, fix.latitude);
            assertEquals(-144000, fix.longitude);
            assertEquals(FixedMath.toFixed(10), fix.speed, 20);
            assertEquals(180, fix.getHeading());
            assertEquals(12 * 3600 + 2, fix.timestamp);
            assertEquals(150624, fix.date);
            assertEquals(150, fix.altitude);
        } finally {
            // The thread is stopped in finally, so it does not outlive a failed assertion.
            receiver.stopThread();
        }
    }
}
