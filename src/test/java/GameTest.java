/*
 * Drives the game through MicroEmulator the way a phone would. Each test starts from a fresh
 * launch, then presses keys on the shown screen and checks the fields that the splash, menu and
 * game canvas expose. The flow tests skip the screens and build a board by hand: openBoard makes
 * the head, lay writes pieces, and flow calls stepFlow until gameMode leaves 0. The test then
 * reads the board, step count, tries and level that the water left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/**
 * The splash, the menu and the game board, started as the phone starts them.
 */
public class GameTest {
  @Before
  public void launch() throws Exception {
    // A launch quits an instance that is still running and deletes its record stores, so no test
    // sees another test's saved game, volume or scores.
    Phone.launch();
  }

  @Test
  public void splashAsksForSoundShowsTwoPicturesThenTheMenu() throws Exception {
    SplashCanvas splash = (SplashCanvas) Phone.current();
    // The key code -6 is the same one Phone.choose uses to activate an item; on the splash it is
    // expected to set the volume to 50 and move on to state 1.
    splash.keyPressed(-6);
    Phone.waitFor(() -> splash.state == 1);
    assertEquals(50, PipexMidlet.musicVolume);
    splash.keyPressed(Canvas.KEY_NUM5);
    Phone.waitFor(() -> splash.state == 2);
    assertNotNull(PipexMidlet.backgroundImage);
    splash.keyPressed(Canvas.KEY_NUM5);
    Phone.waitFor(() -> Phone.current() instanceof MenuCanvas);
    // Menu item 2 reflects the volume chosen on the splash.
    assertEquals("Звук-50%", PipexMidlet.menu.currentItems[2]);
  }

  @Test
  public void menuWrapsAndCyclesSoundAndVibration() throws Exception {
    MenuCanvas menu = Phone.menu();
    // Up from item 0 wraps to the last item, and down then wraps back to 0.
    menu.keyPressed(menu.getKeyCode(Canvas.UP));
    assertEquals("Выход", menu.currentItems[menu.selected]);
    menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
    assertEquals(0, menu.selected);
    Phone.choose(menu, "Звук-");
    assertEquals("Звук-10%", menu.currentItems[menu.selected]);
    // From 10% it takes ten more presses to reach off: the volume rises 10% a press up to 100%,
    // and the tenth press wraps it to off.
    for (int i = 0; i < 10; i++) {
      Phone.choose(menu, "Звук-");
    }
    assertEquals("Звук-Вык", menu.currentItems[menu.selected]);
    Phone.choose(menu, "Вибро-");
    assertEquals("Вибро-Вкл", menu.currentItems[menu.selected]);
    assertTrue(PipexMidlet.vibrationOn);
  }

  @Test
  public void rulesAndAboutOpenAndReturnToTheMenu() throws Exception {
    MenuCanvas menu = Phone.menu();
    Phone.choose(menu, "Правила");
    Phone.waitFor(() -> Phone.current() instanceof AboutForm);
    Form rules = (Form) Phone.current();
    assertEquals("Правила", rules.getTitle());
    ((AboutForm) rules).commandAction(null, rules);
    Phone.waitFor(() -> Phone.current() == menu);
    Phone.choose(menu, "Об игре");
    Phone.waitFor(() -> Phone.current() instanceof AboutForm);
    Form about = (Form) Phone.current();
    assertEquals("Об игре", about.getTitle());
    assertEquals(2, about.size()); // the logo and the text
  }

  @Test
  public void exitEndsTheGame() throws Exception {
    Phone.choose(Phone.menu(), "Выход");
    // After notifyDestroyed, MicroEmulator no longer holds a context for the instance.
    assertNull(org.microemu.MIDletBridge.getMIDletContext(PipexMidlet.instance));
  }

