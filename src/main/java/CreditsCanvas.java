/*
 * Shows the end-of-game text scrolling up over a fixed 240 by 320 background and image. Each run
 * step moves the text one pixel and queues the next step with callSerially, so the loop runs only
 * while this canvas is current and restarts through showNotify. Any key leaves for the score
 * screen with the kept score and level.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling end-of-game message screen.
 */
public class CreditsCanvas extends Canvas implements Runnable {
  private int x, y;
  private int score;
  private int level;
  private Font font;

  public CreditsCanvas(int score, int level) {
    setFullScreenMode(true);
    this.score = score;
    this.level = level;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Text starts just below the bottom edge and scrolls into view.
    y = getHeight();
  }

  /**
   * Caps the animation at about one frame per 20 ms. Example: a 7 ms frame sleeps 13 ms. The
   * restart from showNotify (start 0) skips the sleep.
   */
  final void scheduleFrame(long start, long end) {
    long frameTime = end - start;
    if (start != 0 && frameTime < 20) {
      try {
        Thread.sleep(20 - frameTime);
      } catch (Exception ignore) {
      }
    }
    Display.getDisplay(PipexMidlet.instance).callSerially(this);
  }

  protected void showNotify() {
    scheduleFrame(0, 0);
  }

  public void run() {
    if (Display.getDisplay(PipexMidlet.instance).getCurrent() != this) {
      return;
    }
    long start = System.currentTimeMillis();
    y -= 1;
    repaint();
    scheduleFrame(start, System.currentTimeMillis());
  }

  protected void keyPressed(int keyCode) {
    PipexMidlet.showScore(score, level);
  }

  public void paint(Graphics g) {
    int width = 240;
    int height = 320;
    g.setColor(67, 124, 12);
    g.fillRect(0, 0, width, height);
    g.drawImage(
        PipexMidlet.images[1], width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
    g.setFont(font);
    String[] lines = PipexMidlet.endMessages;
    for (int i = 0; i < lines.length; i++) {
      String text = lines[i];
      // The third line from the end has score appended.
      if (i == lines.length - 3) {
        text = text + score + "...";
      }
      // Centers each line: a 100-pixel line on the 240 width gets x 70.
      x = (width - font.stringWidth(text)) / 2;
      // Rows are font height plus 4 apart; with a 12-pixel font, row 2 sits 32 pixels below y.
      int posY = y + (font.getHeight() + 4) * i;
      PipexMidlet.drawShadowText(text, g, x, posY);
    }
  }
}
