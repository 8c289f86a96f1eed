/*
 * Runs the offer-buying screens on top of ServiceClient. With a destination the prompt is shown
 * first and offers load only on accept; without one they load at once. loadOffers and buyOffer
 * make this screen the client's listener and hand the request a vector to fill. showBuyResult
 * shows a status form for a StatusResponse and the offer list otherwise. Choosing an offer shows
 * its details with buy and back, and ok on the status form gives the constructor's listener back
 * to the client and resumes it.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

public final class OffersScreen extends BaseForm implements CommandListener,
		RequestListener {
	private Display display;
	private ServiceClient controller;
	private Vector offers;
	private Vector results;
	private RequestListener listener;
	private String destination;
	private String message;
	private Command buyCommand;
	private Command selectCommand;
	private Command cancelCommand;
	private Command cancelListCommand;
	private Command acceptCommand;
	private Command declineCommand;
	private Command backCommand;
	private Command helpCommand;
	private Command okCommand;
	private BaseForm offerList;
	private Request request;
	private int selectedIndex;
	private Displayable previousScreen;

	public OffersScreen(Display display, String prompt, Displayable previousScreen,
			String destination, RequestListener requestListener) {
		super(display, new Integer(0xffffff));
		// The last argument is the priority.
		buyCommand = new Command((String) MainMidlet.labels.get("LBL_BUY"), Command.OK, 1);
		selectCommand = new Command((String) MainMidlet.labels.get("LBL_SELECT"), Command.OK, 1);
		cancelCommand = new Command((String) MainMidlet.labels.get("LBL_CANCEL"), Command.BACK, 1);
		// A second cancel with the same label lets commandAction tell leaving the list, which goes
		// back to the previous screen, from cancelCommand, which returns to the list.
		cancelListCommand = new Command((String) MainMidlet.labels.get("LBL_CANCEL"), Command.BACK, 10);
		acceptCommand = new Command((String) MainMidlet.labels.get("LBL_ACCEPT"), Command.OK, 1);
		declineCommand = new Command((String) MainMidlet.labels.get("LBL_DECLINE"), Command.BACK, 10);
		backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), Command.BACK, 10);
		helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), Command.BACK, 10);
		okCommand = new Command((String) MainMidlet.labels.get("LBL_OK"), Command.OK, 10);
		message = "";
		setTitle((String) MainMidlet.labels.get("LBL_BUY"));
		wrapText = true;
		listener = requestListener;
		this.display = display;
		this.destination = destination;
		this.previousScreen = previousScreen;
		message = prompt;
		// The prompt screen is this form itself, with accept and decline.
		if (destination != null) {
			setText(message);
			addCommand(acceptCommand);
			addCommand(declineCommand);
			setCommandListener(this);
		} else {
			loadOffers();
		}
	}

	/**
	 * Commands are matched by identity, so each branch needs the exact instance made in the
	 * constructor; the shared BaseForm.selectItemCommand also picks an offer.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == acceptCommand)
			loadOffers();
		else if (command == declineCommand) {
			// Declining returns to the previous screen, drops the prompt state and clears the
			// client's paused request, where ok resumes the client instead.
			display.setCurrent(previousScreen);
			clearState();
			ServiceClient.setPausedRequest(null);
		} else if (command == cancelCommand)
			showOffersList();
		else if (command == buyCommand)
			buyOffer(((Offer) offers.elementAt(selectedIndex)).id);
		else if (command == backCommand)
			showOffersList();
		else if (command == okCommand) {
			// loadOffers and buyOffer made this screen the listener, so the listener given to the
			// constructor is restored before the client resumes.
			display.setCurrent(previousScreen);
			ServiceClient client = ServiceClient.getInstance(display, false);
			ServiceClient.setListener(listener);
			client.resume();
		} else if (command == cancelListCommand) {
			display.setCurrent(previousScreen);
			clearState();
			ServiceClient.setPausedRequest(null);
		} else if (command == selectCommand || command == BaseForm.selectItemCommand) {
			// The list index maps straight into offers because the rows were added in offers
			// order.
			selectedIndex = offerList.selectedIndex;
			showBuyForm(((Offer) offers.elementAt(selectedIndex)).details);
		} else if (command == helpCommand) {
			// Help opens a content form with the current screen's title and a bundled HTML
			// resource.
			display.setCurrent(new ContentForm(MainMidlet.instance, displayable
					.getTitle(), getClass().getResourceAsStream(
					"/help_offers_list_orange_fr.htm")));
		}
	}

	/**
	 * Drops the prompt text and the accept and decline commands, then asks for garbage collection.
	 */
	private void clearState() {
		message = null;
		acceptCommand = null;
		declineCommand = null;
		System.gc();
	}

	/**
	 * controller is set only here, so buyOffer needs loadOffers to have run first.
	 */
	private void loadOffers() {
		offers = new Vector();
		controller = ServiceClient.getInstance(display, false);
		ServiceClient.setListener(this);
		request = controller.getRequests().offersRequest(offers, destination);
		controller.send(request);
	}

	/**
	 * results holds one element, which showBuyResult reads as the status text.
	 */
	private void buyOffer(String offerId) {
		ServiceClient.setListener(this);
		results = new Vector(1);
		request = controller.getRequests().buyRequest(offerId, results);
		controller.send(request);
	}

	/**
	 * Reads request and results, so it depends on the last request sent from here.
	 */
	public final void showBuyResult() {
		if (request.response instanceof StatusResponse) {
			Form form = new Form((String) MainMidlet.labels.get("LBL_STATUS"));
			// The item is 10 narrower than the screen width.
			TextImageItem statusItem = new TextImageItem((String) results
					.firstElement(), ScreenInfo.getInstance().width - 10,
					false);
			form.addCommand(okCommand);
			form.append(statusItem);
			form.setCommandListener(this);
			MainMidlet.instance.show(form);
		} else {
			showOffersList();
		}
	}

	/**
	 * Progress, resume and finish callbacks are ignored here.
	 */
	public final void onProgress(int done, int total) {
	}

	public final void onResume() {
	}

	public final void onFinish() {
	}

	/**
	 * Shows the chosen offer's details; buy and back are handled in commandAction.
	 */
	private void showBuyForm(String details) {
		Form form = new Form((String) MainMidlet.labels.get("LBL_BUY"));
		form.append(new TextImageItem(details, ScreenInfo.getInstance().width - 10,
				false));
		form.append("\n");
		form.addCommand(buyCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	/**
	 * The list is built once and kept in offerList, so later calls only show it again.
	 */
	private void showOffersList() {
		if (offerList == null) {
			offerList = new BaseForm(MainMidlet.instance
					.getDisplay(), 0xEFF6600, (byte) 2, 0);
			try {
				for (int i = 0; i < offers.size(); i++) {
					String summary = ((Offer) offers
							.elementAt(i)).summary;
					// Each summary is drawn to an image at full screen width, and only that image
					// becomes a list row.
					ImageItem rowItem = new TextImageItem(summary, ScreenInfo
							.getInstance().width, true);
					offerList.addItem(null, rowItem.getImage());
				}

				offerList.addCommand(selectCommand);
				offerList.addCommand(cancelListCommand);
				offerList.addCommand(helpCommand);
				offerList.setCommandListener(this);
			} catch (Exception exception) {
				// On an error the list is still shown with the rows added so far.
				exception.printStackTrace();
			}
		}
		MainMidlet.instance.show(offerList);
	}
}
