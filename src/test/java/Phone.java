import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game in MicroEmulator without a display, with saved data in memory.
 */
class Phone {
  /**
   * A new start of the game with no saved data, on its splash screen.
   */
  static void launch() throws Exception {
    if (PipexMidlet.instance != null && org.microemu.MIDletBridge.getMIDletContext(PipexMidlet.instance) != null) {
      PipexMidlet.quitApp();
      clearSavedData();
    }
    PipexMidlet.instance = null;
    PipexMidlet.images = null;
    PipexMidlet.menu = null;
    PipexMidlet.musicVolume = 0;
    PipexMidlet.vibrationOn = false;
    System.setProperty("java.awt.headless", "true");
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
        "--device", "org/microemu/device/large/device.xml", "PipexMidlet"});
    waitFor(() -> current() instanceof SplashCanvas);
  }

  static MenuCanvas menu() throws InterruptedException {
    PipexMidlet.showMenu();
    waitFor(() -> current() == PipexMidlet.menu);
    return PipexMidlet.menu;
  }

  /**
   * Moves down the menu to the item that starts with the label and activates it.
   */
  static void choose(MenuCanvas menu, String label) {
    for (int i = 0; !menu.currentItems[menu.selected].startsWith(label); i++) {
      if (i > menu.currentItems.length) {
        throw new AssertionError("no item " + label);
      }
      menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
    }
    menu.keyPressed(-6);
  }

  static Displayable current() {
    return Display.getDisplay(PipexMidlet.instance).getCurrent();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
    }
    if (!condition.getAsBoolean()) {
      throw new AssertionError("timed out");
    }
  }

  /**
   * Forgets saved games, both score tables and the score board.
   */
  static void clearSavedData() throws Exception {
    String[] stores = RecordStore.listRecordStores();
    for (int i = 0; stores != null && i < stores.length; i++) {
      RecordStore.deleteRecordStore(stores[i]);
    }
    PipexMidlet.scoreCanvas = null;
    java.lang.reflect.Field ownerName = ScoreCanvas.class.getDeclaredField("ownerName");
    ownerName.setAccessible(true);
    ownerName.set(null, "");
  }
}
