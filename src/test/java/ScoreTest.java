/*
 * Checks the score screens through MicroEmulator: the online board reached through
 * PipexMidlet.showScore, the local top-five AboutForm shown when the board is left, and the
 * credits after level 15. The helpers type multi-tap keys, wait for the board or table to come up,
 * read the table text and read private fields by reflection. A table row holds a rank, the nick
 * padded to three places, a four-digit score and a two-digit level, as in "1. BG:0044-L01".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/**
 * The credits, the score board and the local top five.
 */
public class ScoreTest {
  @Before
  public void launch() throws Exception {
    Phone.launch();
  }

  @Test
  public void recordsShowTheBoardThenTheLocalTableThenTheMenu() throws Exception {
    Phone.choose(Phone.menu(), "Рекорды");
    Phone.waitFor(() -> Phone.current() instanceof ScoreCanvas);
    ScoreCanvas board = (ScoreCanvas) Phone.current();
    assertEquals(ScoreCanvas.STATE_LIST, board.getState());
    // Leaving the board runs hideScoreCanvas. lastScore is 0 there, so nothing is added and the
    // table shows only empty "???" slots.
    board.keyPressed(-6);
    AboutForm table = localTable();
    assertTrue(text(table).startsWith("1.???:0000-L00\n"));
    // Closing the table brings the menu back.
    table.commandAction(null, table);
    Phone.waitFor(() -> Phone.current() instanceof MenuCanvas);
  }

  @Test
  public void aLostGameTakesANickOnTheBoardAndGoesToTheLocalTable() throws Exception {
    Phone.choose(Phone.menu(), "Новая игра");
    Phone.waitFor(() -> Phone.current() instanceof PipeGameCanvas);
    PipeGameCanvas game = (PipeGameCanvas) Phone.current();
    game.keyPressed(Canvas.KEY_NUM0);
    // With one try left, the first leak ends the game.
    game.triesLeft = 1;
    game.score = 40;
    GameTest.flow(game);
    game.keyPressed(Canvas.KEY_NUM0); // "Ты проиграл, лузер!"
    ScoreCanvas board = board();
    assertEquals(ScoreCanvas.STATE_NAME_INPUT, board.getState());
    // The second tap on 2 gives B. The space lets the multi-tap time out, so 3 starts a new
    // letter, D.
    type(board, "22 3");
    assertEquals("BD", board.nameText.toString());
    // -7 deletes the last letter.
    board.keyPressed(-7);
    type(board, "3"); // right after a delete the same key starts a new letter
    assertEquals("BD", board.nameText.toString());
    board.keyPressed(-7);
    type(board, "4");
    // -6 confirms the nick, and the board returns to its list with the new row selected.
    board.keyPressed(-6);
    assertEquals(ScoreCanvas.STATE_LIST, board.getState());
    assertEquals("BG", board.names[0][board.selectedRow]);
    board.keyPressed(-6);
    // The row carries 44, the score handed over at the end of the game, rather than the 40 set
    // above.
    assertTrue(text(localTable()).startsWith("1. BG:0044-L01\n"));

    PipexMidlet.showScore(25, 2);
    // The board is reused, so it still holds the nick typed before.
    assertEquals("BG", board().nameText.toString());
    // The first -6 accepts the nick and the second leaves the board.
    board.keyPressed(-6);
    board.keyPressed(-6);
    assertTrue(text(localTable()).startsWith("1. BG:0044-L01\n2. BG:0025-L02\n3."));

    // A score of 0 earns no row, so the board opens straight in its list and the local table gains
    // nothing.
    PipexMidlet.showScore(0, 0);
    assertEquals(ScoreCanvas.STATE_LIST, board().getState());
    board.keyPressed(-6);
    assertTrue(text(localTable()).contains("3.???:0000-L00"));
  }

