/*
 * Draws and drives the game's main or pause menu as a framed, scrollable list of icon and label
 * rows centered on a 240 by 320 screen. buildMenu picks the pause list when the saved state can be
 * resumed, then layoutMenu sizes the frame from the shared menu font and the icon sizes. Key
 * presses move a wrapping selection, and clampScroll keeps it in view; fire acts on the selected
 * label's text, either opening PipexMidlet screens or changing the shared volume and vibration
 * settings. The canvas also owns the looping menu music player.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Handles main and pause menu UI for the game.
 */
public class MenuCanvas extends Canvas {
  /**
   * Stays null if the player cannot be created; every use of it below sits in a catch block, so
   * the menu then just stays silent.
   */
  public Player player = null;
  String[] mainMenuItems = null;
  String[] pauseMenuItems = null;
  String[] currentItems = null;
  int[] mainIcons = null;
  int[] pauseIcons = null;
  int[] activeIcons = null;
  int menuX = 0;
  int menuY = 0;
  int menuWidth = 0;
  int menuHeight = 0;
  int itemHeight = 0;
  int reserved = 0;
  int itemWidth = 0;
  int selected = 0;
  int scrollTop = 0;
  int visibleCount = 0;

  public MenuCanvas() {
    setFullScreenMode(true);
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream("/m.mid"), "audio/midi");
      player.realize();
      // A loop count of -1 repeats the tune until it is stopped.
      player.setLoopCount(-1);
    } catch (Exception ex) {
    }
    mainMenuItems = new String[] {
      "Новая игра",
      "Рекорды",
      "Звук-" + (PipexMidlet.musicVolume == 0 ? "Вык" : PipexMidlet.musicVolume + "%"),
      "Вибро-" + (PipexMidlet.vibrationOn ? "Вкл" : "Вык"),
      "Правила",
      "Об игре",
      "Выход"
    };
    pauseMenuItems = new String[] {
      "Новая игра",
      "Далее",
      "Звук-" + (PipexMidlet.musicVolume == 0 ? "Вык" : PipexMidlet.musicVolume + "%"),
      "Вибро-" + (PipexMidlet.vibrationOn ? "Вкл" : "Вык"),
      "Рекорды",
      "Правила",
      "Об игре",
      "Выход"
    };
    // These are indices into PipexMidlet.images, one per menu item in the same order. The main icons are a
    // subset of the pause icons.
    mainIcons = new int[] { 13, 18, 21, 20, 17, 14, 16 };
    pauseIcons = new int[] { 13, 15, 21, 20, 18, 17, 14, 16 };
    // Row height is the larger of the font height and the tallest icon, and itemWidth is the
    // widest icon; scanning pauseIcons covers every main icon as well.
    itemHeight = PipexMidlet.menuFont.getHeight();
    for (int i = 0; i < pauseIcons.length; i++) {
      if (itemHeight < PipexMidlet.images[pauseIcons[i]].getHeight()) {
        itemHeight = PipexMidlet.images[pauseIcons[i]].getHeight();
      }
      if (itemWidth < PipexMidlet.images[pauseIcons[i]].getWidth()) {
        itemWidth = PipexMidlet.images[pauseIcons[i]].getWidth();
      }
    }
    setVolume(PipexMidlet.musicVolume);
    // Must come after the sizes above, since layoutMenu uses itemHeight and itemWidth.
    buildMenu();
  }

  public void startMusic() {
    try {
      player.start();
    } catch (Exception ex) {
    }
  }

  public void stopMusic() {
    try {
      player.stop();
    } catch (Exception ex) {
    }
  }

  /**
   * The volume runs from 0 to 100, as musicVolume does. Failures are ignored, so a device
   * without VolumeControl just keeps its volume.
   */
  public void setVolume(int volume) {
    try {
      VolumeControl control =
          (VolumeControl) player.getControl("VolumeControl");
      control.setLevel(volume);
    } catch (Exception ex) {
    }
  }

  /**
   * Items are found by prefix and rewritten in place; currentItems points at one of these arrays,
   * so the next paint shows the new label.
   */
  public void refreshSoundItem(String[] items) {
    for (int i = 0; i < items.length; i++) {
      if (items[i].startsWith("Звук-")) {
        items[i] = "Звук-" + (PipexMidlet.musicVolume == 0 ? "Вык" : PipexMidlet.musicVolume + "%");
      }
    }
  }

  public void refreshVibroItem(String[] items) {
    for (int i = 0; i < items.length; i++) {
      if (items[i].startsWith("Вибро-")) {
        items[i] = "Вибро-" + (PipexMidlet.vibrationOn ? "Вкл" : "Вык");
      }
    }
  }

  public void buildMenu() {
    SettingsStore settings = new SettingsStore();
    // The pause menu is shown only when the saved state is resumable and has a positive level.
    // Otherwise the main menu is used.
    if (!settings.resumable || settings.level <= 0) {
      currentItems = mainMenuItems;
      activeIcons = mainIcons;
    } else {
      currentItems = pauseMenuItems;
      activeIcons = pauseIcons;
    }
    layoutMenu();
  }

  private void layoutMenu() {
    int maxWidth = 0;
    for (int i = 0; i < currentItems.length; i++) {
      // A row needs its text, the icon column and a 2-pixel gap.
      int textWidth = PipexMidlet.menuFont.stringWidth(currentItems[i]) + itemWidth + 2;
      if (maxWidth < textWidth) {
        maxWidth = textWidth;
      }
    }
    visibleCount = currentItems.length;
    // Drops rows until the frame, with its 10-pixel padding, fits 320 pixels: with itemHeight 40
    // and 8 items, 330 is too tall, so 7 rows give 290.
    while (true) {
      menuHeight = itemHeight * visibleCount + 10;
      if (menuHeight <= 320) {
        break;
      }
      visibleCount--;
    }
    clampScroll();
    // Centers the frame on y 160; a 290-pixel frame starts at 15.
    menuY = 160 - menuHeight / 2;
    menuWidth = maxWidth + 10;
    // The extra 10-pixel margin is added only if it still fits the 240 width; the frame is then
    // centered on x 120.
    if (menuWidth + 10 < 240) {
      menuWidth += 10;
    }
    menuX = 120 - menuWidth / 2;
  }

  /**
   * Keeps selected inside the window of visibleCount rows from scrollTop: with 7 visible rows and
   * scrollTop 0, selecting item 7 moves scrollTop to 1.
   */
  public void clampScroll() {
    if (selected < scrollTop) {
      scrollTop = selected;
    }
    if (selected >= scrollTop + visibleCount) {
      scrollTop = selected - (visibleCount - 1);
    }
  }

  public void paint(Graphics g) {
    if (PipexMidlet.backgroundImage != null) {
      g.drawImage(PipexMidlet.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    } else {
      g.setColor(10967600);
      g.fillRect(0, 0, 240, 320);
    }
    drawFrame(g, menuX, menuY, menuWidth, menuHeight, 10967600);
    g.setFont(PipexMidlet.menuFont);
    for (int i = 0; i < visibleCount; i++) {
      if (i + scrollTop == selected) {
        g.setColor(16696188);
        g.fillRect(menuX + 5, menuY + 5 + itemHeight * i, menuWidth - 10, itemHeight);
      }
      g.setColor(0xFFFFFF);
      g.drawImage(
          PipexMidlet.images[activeIcons[scrollTop + i]],
          menuX + 5,
          menuY + 5 + i * itemHeight + itemHeight / 2,
          Graphics.VCENTER | Graphics.LEFT);
      // The text top is placed so the label is vertically centered in its row, level with the
      // icon.
      g.drawString(
          currentItems[scrollTop + i],
          menuX + 5 + itemWidth + 2,
          menuY + 5 + i * itemHeight + itemHeight / 2 - PipexMidlet.menuFont.getHeight() / 2,
          Graphics.TOP | Graphics.LEFT);
    }
  }

  public void keyPressed(int keyCode) {
    int action = 0;
    // Both soft keys map to Canvas.FIRE, so they activate the selected item.
    if (keyCode == -6) {
      action = Canvas.FIRE;
    } else if (keyCode == -7) {
      action = Canvas.FIRE;
    } else {
      action = getGameAction(keyCode);
    }
    if (action == Canvas.UP) {
      selected--;
      // Selection wraps: up from the first item goes to the last, and down from the last goes back
      // to the first.
      if (selected < 0) {
        selected = currentItems.length - 1;
      }
      clampScroll();
      repaint();
    } else if (action == Canvas.DOWN) {
      selected++;
      if (selected == currentItems.length) {
        selected = 0;
      }
      clampScroll();
      repaint();
    } else if (action == Canvas.FIRE) {
      if (currentItems[selected].equals("Новая игра")) {
        stopMusic();
        PipexMidlet.startGame(false);
      } else if (currentItems[selected].equals("Далее")) {
        stopMusic();
        PipexMidlet.startGame(true);
      } else if (currentItems[selected].startsWith("Звук-")) {
        // Music is started before the step up when the volume was off.
        if (PipexMidlet.musicVolume == 0) {
          startMusic();
        }
        // Volume steps by 10 and wraps past 100 to off: 100 becomes 110, which resets to 0 and
        // stops the music.
        PipexMidlet.musicVolume += 10;
        if (PipexMidlet.musicVolume > 100) {
          PipexMidlet.musicVolume = 0;
          stopMusic();
        } else {
          setVolume(PipexMidlet.musicVolume);
        }
        // Both lists are refreshed so the label is right whichever menu is built later.
        refreshSoundItem(mainMenuItems);
        refreshSoundItem(pauseMenuItems);
        repaint();
      } else if (currentItems[selected].startsWith("Вибро-")) {
        PipexMidlet.vibrationOn = !PipexMidlet.vibrationOn;
        refreshVibroItem(mainMenuItems);
        refreshVibroItem(pauseMenuItems);
        repaint();
      } else if (currentItems[selected].equals("Рекорды")) {
        PipexMidlet.showScore(0, 0);
      } else if (currentItems[selected].equals("Правила")) {
        PipexMidlet.showRules();
      } else if (currentItems[selected].equals("Об игре")) {
        PipexMidlet.showAbout();
      } else if (currentItems[selected].equals("Выход")) {
        PipexMidlet.quitApp();
      }
    }
  }

  /**
   * Fills the inside inset by 2 pixels, then three overlapping black outlines form a border whose
   * corners are cut off.
   */
  public static void drawFrame(Graphics g, int x, int y, int width, int height, int fillColor) {
    g.setColor(fillColor);
    g.fillRect(x + 2, y + 2, width - 4, height - 4);
    g.setColor(0, 0, 0);
    g.drawRect(x + 1, y + 1, width - 2, height - 2);
    g.drawRect(x + 2, y, width - 4, height);
    g.drawRect(x, y + 2, width, height - 4);
  }
}
