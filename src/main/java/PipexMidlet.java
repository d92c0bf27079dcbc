import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the shared pictures, joins the screens and paints the score board.
 */
public class PipexMidlet extends MIDlet implements ScorePainter {
  static PipexMidlet instance = null;
  /**
   * Loaded from /0.png to /21.png. 5 and 7 are not drawn, so they are not loaded.
   */
  static Image[] images = null;
  static Image backgroundImage = null;
  /**
   * Music volume from 0 to 100.
   */
  static int musicVolume = 0;
  /**
   * Vibration on or off.
   */
  static boolean vibrationOn = false;
  static Font menuFont = null;
  static String[] endMessages = {
    "Поздравляем!",
    "Все 15 этапов пройдены,",
    "вода течёт по всем трубам.",
    "Твои очки: ",
    "Спасибо за игру!",
    "Нажми любую клавишу"
  };
  static MenuCanvas menu = null;
  static ScoreCanvas scoreCanvas = null;
  /**
   * The score and level of the game last shown on the board, for the local table.
   */
  static int lastScore = 0;
  static int lastLevel = 0;
  static Random random = new Random();

  public PipexMidlet() {
    instance = this;
  }

  protected void startApp() {
    if (images != null) {
      return;
    }
    images = new Image[22];
    for (int i = 0; i < images.length; i++) {
      if (i != 5 && i != 7) {
        try {
          images[i] = Image.createImage("/" + i + ".png");
        } catch (Exception ex) {
          throw new RuntimeException("/" + i + ".png");
        }
      }
    }
    menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Display.getDisplay(this).setCurrent(new SplashCanvas());
  }

  protected void pauseApp() {
    if (menu != null) {
      menu.stopMusic();
    }
  }

  protected void destroyApp(boolean unconditional) {
    pauseApp();
  }

  /**
   * A byte from 0 to max inclusive.
   */
  static byte randomByte(int max) {
    return (byte) random.nextInt(max + 1);
  }

  /**
   * Cuts the image into cols x rows equal tiles, row by row.
   */
  static Image[] splitImages(Image image, int cols, int rows) {
    int width = image.getWidth() / cols;
    int height = image.getHeight() / rows;
    Image[] tiles = new Image[cols * rows];
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < cols; col++) {
        tiles[row * cols + col] =
            Image.createImage(image, col * width, row * height, width, height, Sprite.TRANS_NONE);
      }
    }
    return tiles;
  }

  /**
   * Draws value zero-padded to digits places from a strip of ten equal digit cells followed by
   * extra px of other marks.
   */
  static void drawDigits(int value, int digits, Graphics g, Image strip, int x, int y, int extra) {
    int width = (strip.getWidth() - extra) / 10;
    for (int i = digits - 1; i >= 0; i--) {
      int digitX = x + i * width;
      g.setClip(digitX, y, width, strip.getHeight());
      g.drawImage(strip, digitX - (value % 10) * width, y, Graphics.TOP | Graphics.LEFT);
      value /= 10;
    }
  }

  static void drawShadowText(String text, Graphics g, int x, int y) {
    g.setColor(0x000000);
    g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(0xFFFFFF);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  static void show(Displayable screen) {
    Display.getDisplay(instance).setCurrent(screen);
  }

  /**
   * Shows the menu, rebuilt so that it offers "Далее" after a saved game.
   */
  static void showMenu() {
    if (menu == null) {
      menu = new MenuCanvas();
    }
    menu.buildMenu();
    if (musicVolume > 0) {
      menu.startMusic();
    }
    show(menu);
  }

  static void startGame(boolean resume) {
    PipeGameCanvas game = new PipeGameCanvas();
    game.startLevel(resume);
    show(game);
  }

  static void showRules() {
    show(new AboutForm("Правила",
        "Проложи трубу от старта, пока идёт отсчёт в левом нижнем углу. Стрелки или 2, 4, 6, 8 "
        + "двигают курсор, 1, 3, 7, 9 - по диагонали. 5 кладёт первую из трёх труб, показанных "
        + "вверху слева; нетронутую водой трубу можно заменить. Крестовина пропускает воду "
        + "дважды.\nВода должна пройти столько сегментов, сколько задано на этапе; дальше она "
        + "течёт за бонусные очки. Утечка стоит попытки, всего их три. Этапов 15.\n"
        + "* - пауза, # - сохранить и выйти в меню, 0 - продолжить после сообщения."));
  }

  static void showAbout() {
    show(new AboutForm("Об игре",
        "Головоломка про трубы: собери водопровод из кусков труб, пока не потекла вода."));
  }

  static void quitApp() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }

  /**
   * Shows the closing credits after the last level.
   */
  static void showCredits(int score, int level) {
    show(new CreditsCanvas(score, level));
  }

  /**
   * Shows the score board, which offers a row for the score if it qualifies.
   */
  static void showScore(int score, int level) {
    if (scoreCanvas == null) {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      scoreCanvas = new ScoreCanvas(ScoreCanvas.DEFAULT_TAG, instance, font, 1,
          10, 10, 220, 300 - 2 * font.getHeight(), 240, 320);
    }
    lastScore = score;
    lastLevel = level;
    scoreCanvas.insertScore(score);
    scoreCanvas.redraw();
    show(scoreCanvas);
  }

  /**
   * Leaving the board adds the game to the local top five and shows it.
   */
  public void hideScoreCanvas() {
    ScoreTable table = new ScoreTable();
    if (table.isHighScore(lastScore)) {
      table.addEntry(scoreCanvas.nameText.toString(), lastScore, lastLevel);
      table.saveRecords();
    }
    lastScore = 0;
    String text = "";
    for (int i = 0; i < 5; i++) {
      text += table.formatEntry(i) + "\n";
    }
    show(new AboutForm("Рекорды", text));
  }

  public void paintScoreBackground(Graphics g, ScoreCanvas board) {
    g.setClip(0, 0, board.canvasWidth, board.canvasHeight);
    g.setColor(10967600);
    g.fillRect(0, 0, board.canvasWidth, board.canvasHeight);
    g.setColor(0xFFFFFF);
  }

  public int getBorderEditSize() {
    return 4;
  }

  public int getBorderScoreItemSize() {
    return 3;
  }

  public void paintBorderEdit(Graphics g, int x, int y, int width, int height, ScoreCanvas board) {
    MenuCanvas.drawFrame(g, x, y, width, height, 0x404040);
    g.setColor(0xFFFFFF);
  }

  /**
   * The row under the cursor is drawn in the menu's highlight colour, the player's own rows in
   * dark green.
   */
  public void paintBorderScoreItem(Graphics g, int x, int y, int width, int height, int index,
      boolean local, boolean active, ScoreCanvas board) {
    MenuCanvas.drawFrame(g, x, y, width, height, active ? 16696188 : local ? 0x2A6010 : 0x604020);
    g.setColor(0xFFFFFF);
  }

  public void paintLeftButton(Graphics g, String text, ScoreCanvas board) {
    drawShadowText(text, g, 2, board.canvasHeight - g.getFont().getHeight() - 2);
  }

  public void paintRightButton(Graphics g, String text, ScoreCanvas board) {
    drawShadowText(text, g, board.canvasWidth - g.getFont().stringWidth(text) - 3,
        board.canvasHeight - g.getFont().getHeight() - 2);
  }
}
