package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays an AMR sound from the application's resources. Each sound starts on its own thread, so
 * the caller is not held up; a failure is printed and ignored.
 */
public class SoundPlayer {

    public void play(final String name) {
        new Thread() {
            public void run() {
                try {
                    InputStream in = SoundPlayer.class.getResourceAsStream("/" + name);
                    Player player = Manager.createPlayer(in, "audio/amr");
                    if (player == null) {
                        System.out.println("SoundPlayer " + name + ": no player for audio/amr");
                    } else {
                        player.start();
                    }
                } catch (Exception e) {
                    System.out.println("SoundPlayer " + name + ": " + e);
                }
            }
        }.start();
    }
}
