/*
 * A form that attaches the given back, enter and select commands to one command listener, and
 * passes its current text to an optional input listener when asked.
 */
package unnamed;

import com.webraska.nav.midlet.TextInputListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ActionForm extends BaseForm {

    public Displayable screen = null;
    public TextInputListener listener = null;
    public String label = "";

    public ActionForm(Display display, Command backCmd, Command enterCmd, Command selectCmd,
                      CommandListener commandListener) {
        super(display, new Integer(251618816), false);
        addCommand(backCmd);
        addCommand(enterCmd);
        addCommand(selectCmd);
        setCommandListener(commandListener);
    }

    /**
     * Synchronized on the form, so the listener check and the text read happen together. Nothing
     * is sent while no listener is set.
     */
    public final synchronized void notifyListener() {
        if (listener != null) {
            listener.onInput(super.text);
        }
    }

}
