package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * A page of text: a message under a caption, or a help page read from a resource. Back returns to
 * the screen that was shown when the page was made.
 */
public class ContentForm extends Form implements CommandListener {

    protected MainMidlet midlet;
    protected Command backCommand;
    private Displayable previous;

    public ContentForm(MainMidlet midlet, String title, String caption, String text) {
        super(title);
        this.midlet = midlet;
        append(new StringItem(caption, text));
        previous = midlet.getDisplay().getCurrent();
        backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /** The page's text as it stands in the resource; a missing page gives an empty one. */
    public ContentForm(MainMidlet midlet, String title, InputStream page) {
        this(midlet, title, null, read(page));
    }

    private static String read(InputStream in) {
        if (in == null) {
            return "";
        }
        try {
            return new String(ServiceClient.read(in, 0, false), "UTF-8");
        } catch (Exception e) {
            System.out.println(e.toString());
            return "";
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            midlet.getDisplay().setCurrent(previous);
        }
    }
}
