/*
 * Drives OffersScreen through the emulator's display, waiting for each screen to appear before
 * acting on it. The first test walks the offer list, the details form titled Buy, the purchase and
 * the Status form, and checks that OK returns to the screen shown before. The second starts a
 * route to a destination that needs a purchase: the request is held paused in ServiceClient while
 * the offers prompt shows, and declining returns to the earlier screen and clears the paused
 * request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class OffersTest {

    @BeforeClass
    public static void startServer() {
        Emulator.mapServer();
    }

    @Test
    public void offersAreListedAndABuyEndsUnpaid() throws Exception {
        Display display = Display.getDisplay(Emulator.start());
        TextBox previous = new TextBox("previous", "", 10, 0);
        // previous is the screen that OK on the status form must bring back.
        OffersScreen offers = new OffersScreen(display, null, previous, null, null);

        // Comparing the class exactly matches only a plain BaseForm and not a screen of some other
        // class.
        Displayable list = Emulator.waitFor(d -> d != null && d.getClass() == BaseForm.class);
        assertEquals(BaseForm.class, list.getClass());
        ((BaseForm) list).selectedIndex = 1;
        // With the second offer selected, the select command opens that offer's details.
        offers.commandAction(BaseForm.selectItemCommand, list);

        Displayable details = Emulator.waitFor(d -> d instanceof Form && "Buy".equals(d.getTitle()));
        // The offer's description is carried as the alt text of the form's first image item.
        assertTrue(((ImageItem) ((Form) details).get(0)).getAltText().startsWith("Routes to any destination"));
        assertTrue(((ImageItem) ((Form) details).get(0)).getAltText().contains("30 days"));
        // The buy command is looked up by its field name on the offers screen.
        offers.commandAction(MidletTest.command(offers, "buyCommand"), details);

        Displayable status = Emulator.waitFor(d -> d instanceof Form && "Status".equals(d.getTitle()));
        assertEquals("Status", status.getTitle());
        // The purchase does not complete, so the status text begins with Unpaid.
        assertTrue(((ImageItem) ((Form) status).get(0)).getAltText().startsWith("Unpaid"));
        offers.commandAction(MidletTest.command(offers, "okCommand"), status);
        assertSame(previous, Emulator.waitFor(d -> d == previous));
    }

    @Test
    public void aRouteThatNeedsAPurchaseAsksToAcceptAndDeclineDropsIt() throws Exception {
        Emulator.startApp();
        Display display = Display.getDisplay(MainMidlet.instance);
        TextBox previous = new TextBox("previous", "", 10, 0);
        display.setCurrent(previous);
        Emulator.waitFor(d -> d == previous);
        // This destination makes the route request stop and ask for a purchase instead of
        // returning a route.
        MainMidlet.app.navigate("Chemin des Vignes", 0);

        Displayable prompt = Emulator.waitFor(d -> d instanceof OffersScreen);
        assertTrue(prompt instanceof OffersScreen);
        assertEquals(MainMidlet.labels.get("LBL_PURCHASE_NEEDED"), ((OffersScreen) prompt).text);
        // The request waits, unsent, in ServiceClient until the prompt is answered.
        Request paused = pausedRequest();
        assertNotNull(paused);
        assertEquals("Chemin des Vignes", paused.destination);

        ((OffersScreen) prompt).commandAction(MidletTest.command(prompt, "declineCommand"), prompt);
        assertSame(previous, Emulator.waitFor(d -> d == previous));
        // Declining drops the held request, so the field reads null again.
        assertEquals(null, pausedRequest());
    }

    /**
     * paused is a static field, hence get(null); setAccessible lets the test read it.
     */
    private static Request pausedRequest() throws Exception {
        java.lang.reflect.Field field = ServiceClient.class.getDeclaredField("paused");
        field.setAccessible(true);
        return (Request) field.get(null);
    }
}