  @Test
  public void creditsAfterTheLastLevelLeadToTheBoardWithTheScore() throws Exception {
    PipeGameCanvas game = GameTest.openBoard();
    game.level = 15;
    game.stepLimit = 1;
    GameTest.lay(game, 11, 10, 1);
    game.startScreen = false;
    GameTest.flow(game);
    // The credits are shown only after paint runs, so the test paints once to an off-screen image.
    game.paint(Image.createImage(240, 320).getGraphics());
    Phone.waitFor(() -> Phone.current() instanceof CreditsCanvas);
    CreditsCanvas credits = (CreditsCanvas) Phone.current();
    long shown = System.currentTimeMillis();
    int top = (Integer) field(credits, "y");
    Thread.sleep(500);
    int risen = top - (Integer) field(credits, "y");
    // One pixel a frame, at most one frame per 20 ms.
    assertTrue(risen > 0 && risen <= (System.currentTimeMillis() - shown) / 20 + 1);
    credits.paint(Image.createImage(240, 320).getGraphics());
    // Any key leaves the credits for the board, which asks for a name for the game's score.
    credits.keyPressed(Canvas.KEY_NUM5);
    ScoreCanvas board = board();
    assertEquals(ScoreCanvas.STATE_NAME_INPUT, board.getState());
    // scores is private, so it is read by reflection; table 0 at selectedRow must hold the game's
    // score.
    int[][] scores = (int[][]) field(board, "scores");
    assertEquals(game.score, scores[0][board.selectedRow]);
  }

  /**
   * Until three rows are the player's own, any score above 0 gets a row; the lowest of those rows
   * show "..." in place of a rank.
   */
  @Test
  public void boardInsertsRowsByScoreAndKeepsThreeOwnRows() throws Exception {
    PipexMidlet.showScore(12, 1);
    ScoreCanvas board = board();
    assertEquals(8, board.selectedRow);
    board.insertScore(5);
    assertEquals(8, board.selectedRow);
    board.insertScore(50);
    assertEquals(5, board.selectedRow);
    int[][] ranks = (int[][]) field(board, "ranks");
    assertEquals(6, ranks[0][5]);
    assertEquals(ScoreCanvas.NONE, ranks[0][7]);
    assertEquals(ScoreCanvas.NONE, ranks[0][8]);
    // Three own rows now stand on the board, with 5 the lowest, so only a score above 5 may enter:
    // 4 is refused, 6 is taken, and 0 never is.
    assertFalse(board.canInsert(4));
    assertTrue(board.canInsert(6));
    assertFalse(board.canInsert(0));
  }

  /**
   * A tie goes below the score already there. Records are read back sorted by score alone, so
   * only the order of different scores is kept.
   */
  @Test
  public void localTableKeepsFiveBestInOrderWithTiesBelowAndReadsThemBack() {
    ScoreTable table = new ScoreTable();
    table.addEntry("A", 50, 1);
    table.addEntry("B", 70, 2);
    table.addEntry("C", 50, 3);
    table.addEntry("D", 60, 4);
    assertEquals("3.  A:0050-L01", table.formatEntry(2));
    assertEquals("4.  C:0050-L03", table.formatEntry(3));
    // A score of 0 is refused even though a slot is still free.
    assertFalse(table.isHighScore(0));
    table.saveRecords();
    ScoreTable read = new ScoreTable();
    assertEquals("1.  B:0070-L02", read.formatEntry(0));
    assertEquals("2.  D:0060-L04", read.formatEntry(1));
    // Only four entries were added, so slot 5 reads back empty, with score 0 and level 0.
    assertEquals("5.???:0000-L00", read.formatEntry(4));
  }

  /**
   * Types the keys; a space waits for the multi-tap to take the next press as a new letter.
   */
  static void type(ScoreCanvas board, String keys) throws InterruptedException {
    for (int i = 0; i < keys.length(); i++) {
      if (keys.charAt(i) == ' ') {
        // 600 ms is meant to outlast the multi-tap wait.
        Thread.sleep(600);
      } else {
        // The char's own code is passed as the key, and for digits it equals Canvas.KEY_NUM0 to
        // KEY_NUM9.
        board.keyPressed(keys.charAt(i));
      }
    }
  }

  static ScoreCanvas board() throws InterruptedException {
    // showScore creates scoreCanvas only when needed, so the field is read once it is the shown
    // screen.
    Phone.waitFor(() -> Phone.current() == PipexMidlet.scoreCanvas);
    return PipexMidlet.scoreCanvas;
  }

  static AboutForm localTable() throws InterruptedException {
    Phone.waitFor(() -> Phone.current() instanceof AboutForm);
    AboutForm table = (AboutForm) Phone.current();
    assertEquals("Рекорды", table.getTitle());
    return table;
  }

  static String text(AboutForm form) {
    // The table rows are read from the form's first item, as a StringItem.
    return ((StringItem) form.get(0)).getText();
  }

  static Object field(Object owner, String name) throws Exception {
    // getDeclaredField searches only the owner's own class, so the field must be declared there
    // and not inherited.
    java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