  @Test
  public void newGamePlacesPiecesCountsDownAndALeakCostsATry() throws Exception {
    Phone.choose(Phone.menu(), "Новая игра");
    Phone.waitFor(() -> Phone.current() instanceof PipeGameCanvas);
    PipeGameCanvas game = (PipeGameCanvas) Phone.current();
    assertEquals(1, game.level);
    game.keyPressed(Canvas.KEY_NUM5); // leaves the start screen
    game.keyPressed(Canvas.KEY_NUM0); // leaves the level intro
    Phone.waitFor(() -> game.alarmCount >= 0);
    int cursorY = game.cursorY;
    // Key 8 moves the cursor down a row and key 2 brings it back, so the piece is laid on the
    // head's own row.
    game.keyPressed(Canvas.KEY_NUM8);
    assertEquals(cursorY + 1, game.cursorY);
    game.keyPressed(Canvas.KEY_NUM2);
    // the cell in front of the head gets a left-right piece
    game.nextPieces[0] = 0;
    // Key 5 lays nextPieces[0]. A queue value of 0 is expected to be stored as 1 * 16 + 1, one
    // type above the queue value.
    game.keyPressed(Canvas.KEY_NUM5);
    int pieceX = game.cursorX;
    assertEquals(1 * 16 + 1, game.board[pieceX][cursorY]);
    game.keyPressed(Canvas.KEY_STAR); // pauses the clock
    game.alarmCount = 10;
    // The piece fills, its low value going from 1 to 8, and one step is counted. The water then
    // leaks from the piece's far end, which costs one of the three tries.
    flow(game);
    assertEquals(1 * 16 + 8, game.board[pieceX][cursorY]);
    assertEquals(1, game.stepCount);
    assertEquals(2, game.gameMode); // "Пробуй заново!"
    assertEquals(2, game.triesLeft);
    // Key 0 dismisses the message, and the retry clears the laid piece.
    game.keyPressed(Canvas.KEY_NUM0);
    assertEquals(0, game.gameMode);
    assertEquals(0, game.board[pieceX][cursorY]);
  }

  @Test
  public void saveLeavesToTheMenuAndContinueRestoresLevelTriesAndScore() throws Exception {
    Phone.choose(Phone.menu(), "Новая игра");
    Phone.waitFor(() -> Phone.current() instanceof PipeGameCanvas);
    PipeGameCanvas game = (PipeGameCanvas) Phone.current();
    // These values act as a game in progress; # must save them so that "Далее" can bring them
    // back.
    game.level = 3;
    game.triesLeft = 2;
    game.levelStartScore = 17;
    game.keyPressed(Canvas.KEY_NUM5);
    game.keyPressed(Canvas.KEY_POUND);
    Phone.waitFor(() -> Phone.current() instanceof MenuCanvas);
    Phone.choose(PipexMidlet.menu, "Далее");
    // The second check makes sure a new canvas was built rather than the old one shown again.
    Phone.waitFor(() -> Phone.current() instanceof PipeGameCanvas && Phone.current() != game);
    PipeGameCanvas resumed = (PipeGameCanvas) Phone.current();
    assertEquals(3, resumed.level);
    assertEquals(2, resumed.triesLeft);
    // The resumed score is the levelStartScore that was saved.
    assertEquals(17, resumed.score);
  }

  @Test
  public void flowFollowsEachPipeTypeAndCrossesACrossingBothWays() {
    PipeGameCanvas game = openBoard();
    // A high stepLimit stops the level from being won, so the water runs until it leaks.
    game.stepLimit = 100;
    lay(game, 11, 10, 1); // left-right
    lay(game, 12, 10, 5); // left-bottom
    lay(game, 12, 11, 2); // top-bottom
    lay(game, 12, 12, 4); // left-top
    lay(game, 11, 12, 8); // crossing, passed right to left
    lay(game, 10, 12, 3); // right-top
    lay(game, 10, 11, 6); // right-bottom
    lay(game, 11, 11, 5); // left-bottom, into the crossing from the top
    lay(game, 11, 13, 4); // left-top
    // Trace: right into (11,10), down from (12,10) to (12,12), left into the crossing at (11,12),
    // up from (10,12) to (10,11), then right into (11,11) and down. The water passes the crossing
    // a second time, enters (11,13) from the top and leaves to the left onto empty (10,13). That
    // is 10 steps, with the crossing counted twice.
    flow(game);
    assertEquals(10, game.stepCount);
    assertEquals(11, game.headX);
    assertEquals(13, game.headY);
    assertEquals(2, game.gameMode);
    assertEquals(5 * 16 + 8, game.board[12][10]);
    assertEquals(15 * 16 + 8, game.board[11][12]); // both legs full
  }

