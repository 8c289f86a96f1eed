/*
 * Warning form built on ContentForm with the back command replaced by ok. Ok clears the midlet's
 * warning flag and shows the screen given to setReturnScreen.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class WarningScreen extends ContentForm implements CommandListener {


  public WarningScreen(MainMidlet midlet, String title, String text)
  {
    super(midlet, title, (String)MainMidlet.labels.get("LBL_WARNING"), text);
    removeCommand(backCommand);
    okCommand = new Command((String)MainMidlet.labels.get("LBL_OK"), Command.OK, 1);
    addCommand(okCommand);
    setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if(command == okCommand) {
    	MainMidlet.setWarningActive(false);
      midlet.getDisplay().setCurrent(returnScreen);
    }
  }

  public static void setReturnScreen(Displayable displayable)
  {
    returnScreen = displayable;
  }

  private final Command okCommand;
  /**
   * Static, so one return screen is shared by all warning screens until the next setReturnScreen
   * call.
   */
  private static Displayable returnScreen;
}
