/*
 * Runs the app's screens and stores in the headless emulator. It checks that OK on the warning
 * screen leads to the main menu, that ActionForm passes its text to a listener, and that
 * RecentStore keeps places newest first, capped at ten and tied to a StoreRegistry. It also checks
 * how distances and times are formatted. command reads a screen's private Command field by name,
 * so tests can fire it through commandAction.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class MidletTest {

    static Command command(Object screen, String name) throws Exception {
        return (Command) Emulator.field(screen, name);
    }

    @Test
    public void warningOkLeadsToTheMainMenu() throws Exception {
        Emulator.startApp();
        // Screens change asynchronously, so the test waits for the warning before pressing OK on
        // it.
        Displayable warning = Emulator.waitFor(d -> d instanceof WarningScreen);
        assertTrue(warning instanceof WarningScreen);
        ((WarningScreen) warning).commandAction(command(warning, "okCommand"), warning);

        Displayable menu = Emulator.waitFor(d -> d instanceof List);
        assertSame(MainMidlet.app.getMainMenu(), menu);
        String[] items = {"Navigate", "Recent destinations", "Map around", "Offers", "Exit"};
        assertEquals(items.length, ((List) menu).size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], ((List) menu).getString(i));
        }
    }

    @Test
    public void actionFormHandsItsTextToItsListener() {
        Display display = Display.getDisplay(Emulator.start());
        Command command = new Command("x", Command.OK, 1);
        ActionForm form = new ActionForm(display, command, command, command, null);
        // Called before any listener is set; the test only requires that this does not throw.
        form.notifyListener();
        final String[] received = new String[1];
        // The text goes into a one-element array, since a lambda can capture only effectively
        // final variables.
        form.listener = text -> received[0] = text;
        form.setText("Rue des Lilas");
        form.notifyListener();
        assertEquals("Rue des Lilas", received[0]);
    }

    private static Place place(int i) {
        return new Place("street " + i, "Street " + i, new GeoPoint(144000 + i, 4360000 + i), "destination", false);
    }

    private static Vector titles(RecentStore store) {
        Vector titles = new Vector();
        Vector places = store.loadRecords();
        for (int i = 0; i < places.size(); i++) {
            titles.addElement(((Place) places.elementAt(i)).title);
        }
        return titles;
    }

    @Test
    public void recentPlacesComeBackNewestFirstCappedAtTenAndSurviveARestart() {
        Emulator.start();
        MainMidlet.storeRegistry = new StoreRegistry("test-registry");
        RecentStore store = new RecentStore("test-recent");
        // After twelve adds only ten places remain, so Street 0 and Street 1 are gone. Re-adding
        // place 5 puts it first, ahead of Street 11.
        for (int i = 0; i < 12; i++) {
            store.addEntry(place(i));
        }
        store.addEntry(place(5));
        Vector titles = titles(store);
        assertEquals(10, titles.size());
        assertEquals("Street 5", titles.elementAt(0));
        assertEquals("Street 11", titles.elementAt(1));
        assertFalse(titles.contains("Street 1"));

        // A restart reads the registry back from its record store.
        MainMidlet.storeRegistry = new StoreRegistry("test-registry");
        assertEquals(titles, titles(new RecentStore("test-recent")));
        // The reloaded place keeps its text and its point: place(5) sits at 144000 + 5, 4360000 +
        // 5.
        Place first = (Place) new RecentStore("test-recent").loadRecords().elementAt(0);
        assertEquals("street 5", first.text);
        assertEquals(144005, first.point.longitude);
        assertEquals(4360005, first.point.latitude);
        // A place with a long text comes back with the others.
        StringBuffer text = new StringBuffer();
        // Thirty copies of a ten-character string make a 300-character text.
        for (int i = 0; i < 30; i++) {
            text.append("long text ");
        }
        store.addEntry(new Place(text.toString(), "Long", new GeoPoint(144100, 4360100), "destination", false));
        // Still ten places after the long one is added, and the long place comes back first with
        // its whole text.
        assertEquals(10, titles(store).size());
        assertEquals(text.toString(), ((Place) store.loadRecords().elementAt(0)).text);

        // A store the registry does not know is dropped.
        MainMidlet.storeRegistry = new StoreRegistry("other-registry");
        assertEquals(0, titles(new RecentStore("test-recent")).size());
    }

    @Test
    public void distancesAndTimesAreFormatted() {
        assertEquals("350 m", MainMidlet.formatDistance(350));
        // 1249 m is shown with one decimal of kilometres, 1.2 km; 15000 m is shown with none, 15
        // km.
        assertEquals("1.2 km", MainMidlet.formatDistance(1249));
        assertEquals("15 km", MainMidlet.formatDistance(15000));
        assertEquals("0:25", MainMidlet.formatTime(25 * 60));
        // 3870 s is 64.5 minutes, shown as 1:05, so the half minute rounds up. 1500 s gives 0:25.
        assertEquals("1:05", MainMidlet.formatTime(65 * 60 - 30));
    }
}