  @Test
  public void leaksCostTriesUntilTheGameIsLost() {
    PipeGameCanvas game = new PipeGameCanvas();
    game.startLevel(false);
    for (int tries = 2; tries > 0; tries--) {
      // Forcing gameMode to 0 gets past any message screen, so that flow steps again.
      game.gameMode = 0;
      flow(game);
      assertEquals(2, game.gameMode);
      assertEquals(tries, game.triesLeft);
      game.keyPressed(Canvas.KEY_NUM0);
    }
    flow(game);
    assertEquals(4, game.gameMode);
  }

  @Test
  public void aPipeOfTheLevelsLengthOpensTheNextLevel() {
    PipeGameCanvas game = openBoard();
    game.stepLimit = 2;
    lay(game, 11, 10, 1);
    lay(game, 12, 10, 1);
    // Two pieces meet stepLimit 2, so the level is won: the game goes to level 2, shows message
    // mode 1, refills the tries to 3 and adds to the score.
    flow(game);
    assertEquals(2, game.level);
    assertEquals(1, game.gameMode);
    assertEquals(3, game.triesLeft);
    assertTrue(game.score > 0);
  }

  @Test
  public void pipeLengthAndBoardSizeRiseWithTheLevel() {
    PipeGameCanvas game = new PipeGameCanvas();
    // Each row is {level, cap on the pipe length, board side}.
    int[][] levels = {{3, 11, 14}, {6, 39, 17}, {10, 85, 20}};
    for (int i = 0; i < levels.length; i++) {
      // The level is set one below the row's level because loadLevel is expected to load the
      // following one.
      game.level = levels[i][0] - 1;
      game.loadLevel();
      int empty = 0;
      for (int x = 0; x < game.board.length; x++) {
        // board.length serves for both loops, so the board is taken to be square.
        for (int y = 0; y < game.board.length; y++) {
          empty += game.initialBoard[x][y] == 0 ? 1 : 0;
        }
      }
      assertEquals(levels[i][2], game.board.length);
      // stepLimit is expected to be the smaller of half the empty cells and the cap. For example,
      // level 3 with 100 empty cells gives min(50, 11) = 11.
      assertEquals(Math.min(empty / 2, levels[i][1]), game.stepLimit);
    }
  }

  /**
   * A level 1 game whose head at (10, 10) flows right over an empty 20x20 board.
   */
  static PipeGameCanvas openBoard() {
    PipeGameCanvas game = new PipeGameCanvas();
    game.startLevel(false);
    game.board = new int[20][20];
    // Only the head is marked and every other cell is 0, so the pieces a test lays form the only
    // path.
    game.board[10][10] = 11;
    game.headX = 10;
    game.headY = 10;
    game.flowDir = PipeGameCanvas.RIGHT;
    // gameMode 0 lets flow step at once instead of waiting on a message.
    game.gameMode = 0;
    return game;
  }

  static void lay(PipeGameCanvas game, int x, int y, int type) {
    // The low value 1 marks a dry piece; the tests expect it to read 8 once water has passed.
    game.board[x][y] = type * 16 + 1;
  }

  /**
   * Steps the water until the game stops for a message.
   */
  static void flow(PipeGameCanvas game) {
    // The cap of 500 ends the loop even if gameMode never leaves 0.
    for (int i = 0; i < 500 && game.gameMode == 0; i++) {
      game.stepFlow();
    }
  }
}
