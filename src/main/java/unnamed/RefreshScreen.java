/*
 * Builds and shows a refresh menu at once from the constructor, with the screen acting as its own
 * command listener. In traffic mode the menu holds only a traffic update. When the route mode is 3
 * it holds only a route refresh. Otherwise it offers route refresh, traffic update and walking to
 * the destination. Select acts on the chosen index, Back shows the screen given at construction,
 * and Help shows a page loaded from a resource. Traffic updates run on a new thread after the
 * previous screen is restored.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import unnamed.GpsManager.MapCanvas;

/**
 * Screen offering to refresh the route, update traffic info or walk to the destination.
 */
public final class RefreshScreen extends BaseScreen implements CommandListener {

    private MapCanvas canvas;
    private boolean trafficMode;
    private Displayable returnScreen;
    /**
     * Labels are looked up once, when the class loads, so later label changes do not reach these
     * commands.
     */
    private static final Command CMD_SELECT = new Command((String) MainMidlet.labels.get("LBL_SELECT"), Command.OK, 1);
    private static final Command CMD_BACK = new Command((String) MainMidlet.labels.get("LBL_BACK"), Command.BACK, 2);
    private static final Command CMD_HELP = new Command((String) MainMidlet.labels.get("LBL_HELP"), Command.OK, 10);

    public RefreshScreen(MapCanvas canvas, boolean trafficMode, MainMidlet mainMidlet, Displayable returnScreen) {
        this.canvas = canvas;
        this.trafficMode = trafficMode;
        this.returnScreen = returnScreen;
        setupItems(mainMidlet);
        mainMidlet.getDisplay().setCurrent(this);
    }

    private void setupItems(MainMidlet mainMidlet) {
        Image image;
        String label;
        this.setTitle((String) MainMidlet.labels.get("LBL_REFRESH"));

        if (trafficMode) {
            label = (String) MainMidlet.labels.get("LBL_UPDATE_TRAFFIC_INFO");
            image = mainMidlet.getTrafficIcon();
            this.addItem(label, image);
        } else {
            // Route mode 3 gets a single item, so the index checks in the handlers below must
            // match this layout.
            if (canvas.navigation.routeMode == 3) {
                label = (String) MainMidlet.labels.get("LBL_REFRESH_ROUTE");
                image = mainMidlet.getRouteIcon();
                this.addItem(label, image);
            } else {
                this.addItem((String) MainMidlet.labels.get("LBL_REFRESH_ROUTE"), mainMidlet.getRouteIcon());
                this.addItem((String) MainMidlet.labels.get("LBL_UPDATE_TRAFFIC_INFO"), mainMidlet.getTrafficIcon());
                this.addItem(
                        (String) MainMidlet.labels.get("LBL_WALK_TO_DESTINATION"), mainMidlet.getWalkIcon());
            }
        }
        this.addCommand(CMD_SELECT);
        this.addCommand(CMD_BACK);
        this.addCommand(CMD_HELP);
        this.setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable d) {
        // selectCommand comes from the base screen and is treated the same as the screen's own
        // Select.
        if (cmd == CMD_SELECT || cmd == selectCommand) {
            handleSelection();
        } else if (cmd == CMD_BACK) {
            returnToPrevious();
        } else if (cmd == CMD_HELP) {
            // Any failure while building the help form is printed and the current screen stays
            // shown.
            try {
                MainMidlet.controller.midlet.getDisplay().setCurrent(new ContentForm(MainMidlet.controller.midlet,
                        (String) MainMidlet.labels.get("LBL_REFRESH"),
                        this.getClass().getResourceAsStream("/help_refresh.htm")));
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private void returnToPrevious() {
        MainMidlet.controller.midlet.getDisplay().setCurrent(returnScreen);
    }

    private void handleSelection() {
        // Index 0 means the traffic update in traffic mode and the route refresh otherwise.
        // Indices 1 and 2 exist only in the three-item layout.
        switch (super.selectedIndex) {
            case 0: // Refresh option
                onSelectRefresh();
                break;
            case 1:
                onSelectUpdate();
                break;
            case 2:
                onSelectWalk();
                break;
        }
    }

    private void onSelectRefresh() {
        if (trafficMode) {
            startRefreshThread();
        } else {
            refreshRouteFromHere();
        }
    }

    private void onSelectUpdate() {
        // Acts only in the three-item layout, where index 1 is the traffic update.
        if (!trafficMode && canvas.navigation.routeMode != 3) {
            startRefreshThread();
        }
    }

    private void onSelectWalk() {
        if (!trafficMode && canvas.navigation.routeMode != 3) {
            startWalkMode();
        }
    }

    private void refreshRouteFromHere() {
        // In route mode 3 this recalculates with true, the same call that walking makes.
        boolean autoMove = canvas.navigation.routeMode == 3;
        canvas.navigation.recalculateRoute(autoMove);
    }

    private void startRefreshThread() {
        // The previous screen is shown first, and the refresh then runs on its own thread so the
        // display is not held while it works.
        returnToPrevious();
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                canvas.navigation.trafficService.refresh();
            }
        });
        thread.start();
    }

    private void startWalkMode() {
        canvas.navigation.recalculateRoute(true);
    }

}
