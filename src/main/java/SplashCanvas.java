import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Initial splash screen with sound prompt.
 */
public class SplashCanvas extends Canvas {
  /**
   * Each key press moves state forward by one step, and state 2 hands over to the menu.
   */
  int state = 0; // 0 sound prompt, 1 first image, 2 second image

  public SplashCanvas() {
    setFullScreenMode(true);
    try {
      PipexMidlet.backgroundImage = Image.createImage("/pow.png");
    } catch (Throwable t) {
      PipexMidlet.backgroundImage = null;
    }
  }

  public void paint(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, 240, 320);
    if (state == 0) {
      g.setFont(PipexMidlet.menuFont);
      g.setColor(0xffffff);
      g.drawString("Нужен звук?", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString("Да", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString("Нет", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
    } else if ((state == 1 || state == 2) && PipexMidlet.backgroundImage != null) {
      g.drawImage(PipexMidlet.backgroundImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  protected void keyPressed(int key) {
    if (state == 0) {
      // The left soft key matches the "Да" label drawn at the left. It sets the volume to 50 only
      // if it is currently 0. Any other key sets it to 0.
      if (key == -6) { // Left soft key
        if (PipexMidlet.musicVolume == 0) {
          PipexMidlet.musicVolume = 50;
        }
      } else {
        PipexMidlet.musicVolume = 0;
      }
    }
    // The work runs on a new thread so that loading images stays off the key event thread; the
    // threads take one step each, in turn.
    new Thread() {
      public void run() {
        synchronized (SplashCanvas.this) {
          if (state == 0) {
            state = 1;
            repaint();
          } else if (state == 1) {
            try {
              // Drops the old image reference before the next one is decoded.
              PipexMidlet.backgroundImage = null;
              PipexMidlet.backgroundImage = Image.createImage("/s.png");
            } catch (Throwable t) {
              PipexMidlet.backgroundImage = null;
            }
            state = 2;
            repaint();
          } else if (state == 2) {
            PipexMidlet.showMenu();
          }
        }
      }
    }.start();
  }
}
