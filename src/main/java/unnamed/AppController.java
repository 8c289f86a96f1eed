/*
 * Builds the main menu and the destination screens, and turns the destination the user picks into
 * a route request. The menu's selection reaches onMenu through commandAction. onMenu opens the
 * destination form, the recent places list, a map around the current position or the offers
 * screen, or it exits. A typed or picked destination goes to navigate, which stores the request in
 * routeRequest and sends it with this object as the ServiceClient listener. onFinish later reads
 * that stored request's response and either shows an error or opens a RouteSession and saves the
 * destination as a recent place.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;
import com.webraska.nav.midlet.TextInputListener;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The app object: the GPS, the road network cache, the visible map area, the main menu and the
 * route requests it sends.
 */
public final class AppController implements CommandListener, RequestListener {

    /** Image that marks a recent place on the mini map. */
    private static final String PLACE_IMAGE = "destination";

    public MainMidlet midlet;
    public GpsManager gpsManager;
    public GeodesicBoundingBox visibleArea;
    public RecentStore recentStore;
    private CacheRegistry cacheRegistry;
    private List menu;
    private List recentList;
    private Vector recentPlaces;
    private ActionForm destinationForm;
    private TextBox destinationBox;
    private Request routeRequest;
    private final Command backCommand;
    private final Command enterCommand;
    private final Command selectCommand;
    private final Command okCommand;
    private final Command mapCommand;

    public AppController(MainMidlet midlet) {
        this.midlet = midlet;
        // The Bluetooth URL comes from Config, so the settings must be loaded before this runs;
        // MainMidlet.startApp loads them first.
        gpsManager = new GpsManager(Config.getInstance().bluetoothUrl);
        cacheRegistry = new CacheRegistry();
        visibleArea = new GeodesicBoundingBox();
        recentStore = new RecentStore("recent");
        // The command texts come from MainMidlet.labels, and label returns null for a key the
        // labels file lacks.
        backCommand = new Command(label("LBL_BACK"), Command.BACK, 2);
        enterCommand = new Command(label("LBL_ENTER"), Command.SCREEN, 1);
        selectCommand = new Command(label("LBL_SELECT"), Command.OK, 1);
        okCommand = new Command(label("LBL_OK"), Command.OK, 1);
        mapCommand = new Command(label("LBL_MAP"), Command.SCREEN, 2);
    }

    private static String label(String key) {
        return (String) MainMidlet.labels.get(key);
    }

    public final CacheRegistry getCacheRegistry() {
        return cacheRegistry;
    }

    /** Lets the memory of a closed map canvas be collected. */
    public final void cleanupCanvas() {
        System.gc();
    }

    /** A map canvas that has its tiles registers here; a rebuilt canvas replaces the shown one. */
    public final void registerCanvas(GpsManager.MapCanvas mapCanvas) {
        // The switch happens only when another map canvas is showing; over a menu or form,
        // registering changes nothing on screen.
        Displayable current = midlet.getDisplay().getCurrent();
        if (current != mapCanvas && current instanceof GpsManager.MapCanvas) {
            midlet.getDisplay().setCurrent(mapCanvas);
        }
    }

    public final List getMainMenu() {
        // The menu is built once and reused, and onMenu switches on the index of each entry, so
        // the append order must match its cases 0 to 4.
        if (menu == null) {
            menu = new List(label("LBL_MAIN_MENU"), List.IMPLICIT);
            menu.append(label("LBL_NAVIGATE"), null);
            menu.append(label("LBL_RECENT"), null);
            menu.append(label("LBL_MAP_AROUND"), null);
            menu.append(label("LBL_OFFERS"), null);
            menu.append(label("LBL_EXIT"), null);
            menu.setCommandListener(this);
        }
        return menu;
    }

