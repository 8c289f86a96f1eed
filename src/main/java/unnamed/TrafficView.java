/*
 * Shows the traffic events on the rest of the route as an implicit list of "street: text" lines.
 * The list is rebuilt from the session's cache entry whenever that entry reports a traffic event
 * or the end of traffic. The constructor fills the list and makes it the current screen right
 * away. Back hands the listener role back to the session's canvas and shows the canvas again.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The traffic summary: the events on the route ahead, one a line. While it is shown it takes the
 * navigation canvas's place as the listener of the route's entry; Back gives the place back.
 */
public final class TrafficView extends List implements RouteListener, CommandListener {
    private RouteSession session;
    private Command backCommand;

    public TrafficView(RouteSession session) {
        super((String) MainMidlet.labels.get("LBL_TRAFFIC_SUMMARY"), List.IMPLICIT);
        this.session = session;
        backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
        fill();
        MainMidlet.instance.getDisplay().setCurrent(this);
    }

    private void fill() {
        // The list is emptied first so that each refill replaces the old lines instead of adding
        // to them.
        deleteAll();
        ObjectList events = new ObjectList();
        // The range passed runs from the driver's current edge index to the cursor's last edge
        // index, edgeCount() - 1.
        session.cacheEntry.collect(events, session.cursor, session.drivingInfo.edgeIndex,
                session.cursor.edgeCount() - 1);
        for (int i = 0; i < events.size; i++) {
            TrafficEvent event = (TrafficEvent) events.get(i);
            append(event.street + ": " + event.text, null);
        }
    }

    public final void onTraffic(TrafficEvent event, int severity) {
        fill();
    }

    public final void onTrafficEnd() {
        fill();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            // This view stops listening before the canvas is made the active listener, added to
            // the entry and shown.
            session.cacheEntry.removeListener(this);
            RouteSession.activeListener = session.canvas;
            session.cacheEntry.addListener(session.canvas);
            MainMidlet.instance.getDisplay().setCurrent(session.canvas);
        }
    }
}
