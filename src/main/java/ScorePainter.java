import javax.microedition.lcdui.Graphics;

/**
 * Custom painter for the high score board.
 */
public interface ScorePainter {
  /**
   * Paints the background of the score board.
   */
  void paintScoreBackground(Graphics g, ScoreCanvas board);
  /**
   * Implementations supply the border sizes and the drawing for the edit field and the score
   * items. The paint methods receive the board being drawn.
   */
  int getBorderEditSize();
  int getBorderScoreItemSize();
  void paintBorderEdit(Graphics g, int x, int y, int width, int height, ScoreCanvas board);
  void paintBorderScoreItem(Graphics g, int x, int y, int width, int height, int index, boolean local, boolean active, ScoreCanvas board);
  void hideScoreCanvas();
  void paintLeftButton(Graphics g, String text, ScoreCanvas board);
  void paintRightButton(Graphics g, String text, ScoreCanvas board);
}