    public final void showMainMenu() {
        // Empties the MainMidlet screen stack so no covered screen can be returned to, then calls
        // setCurrent directly so the screen being left is not pushed again.
        while (MainMidlet.getStackDepth() > 0) {
            MainMidlet.popScreen();
        }
        midlet.getDisplay().setCurrent(getMainMenu());
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Screens are compared by identity, so destinationForm and recentList must be the ones
        // onMenu built most recently.
        if (displayable == menu) {
            if (command == List.SELECT_COMMAND) {
                onMenu(menu.getSelectedIndex());
            }
        } else if (displayable == destinationForm) {
            if (command == enterCommand) {
                // The box starts with the form's current text and holds at most 80 characters; its
                // OK and Back commands come back to the destinationBox branch below.
                destinationBox = new TextBox(label("LBL_DESTINATION"), destinationForm.text, 80, TextField.ANY);
                destinationBox.addCommand(okCommand);
                destinationBox.addCommand(backCommand);
                destinationBox.setCommandListener(this);
                midlet.getDisplay().setCurrent(destinationBox);
            } else if (command == selectCommand || command == BaseForm.selectItemCommand) {
                destinationForm.notifyListener();
            } else if (command == backCommand) {
                showMainMenu();
            }
        } else if (displayable == destinationBox) {
            if (command == okCommand) {
                // Both commands return to the form, but only OK copies the typed text into it;
                // Back drops the edit.
                destinationForm.setText(destinationBox.getString());
            }
            midlet.getDisplay().setCurrent(destinationForm);
        } else if (displayable == recentList) {
            // getSelectedIndex gives -1 on an empty list, and the index checks below then stop any
            // lookup in recentPlaces, whose order matches the rows.
            int index = recentList.getSelectedIndex();
            if (command == backCommand) {
                showMainMenu();
            } else if (index >= 0 && command == mapCommand) {
                Place place = (Place) recentPlaces.elementAt(index);
                midlet.show(new GpsManager.MapCanvas(place.point, place.note, midlet, recentList));
            } else if (index >= 0) {
                // Any other command, including the implicit list's own select, routes to the
                // place's stored text with routeMode 0.
                navigate(((Place) recentPlaces.elementAt(index)).text, 0);
            }
        }
    }

    private void onMenu(int index) {
        Display display = midlet.getDisplay();
        switch (index) {
            case 0:
                // A new form is built on each visit, and its listener ignores blank input and
                // trims the text before routing.
                destinationForm = new ActionForm(display, backCommand, enterCommand, selectCommand, this);
                destinationForm.setTitle(label("LBL_DESTINATION"));
                destinationForm.listener = new TextInputListener() {
                    public void onInput(String text) {
                        if (text != null && text.trim().length() > 0) {
                            navigate(text.trim(), 0);
                        }
                    }
                };
                display.setCurrent(destinationForm);
                break;
            case 1:
                // The places are reloaded on each visit, so entries that onFinish added since the
                // last visit appear.
                recentPlaces = recentStore.loadRecords();
                recentList = new List(label("LBL_RECENT"), List.IMPLICIT);
                for (int i = 0; i < recentPlaces.size(); i++) {
                    recentList.append(((Place) recentPlaces.elementAt(i)).title, null);
                }
                recentList.addCommand(mapCommand);
                recentList.addCommand(backCommand);
                recentList.setCommandListener(this);
                display.setCurrent(recentList);
                break;
            case 2:
                midlet.show(new GpsManager.MapCanvas(currentPosition(), midlet, menu));
                break;
            case 3:
                new OffersScreen(display, null, menu, null, null);
                break;
            default:
                // The default case handles index 4, Exit, and any other index.
                midlet.exit();
        }
    }

    /** The last GPS position, or the home position while there is no fix. */
    public final GeoPoint currentPosition() {
        Sample sample = null;
        // A sample is read only with a fix and an active receiver; the receiver may still return
        // null, and then the home position is used.
        if (gpsManager.gpsFixed && gpsManager.activeReceiver != null) {
            sample = gpsManager.activeReceiver.getCurrentPositionValue();
        }
        if (sample == null) {
            return new GeoPoint(Config.getInstance().homeLongitude, Config.getInstance().homeLatitude);
        }
        return new GeoPoint(sample.longitude, sample.latitude);
    }

    /**
     * Asks the server for a route from the current position to the destination (routeMode 3
     * walks). The answer opens the route session; the destination joins the recent places.
     */
    public final void navigate(String destination, int routeMode) {
        ServiceClient client = ServiceClient.getInstance(midlet.getDisplay(), false);
        // The listener is static, so onFinish reads only the request stored in routeRequest, which
        // is always the latest one sent.
        ServiceClient.setListener(this);
        routeRequest = client.getRequests().routeRequest(new RouteOption(new Waypoint(currentPosition())), destination,
                routeMode);
        client.send(routeRequest);
    }

    public final void onFinish() {
        Request request = routeRequest;
        if (request == null) {
            return;
        }
        // A StatusResponse carries the server's failure message. The session is told of the
        // failure, and the alert stays up until the user dismisses it.
        if (request.response instanceof StatusResponse) {
            RouteSession.requestFailed();
            Alert alert = new Alert(label("LBL_ERROR"), ((StatusResponse) request.response).message, null,
                    AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            midlet.getDisplay().setCurrent(alert);
            return;
        }
        try {
            // Any other response is taken as the route bytes. A failed cast or a failure inside
            // open ends in the catch, and the destination is saved only after a session opens.
            RouteSession session = RouteSession.open((byte[]) request.response, request.destination,
                    request.routeMode);
            recentStore.addEntry(new Place(request.destination, session.destinationName,
                    session.destinationPoint, PLACE_IMAGE, false));
        } catch (Exception e) {
            System.out.println("route: " + e);
            RouteSession.requestFailed();
        }
    }

    public final void onProgress(int done, int total) {
    }

    public final void onResume() {
    }
}
