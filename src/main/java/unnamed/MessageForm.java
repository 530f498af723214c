/*
 * Shows a title and one labelled text item on a Form that has a back command. Constructing it sets
 * ScreenManager.screenState to 4 and calls MainCanvas.release(). Pressing the command passes the
 * command's label to ScreenManager.handleCommand.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class MessageForm extends Form implements CommandListener{

    private Command backCommand = new Command("返回", Command.BACK, 1);

    public MessageForm(String title, String message, String content) {
        super(title);
        ScreenManager.screenState = 4;
        MainCanvas.release();

        StringItem item = new StringItem(message, content, StringItem.PLAIN);
        this.addCommand(backCommand);
        this.setCommandListener(this);
        this.append(item);

    }

    public void commandAction(Command c, Displayable d) {

        ScreenManager.handleCommand(c.getLabel()); // getting the corresponding label of the command
    }
}
