/*
 * Builds a read-only text screen whose single back command, like any command, returns to the menu;
 * the about screen also shows a centered logo.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

/**
 * Simple informational form.
 */
class AboutForm extends Form implements CommandListener {
  public AboutForm(String title, String message) {
    super(title);
    addCommand(new Command("Назад", Command.OK, 1));
    // Only the "Об игре" title gets the logo; if the image cannot load, the form shows just the
    // text.
    if (title == "Об игре") {
      try {
        Image logo = Image.createImage("/l.png");
        append(new ImageItem("", logo, ImageItem.LAYOUT_CENTER, ""));
      } catch (Throwable t) {
        // ignore
      }
    }
    append(new StringItem("", message));
    setCommandListener(this);
  }

  /**
   * Every command returns to the menu.
   */
  public void commandAction(Command c, Displayable d) {
    PipexMidlet.showMenu();
  }
}
