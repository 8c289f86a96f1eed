package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A painted list of rows (label and icon); fire sends selectCommand to the listener.
 */
public class BaseScreen extends BaseForm {

    protected static final Command selectCommand = selectItemCommand;

    public BaseScreen() {
        super(null, new Integer(0xEFF6600));
    }
}
