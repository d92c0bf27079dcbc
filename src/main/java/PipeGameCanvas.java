/*
 * Runs a timed pipe-laying game on a 240 by 320 canvas: the player moves a cursor over a grid and
 * drops queued pipe pieces while an alarm counts up, after which a flow fills the pipes cell by
 * cell from a start block. A callSerially loop of run and throttleFrame drives tickTimers, which
 * calls stepFlow; stepFlow moves the head through advanceFlow and rewrites fill frames, and paint
 * draws board, cursor and HUD from those same fields. Each board cell packs a pipe type times 16
 * plus a fill frame, with values below 16 used for empty, obstacle, start block and head cells.
 * gameMode gates input and timing: 0 plays, 1 and 2 wait for the 0 key, 3 and 4 end the game.
 * startLevel must run before play, since its loadLevel builds the board, images and queue that
 * painting and keys read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PipeGameCanvas extends Canvas implements Runnable
{
    static final int LAYOUT_MARGIN = 5;
    /**
     * drawRect covers width plus one pixel, so 15 outlines a full 16-pixel cell.
     */
    static final int CURSOR_SIZE = 15;

    /**
     * HUD positions for the small layout. They are static, so the larger values the constructor
     * sets for a 20-pixel-high HUD image apply to every instance.
     */
    static int counterY = 3;
    static int triesX = 36;
    static int scoreX = 47;
    static int barX = 76;
    static int barY = 4;
    static int barIconX = 37;
    static int barIconY = 12;

    /**
     * startScreen pauses the timers and shows the overlay. Showing or hiding the canvas sets it;
     * fire, 5 or the soft key clears it.
     */
    boolean startScreen;
    /**
     * Once true, run stops rescheduling itself, which ends the frame loop.
     */
    boolean quitting;
    /**
     * Timestamps for the alarm and flow timers. resetRound zeroes them, so the first check after a
     * reset fires at once.
     */
    long lastTickTime;
    long lastStepTime;

    /**
     * These are the flowDir values.
     */
    static final byte LEFT = 1;
    static final byte RIGHT = 2;
    static final byte UP = 3;
    static final byte DOWN = 4;

    static final byte SHAPE_ONE = 1;
    static final byte SHAPE_TWO = 2;
    static final byte SHAPE_THREE = 3;
    static final byte SHAPE_FOUR = 4;
    static final byte SHAPE_FIVE = 5;

    static final byte PIECE_ONE = 1;
    static final byte PIECE_TWO = 2;
    static final byte PIECE_THREE = 3;
    static final byte PIECE_FOUR = 4;
    static final byte PIECE_FIVE = 5;
    static final byte PIECE_SIX = 6;
    static final byte PIECE_SEVEN = 7;

    static final byte CELL_ONE = 1;
    static final byte CELL_TWO = 2;
    static final byte CELL_THREE = 3;
    static final byte CELL_FOUR = 4;
    static final byte CELL_FIVE = 5;
    static final byte CELL_SIX = 6;
    static final byte CELL_SEVEN = 7;
    static final byte CELL_EIGHT = 8;

    static final byte STEP_NONE = 0;
    static final byte STEP_FIRST = 1;
    static final byte STEP_SECOND = 2;
    static final byte STEP_THIRD = 3;
    static final byte STEP_FOURTH = 4;

    /**
     * Set to 1 after a level loads, to 2 or 4 by loseTry and to 3 after the last level. resetRound
     * or the 0 key sets it back to 0.
     */
    byte gameMode;
    int level;
    /**
     * loseTry counts triesLeft down. The HUD shows triesLeft - 1, so 3 tries display as 2.
     */
    int triesLeft;
    int score;
    /**
     * Score when the current round began. saveProgress stores this value, not score.
     */
    int levelStartScore;
    /**
     * stepCount counts the cells the head has entered. Reaching stepLimit starts the bonus phase.
     */
    int stepCount;
    int stepLimit;

    /**
     * Visible cell counts and the top-left visible cell. moveCursor scrolls them, and every draw
     * subtracts scrollX and scrollY from cell coordinates.
     */
    int viewCols;
    int viewRows;
    int scrollX;
    int scrollY;

    /**
     * Pixel offset that centres a board narrower or shorter than the screen, or 0 when the board
     * does not fit.
     */
    int boardOriginX;
    int boardOriginY;
    boolean bigScreen = false;


    /**
     * Indexed [x][y]. Values 1 to 9 are obstacles drawn from cellImages, 10 and 11 are the head,
     * and 14 and 15 are the start block. From 16 up a cell holds pipe type * 16 + fill frame, and
     * 0 is empty.
     */
    int[][] board;
    int cursorX;
    int cursorY;
    /**
     * startX, startY is the top-left of the 3 by 3 start block; headX, headY is the cell the flow
     * is filling.
     */
    int startX;
    int startY;
    int headX;
    int headY;
    /**
     * phase runs from 1 to 5 as the fill stage within the head cell. At 5, the next stepFlow tries
     * to move on.
     */
    byte phase;
    /**
     * startSide 0 starts the flow leftward from the middle cell of the block's left column, and 1
     * starts it rightward from the right column.
     */
    byte startSide;
    /**
     * Animation column used to draw the head cell while it fills.
     */
    byte flowFrame;
    byte flowDir;


    /**
     * Copy of board taken at generation. It includes the start block but is taken before
     * placeStartHead writes the head, and resetRound copies it back.
     */
    int[][] initialBoard;
    byte initialSide;

    /**
     * Images cut for the current level by loadLevel. The variant switches for levels 5 to 9.
     */
    Image[] cellImages;
    Image floorImage;
    Image[] flowImages;
    /**
     * Counts from -1 up to 10 in tickTimers. The flow steps only after it passes 9, and the HUD
     * alarm sprite is drawn while it is 9 or less.
     */
    int alarmCount;
    /**
     * Set once stepCount reaches stepLimit. While it is set, no tries are lost and bonusTicks
     * grows instead of score.
     */
    boolean bonusPhase;
    int bonusTicks;
    /**
     * Queue of upcoming piece values. placePiece uses slot 0, and shiftNextPieces refills slot 2.
     */
    byte[] nextPieces = new byte[3];
    static Image hudImage;
    Font titleFont;
    Font smallFont;

    /**
     * Loaded once for all instances. Its height chooses the HUD layout and offsets every board row
     * below it.
     */
    static
    {
        hudImage = null;
        try
        {
            hudImage = Image.createImage("/t.png");
        }
        catch (Throwable e)
        {
            // Оставляем обработку пустой, если изображение отсутствует
        }
    }

    /**
     * Switches to the wide HUD layout when the HUD image is 20 pixels high. It moves the counters
     * and bar right and down and sets bigScreen for the queue slots.
     */
    public PipeGameCanvas()
    {
        setFullScreenMode(true);

        startScreen = true;
        quitting = false;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (hudImage.getHeight() == 20)
        {
            counterY = 5;
            barY = 6;
            triesX = 85;
            scoreX = 96;
            barX = 124;
            bigScreen = true;
        }
    }

    /**
     * Pads each frame to at least 20 ms and then queues run on the UI thread via callSerially,
     * which is what keeps the loop going. For example, a 12 ms frame sleeps 8 ms. An elapsed time
     * of 0, as showNotify passes, skips the sleep.
     */
    final void throttleFrame(long frameStart, long frameEnd)
    {
        long elapsed = frameEnd - frameStart;
        if (elapsed != 0L && elapsed < 20L)
        {
            try
            {
                Thread.sleep(20L - elapsed);
            }
            catch (Exception e)
            {
                // Если сон был прерван, просто продолжаем выполнение
            }
        }

        Display.getDisplay(PipexMidlet.instance).callSerially(this);
    }

    /**
     * One frame: it advances the timers only in play mode with no overlay, then repaints and
     * reschedules. When quitting is set or another displayable is current, it returns without
     * rescheduling, and the loop stays stopped until showNotify restarts it.
     */
    public void run()
    {
        if (!quitting && Display.getDisplay(PipexMidlet.instance).getCurrent() == this)
        {
            long currentTimeMillis = System.currentTimeMillis();
            if (!startScreen && gameMode == 0)
            {
                tickTimers();
            }

            this.repaint();
            this.throttleFrame(currentTimeMillis, System.currentTimeMillis());
        }
    }

    /**
     * Restarts the frame loop whenever the canvas becomes visible, with the overlay up so play
     * waits for a key.
     */
    protected void showNotify()
    {
        startScreen = true;
        this.throttleFrame(0L, 0L);
    }

    /**
     * Raising the overlay freezes tickTimers while the canvas is hidden. The timestamps are not
     * shifted, so a pending tick may fire right after resuming.
     */
    protected void hideNotify()
    {
        startScreen = true;
    }

    /**
     * Stores level - 1 because loadLevel increments the level on restore. resumable marks a game
     * that can be resumed, and the endings pass false. The score saved is levelStartScore, taken at
     * the last resetRound.
     */
    void saveProgress(boolean resumable)
    {
        SettingsStore settings = new SettingsStore();
        settings.resumable = resumable;
        settings.tries = triesLeft;
        settings.level = level - 1;
        settings.score = levelStartScore;
        settings.save();
    }

    /**
     * canPlacePiece calls this when a pending piece is overwritten and vibration is on. It buzzes
     * for 150 ms.
     */
    public void vibrate()
    {
        try
        {
            Display.getDisplay(PipexMidlet.instance).vibrate(150);
        }
        catch (Exception e)
        {
            // Просто игнорируем исключение
        }
    }

    /**
     * Builds a square board for the current level: it places the start block, scatters obstacles,
     * snapshots the result into initialBoard, and derives stepLimit and the view size. The inner
     * span is 12 up to level 5, 15 for levels 6 to 9 and 18 after that, plus two for a border
     * ring; for example, level 7 gives a 17 by 17 array.
     */
    void generateLevel()
    {
        int span = 18;
        if (this.level <= 5)
        {
            span = 12;
        }
        else if (this.level > 5 && this.level < 10)
        {
            span = 15;
        }

        int cols = span + 2;
        int rows = span + 2;
        board = new int[cols][rows];
        initialBoard = new int[cols][rows];
        // Centres the board horizontally when it fits in 240 pixels. For example, 14 columns need
        // 224 pixels, so the origin is 120 - 112 = 8; wider boards start at 0.
        boardOriginX = 240 > cols * 16 ? 120 - cols * 8 : 0;
        // Centres vertically in the same way, within the space below the HUD image.
        boardOriginY = 320 - hudImage.getHeight() > rows * 16 ? (320 - hudImage.getHeight()) / 2 - rows * 8 : 0;

        for (int x = 1; x < cols - 2; ++x)
        {
            for (int y = 1; y < rows - 2; ++y)
            {
                board[x][y] = 0;
            }
        }

        // The start block's top-left is at least 2 cells from the left and top edges, so the block
        // never touches the border at index 0.
        startX = 2 + PipexMidlet.randomByte(5);
        startY = 2 + PipexMidlet.randomByte(5);

        int sx;
        int sy;
        // Fills the 3 by 3 start block with 15 and then marks its top-left with 14. drawBoard
        // skips both values in its cell pass and covers the block with floorImage.
        for (sx = startX; sx < startX + 3; ++sx)
        {
            for (sy = startY; sy < startY + 3; ++sy)
            {
                board[sx][sy] = 15;
            }
        }

        board[startX][startY] = 14;

        // Border rows and columns always get a random obstacle. An inner cell qualifies only if it
        // is not in the start block and lies outside the 5 by 5 box from startX - 1 to startX + 3.
        // Up and left of startX + 3, startY + 3, only odd x with odd y qualify. For example, with
        // the block at (3,3), (5,5) is inside the box and skipped, while (1,1) may get an
        // obstacle.
        for (sx = 0; sx < cols; ++sx)
        {
            for (sy = 0; sy < rows; ++sy)
            {
                if (sy == 0 || sy == rows - 1)
                {
                    board[sx][sy] = 1 + PipexMidlet.randomByte(cellImages.length - 2);
                }
                else if (sx == 0 || sx == cols - 1)
                {
                    board[sx][sy] = 1 + PipexMidlet.randomByte(cellImages.length - 2);
                }
                else if ((1 & (board[sx][sy] < 14 ? 1 : 0) & (sx >= startX - 1 && sx <= startX + 3 && sy >= startY - 1 && sy <= startY + 3 ? 0 : 1) & (sx <= startX + 3 && sy <= startY + 3 ? (sx % 2 == 1 && sy % 2 == 1 ? 1 : 0) : 1)) != 0)
                {
                    // span is reused here as the obstacle chance against randomByte(10): 2 up to
                    // level 5, 3 for levels 6 to 9, and 4 from level 10.
                    if (this.level <= 5)
                    {
                        span = 2;
                    }
                    else if (this.level > 5 && this.level < 10)
                    {
                        span = 3;
                    }
                    else if (this.level >= 10)
                    {
                        span = 4;
                    }

                    if (PipexMidlet.randomByte(10) < span)
                    {
                        board[sx][sy] = 1 + PipexMidlet.randomByte(cellImages.length - 2);
                    }
                }
            }
        }

        // Copies the finished layout into initialBoard and counts the empty cells for the step
        // limit.
        int zeroCount = 0;

        for (int x = 0; x < cols; ++x)
        {
            for (int y = 0; y < rows; ++y)
            {
                this.initialBoard[x][y] = this.board[x][y];
                if (this.board[x][y] == 0)
                {
                    ++zeroCount;
                }
            }
        }

        // stepLimit is the number of cells the flow must pass, capped at half the empty cells.
        // Level 3 gives min(zeros / 2, 11), level 6 gives min(zeros / 2, 39) and level 8 gives
        // min(zeros / 2, 73).
        if (level <= 4)
        {
            stepLimit = Math.min(zeroCount / 2, 5 + 2 * level);
        }
        else if (level > 4 && level < 8)
        {
            stepLimit = Math.min(zeroCount / 2, 15 + 4 * level);
        }
        else if (level >= 8)
        {
            stepLimit = Math.min(zeroCount / 2, 25 + 6 * level);
        }

        // The chosen side is kept in initialSide, so every retry starts from the same side.
        startSide = initialSide = PipexMidlet.randomByte(1);
        // viewRows leaves one row spare below the HUD: a 20-pixel HUD gives 300 / 16 - 1 = 17.
        viewCols = 14;
        viewRows = (320 - hudImage.getHeight()) / 16 - 1;
    }

    /**
     * For a new game, level 0 plus loadLevel's increment gives 1. A level restored as level
     * - 1 reloads the same level. gameMode 1 must follow loadLevel, because resetRound sets 0.
     */
    void startLevel(boolean restore)
    {
        level = 0;
        triesLeft = 3;
        score = 0;
        if (restore)
        {
            // Restores only when the stored game is marked resumable. Otherwise play starts at
            // level 1 with 3 tries and no score.
            SettingsStore settings = new SettingsStore();
            if (settings.resumable)
            {
                level = settings.level;
                triesLeft = settings.tries;
                score = settings.score;
            }
        }

        this.loadLevel();
        gameMode = 1;
    }

    /**
     * Advances level and rebuilds everything level-specific. It drops the old arrays and images
     * and asks for a collection before cutting new ones, then generates the board, refills the
     * queue and resets the round. Callers set gameMode afterwards, because resetRound leaves it at
     * 0.
     */
    void loadLevel()
    {
        ++level;
        board = null;
        initialBoard = null;
        cellImages = null;
        floorImage = null;
        flowImages = null;

        try
        {
            System.gc();
        }
        catch (Throwable e)
        {
            // Игнорируем проблемы со сборщиком мусора
        }

        // Image 2 is split into two halves. Variant 1 picks the second half for levels 5 to 9, the
        // same range that changes the background colour in drawBoard.
        Image[] images = PipexMidlet.splitImages(PipexMidlet.images[2], 1, 2);
        int variant;
        if (level >= 5 && level <= 9)
        {
            variant = 1;
        }
        else
        {
            variant = 0;
        }

        cellImages = PipexMidlet.splitImages(images[variant], 5, 1);
        floorImage = PipexMidlet.splitImages(PipexMidlet.images[12], 1, 2)[variant];
        // Head flow strips, also chosen by variant and split in two. drawBoard indexes them by
        // cell value minus 10.
        flowImages = PipexMidlet.splitImages(PipexMidlet.splitImages(PipexMidlet.images[9], 1, 2)[variant], 1, 2);
        generateLevel();
        fillNextPieces();
        resetRound();
    }

    /**
     * Starts or restarts a round on the current level. It restores the generated board, which
     * removes placed pieces, puts the head back, clears the counters and timers, scrolls the view
     * to the cursor and records levelStartScore. The queue of next pieces is kept.
     */
    void resetRound()
    {
        int x;
        for (x = 0; x < initialBoard.length; ++x)
        {
            for (int y = 0; y < initialBoard[0].length; ++y)
            {
                board[x][y] = initialBoard[x][y];
            }
        }

        bonusPhase = false;
        bonusTicks = 0;
        stepCount = 0;
        this.placeStartHead();
        startSide = initialSide;
        flowFrame = 0;
        phase = 1;
        lastTickTime = 0L;
        lastStepTime = 0L;
        // Starts at -1 so the first tick raises it to 0; the alarm then needs 11 ticks before the
        // flow starts.
        alarmCount = -1;
        // Scrolls just far enough to bring the cursor column into view: a cursor at column 16 with
        // 14 view columns gives scrollX 2.
        if (cursorX > viewCols)
        {
            scrollX = cursorX - viewCols;
        }
        else
        {
            scrollX = 0;
        }

        if (cursorY > viewRows)
        {
            scrollY = cursorY - viewRows;
        }
        else
        {
            scrollY = 0;
        }

        gameMode = 0;
        levelStartScore = score;
    }

    /**
     * Puts the head on the middle cell of the block's left or right column and writes head value
     * 10 or 11 there. It aims flowDir outward and places the cursor on the cell the flow will
     * enter first.
     */
    void placeStartHead()
    {
        switch (startSide)
        {
            case 0:
                headX = startX;
                headY = startY + 1;
                cursorX = headX - 1;
                cursorY = headY;
                flowDir = LEFT;
                board[headX][headY] = 10;
                break;
            case 1:
                headX = startX + 2;
                headY = startY + 1;
                cursorX = headX + 1;
                cursorY = headY;
                flowDir = RIGHT;
                board[headX][headY] = 11;
        }
    }

    /**
     * Fills the three-slot queue. placePiece reads the values, and drawHud uses them as sprite
     * columns.
     */
    void fillNextPieces()
    {
        this.nextPieces[0] = PipexMidlet.randomByte(6);
        this.nextPieces[1] = PipexMidlet.randomByte(6);
        this.nextPieces[2] = PipexMidlet.randomByte(6);
    }

    /**
     * Slides the queue forward by one after a placement.
     */
    void shiftNextPieces()
    {
        this.nextPieces[0] = this.nextPieces[1];
        this.nextPieces[1] = this.nextPieces[2];
        this.nextPieces[2] = PipexMidlet.randomByte(6);
    }

    /**
     * -6 or '*' toggles the start screen. -7 or '#' saves a resumable game and leaves, except on
     * the start screen. Game actions have the keypad digits as alternates, and 1, 3, 7 and 9 move
     * diagonally.
     */
    protected void keyPressed(int keyCode)
    {
        if (keyCode != -6 && keyCode != '*')
        {
            if (keyCode != -7 && keyCode != '#')
            {
                int gameAction = this.getGameAction(keyCode);
                // On the overlay, fire or 5 only dismisses it, so the first press does not also
                // place a piece.
                if (startScreen && (gameAction == Canvas.FIRE || keyCode == '5'))
                {
                    startScreen = false;
                    this.repaint();
                    return;
                }

                // Outside play only the 0 key acts. In mode 4 it saves a non-resumable game and
                // shows the score, and in mode 2 resetRound restarts the round. Every other mode
                // just returns to play mode.
                if (gameMode != 0)
                {
                    if (keyCode == '0')
                    {
                        if (gameMode == 4)
                        {
                            saveProgress(false);
                            quitting = true;
                            PipexMidlet.showScore(score, level);
                        }
                        else if (gameMode != 1)
                        {
                            if (gameMode == 2)
                                resetRound();
                        }
                        gameMode = 0;
                    }

                    this.repaint();
                    return;
                }

                if (gameAction == Canvas.RIGHT || keyCode == '6')
                {
                    this.moveCursor(1, 0);
                    this.repaint();
                    return;
                }

                if (gameAction == Canvas.LEFT || keyCode == '4')
                {
                    this.moveCursor(-1, 0);
                    this.repaint();
                    return;
                }

                if (gameAction == Canvas.UP || keyCode == '2')
                {
                    this.moveCursor(0, -1);
                    this.repaint();
                    return;
                }

                if (gameAction == Canvas.DOWN || keyCode == '8')
                {
                    this.moveCursor(0, 1);
                    this.repaint();
                    return;
                }

                if (keyCode == '1')
                {
                    this.moveCursor(-1, -1);
                    this.repaint();
                    return;
                }

                if (keyCode == '3')
                {
                    this.moveCursor(1, -1);
                    this.repaint();
                    return;
                }

                if (keyCode == '7')
                {
                    this.moveCursor(-1, 1);
                    this.repaint();
                    return;
                }

                if (keyCode == '9')
                {
                    this.moveCursor(1, 1);
                    this.repaint();
                    return;
                }

                // Places only where canPlacePiece allows. Vibration follows the midlet's setting
                // when a pending piece is replaced.
                if (gameAction == Canvas.FIRE || keyCode == '5')
                {
                    if (this.canPlacePiece(PipexMidlet.vibrationOn))
                    {
                        this.placePiece();
                    }

                    this.repaint();
                    return;
                }

                this.repaint();
            }
            else
            {
                // Saves a resumable game with the current tries and the round-start score before
                // returning to the menu.
                if (!startScreen)
                {
                    quitting = true;
                    saveProgress(true);
                    PipexMidlet.showMenu();
                }

                return;
            }
        }
        else
        {
            // The soft key toggles the overlay without repainting; the next frame picks up the
            // change.
            if (startScreen)
            {
                startScreen = false;
            }
            else
            {
                startScreen = true;
            }

            return;
        }
    }

    /**
     * Draws in layers: the board, then the cursor outline, then the HUD and any message overlay on
     * top.
     */
    public void paint(Graphics graphics)
    {
        this.drawBoard(graphics);
        this.drawCursor(graphics);
        this.drawHud(graphics);
    }

    /**
     * Each call does at most one tick of each timer. The alarm advances every 1500 - 30 * level
     * ms, 1470 ms at level 1, until it reaches 10. Only then does the flow step, every 1000 - 20 *
     * level ms, or every 320 - 10 * level ms in the bonus phase (980 and 310 at level 1).
     */
    void tickTimers()
    {
        int interval = 1500 - 30 * level;
        if (alarmCount < 10 && System.currentTimeMillis() - lastTickTime > interval)
        {
            ++alarmCount;
            lastTickTime = System.currentTimeMillis();
        }

        if (bonusPhase)
        {
            interval = 320 - 10 * level;
        }
        else
        {
            interval = 1000 - 20 * level;
        }

        if (alarmCount > 9 && System.currentTimeMillis() - lastStepTime > interval)
        {
            stepFlow();
            lastStepTime = System.currentTimeMillis();
        }
    }

    /**
     * True for an empty cell, or for a cell whose value mod 16 is 1 and whose value / 16 is 8 or
     * less; this covers a placed pipe the flow has not entered. A filling pipe has another frame,
     * and a crossing entered horizontally has a type above 8, so both are refused. It vibrates
     * only when asked, so drawCursor can test without a buzz.
     */
    boolean canPlacePiece(boolean vibrate)
    {
        if (board[cursorX][cursorY] == 0)
        {
            return true;
        }
        else
        {
            int pieceType = this.board[this.cursorX][this.cursorY] / 16;
            if (board[cursorX][cursorY] % 16 != 1)
            {
                return false;
            }
            else if (pieceType > 7 && pieceType - 7 != 1)
            {
                return false;
            }
            else
            {
                if (vibrate)
                    vibrate();
                return true;
            }
        }
    }

    /**
     * The cursor may rest on empty cells and on pipes (16 and up), but not on obstacles, the start
     * block or the head.
     */
    boolean isOpenCell(int x, int y)
    {
        if (board[x][y] == 0)
            return true;
        if (board[x][y] < 16)
            return false;
        return true;
    }

    /**
     * Stores the queued piece as type * 16 + 1, where type is the queue value plus 1, except that
     * a value of 6 becomes type 8, so type 7 is never placed. For example, value 2 gives 3 * 16 +
     * 1 = 49 and value 6 gives 129.
     */
    void placePiece()
    {
        int bump = 0;
        if (nextPieces[0] == 6)
        {
            bump = 1;
        }
        board[cursorX][cursorY] = (nextPieces[0] + 1 + bump) * 16 + 1;
        this.shiftNextPieces();
        this.repaint();
    }

    void loseTry()
    {
        // No try is lost while the bonus phase runs. Otherwise the last try ends the game (mode
        // 4), and any earlier loss offers a retry (mode 2).
        if (!bonusPhase)
        {
            --triesLeft;
            if (triesLeft <= 0)
            {
                gameMode = 4;
            }
            else
            {
                gameMode = 2;
            }

        }
    }

    /**
     * This is not a pure test: a cell below 16 (empty, obstacle, start block or head) also costs a
     * try.
     */
    boolean isPipeCell(int cell)
    {
        if (cell < 16)
        {
            loseTry();
            return false;
        }
        return true;
    }

    /**
     * Moves the head one cell in flowDir if that cell's pipe accepts the entry side, and turns
     * flowDir at corners. Connections by type: 1 left-right, 2 top-bottom, 3 right-top, 4
     * left-top, 5 left-bottom, 6 right-bottom. Type 7 and up pass straight on either axis. Any
     * other pipe, or a cell below 16, calls loseTry.
     */
    boolean advanceFlow()
    {
        int x = headX;
        int y = headY;
        int type;
        // Moving left enters a cell from its right side, so only types 1, 3 and 6 connect. A
        // corner turns flowDir here, before stepFlow picks the fill frames. The obstacle border
        // fails isPipeCell, so the head never steps past the array edge.
        switch (this.flowDir)
        {
            case LEFT:
                --x;
                type = this.board[x][y] / 16;
                if (!this.isPipeCell(this.board[x][y]))
                {
                    return false;
                }

                switch (type)
                {
                    case 1:
                        break;
                    case 3:
                        flowDir = UP;
                        break;
                    case 6:
                        flowDir = DOWN;
                        break;
                    default:
                        if (type < 7)
                        {
                            loseTry();
                            return false;
                        }
                }
                break;
            case RIGHT:
                ++x;
                type = this.board[x][y] / 16;
                if (!this.isPipeCell(this.board[x][y]))
                {
                    return false;
                }

                switch (type)
                {
                    case 1:
                        break;
                    case 4:
                        flowDir = UP;
                        break;
                    case 5:
                        flowDir = DOWN;
                        break;
                    default:
                        if (type < 7)
                        {
                            loseTry();
                            return false;
                        }
                }
                break;
            case UP:
                --y;
                type = this.board[x][y] / 16;
                if (!this.isPipeCell(this.board[x][y]))
                {
                    return false;
                }

                switch (type)
                {
                    case 2:
                        break;
                    case 5:
                        flowDir = LEFT;
                        break;
                    case 6:
                        flowDir = RIGHT;
                        break;
                    default:
                        if (type < 7)
                        {
                            loseTry();
                            return false;
                        }
                }
                break;
            case DOWN:
                ++y;
                type = this.board[x][y] / 16;
                if (!this.isPipeCell(this.board[x][y]))
                {
                    return false;
                }

                switch (type)
                {
                    case 2:
                        break;
                    case 3:
                        flowDir = RIGHT;
                        break;
                    case 4:
                        flowDir = LEFT;
                        break;
                    default:
                        if (type < 7)
                        {
                            loseTry();
                            return false;
                        }
                }
        }

        // Head and phase change only on success. On failure outside the bonus phase, loseTry has
        // already set gameMode, which stops tickTimers.
        this.headX = x;
        this.headY = y;
        // Phase 2, because entering the cell is its first fill stage.
        phase = 2;
        return true;
    }

    /**
     * Advances the head cell one fill stage per call. Phases 1 to 4 just advance; phase 5 moves to
     * the next cell via advanceFlow and checks the step limit. It then adds one point, or one
     * bonus tick in the bonus phase, and writes the new fill frame. Each later cell takes four
     * calls, because advanceFlow resets phase to 2.
     */
    void stepFlow()
    {
        int cell;
        switch (phase)
        {
            case 1:
                phase = 2;
                break;
            case 2:
                phase = 3;
                break;
            case 3:
                phase = 4;
                break;
            case 4:
                phase = 5;
                break;
            case 5:
                // When the next cell does not connect, advanceFlow has already called loseTry,
                // and before the target that cost a try, so this just stops. In the bonus phase
                // no try is lost. bonusPhase is cleared, and the increment below pushes stepCount
                // past stepLimit, which finishes the level.
                if (!this.advanceFlow())
                {
                    if (bonusPhase)
                    {
                        bonusPhase = false;
                    }
                    else
                    {
                        return;
                    }
                }

                ++stepCount;
                // Reaching the limit exactly turns on the bonus phase; the flow keeps going and
                // tries are no longer lost.
                if (stepCount == stepLimit)
                {
                    bonusPhase = true;
                }
                else if (stepCount >= stepLimit && !bonusPhase)
                {
                    // Level cleared: the level number and the bonus ticks join the score, so level
                    // 4 with 12 bonus ticks adds 16. After level 15 the game ends in mode 3
                    // instead of loading.
                    score += level + bonusTicks;
                    if (level < 15)
                    {
                        loadLevel();
                        System.out.println("c");
                        gameMode = 1;
                    }
                    else
                    {
                        gameMode = 3;
                    }

                    // Returns before the frame update, because loadLevel has replaced the board.
                    return;
                }
        }

        if (bonusPhase)
        {
            ++bonusTicks;
        }
        else
        {
            ++score;
        }

        // Клетка хранится как тип трубы * 16 + кадр заполнения
        cell = this.board[this.headX][this.headY];
        int frame;
        switch (cell)
        {
            // Head cells keep their value 10 or 11; only flowFrame changes, from 0 at phase 1 up
            // to 4 at phase 5.
            case 10:
            case 11:
                switch (phase)
                {
                    case 1:
                        flowFrame = 0;
                        break;
                    case 2:
                        flowFrame = 1;
                        break;
                    case 3:
                        flowFrame = 2;
                        break;
                    case 4:
                        flowFrame = 3;
                        break;
                    case 5:
                        flowFrame = 4;
                }

                return;
            // Chosen by the outgoing flowDir: phases 2 to 4 give frames 2 to 4 for one direction
            // through the pipe and 5 to 7 for the other, and phase 5 gives 8. For example, a type
            // 1 pipe flowing LEFT at phase 3 becomes 16 + 6 = 22.
            default:
                boolean crossing = false;
                int type = cell / 16;
                frame = 0;
                switch (phase)
                {
                    case 1:
                        frame = 1;
                        break;
                    case 2:
                        if (type == 1)
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 5;
                                    break;
                                case RIGHT:
                                    frame = 2;
                            }
                        }
                        else if (type == 2)
                        {
                            switch (flowDir)
                            {
                                case UP:
                                    frame = 5;
                                    break;
                                case DOWN:
                                    frame = 2;
                            }
                        }
                        else if (type == 3)
                        {
                            switch (flowDir)
                            {
                                case RIGHT:
                                    frame = 2;
                                    break;
                                case UP:
                                    frame = 5;
                            }
                        }
                        else if (type == 4)
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 5;
                                    break;
                                case UP:
                                    frame = 2;
                            }
                        }
                        else if (type == 5)
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 5;
                                    break;
                                case DOWN:
                                    frame = 2;
                            }
                        }
                        else if (type == 6)
                        {
                            switch (flowDir)
                            {
                                case RIGHT:
                                    frame = 2;
                                    break;
                                case DOWN:
                                    frame = 5;
                            }
                        }
                        else
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 5;
                                    crossing = true;
                                    break;
                                case RIGHT:
                                    frame = 2;
                                    crossing = true;
                                    break;
                                case UP:
                                    frame = 5;
                                    break;
                                case DOWN:
                                    frame = 2;
                            }
                        }
                        break;
                    case 3:
                        if (type == 1)
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 6;
                                    break;
                                case RIGHT:
                                    frame = 3;
                            }
                        }
                        else if (type == 2)
                        {
                            switch (flowDir)
                            {
                                case UP:
                                    frame = 6;
                                    break;
                                case DOWN:
                                    frame = 3;
                            }
                        }
                        else if (type == 3)
                        {
                            switch (flowDir)
                            {
                                case RIGHT:
                                    frame = 3;
                                    break;
                                case UP:
                                    frame = 6;
                            }
                        }
                        else if (type == 4)
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 6;
                                    break;
                                case UP:
                                    frame = 3;
                            }
                        }
                        else if (type == 5)
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 6;
                                    break;
                                case DOWN:
                                    frame = 3;
                            }
                        }
                        else if (type == 6)
                        {
                            switch (flowDir)
                            {
                                case RIGHT:
                                    frame = 3;
                                    break;
                                case DOWN:
                                    frame = 6;
                            }
                        }
                        else
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 6;
                                    crossing = true;
                                    break;
                                case RIGHT:
                                    frame = 3;
                                    crossing = true;
                                    break;
                                case UP:
                                    frame = 6;
                                    break;
                                case DOWN:
                                    frame = 3;
                            }
                        }
                        break;
                    case 4:
                        if (type == 1)
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 7;
                                    break;
                                case RIGHT:
                                    frame = 4;
                            }
                        }
                        else if (type == 2)
                        {
                            switch (flowDir)
                            {
                                case UP:
                                    frame = 7;
                                    break;
                                case DOWN:
                                    frame = 4;
                            }
                        }
                        else if (type == 3)
                        {
                            switch (flowDir)
                            {
                                case RIGHT:
                                    frame = 4;
                                    break;
                                case UP:
                                    frame = 7;
                            }
                        }
                        else if (type == 4)
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 7;
                                    break;
                                case UP:
                                    frame = 4;
                            }
                        }
                        else if (type == 5)
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 7;
                                    break;
                                case DOWN:
                                    frame = 4;
                            }
                        }
                        else if (type == 6)
                        {
                            switch (flowDir)
                            {
                                case RIGHT:
                                    frame = 4;
                                    break;
                                case DOWN:
                                    frame = 7;
                            }
                        }
                        else
                        {
                            switch (flowDir)
                            {
                                case LEFT:
                                    frame = 7;
                                    crossing = true;
                                    break;
                                case RIGHT:
                                    frame = 4;
                                    crossing = true;
                                    break;
                                case UP:
                                    frame = 7;
                                    break;
                                case DOWN:
                                    frame = 4;
                            }
                        }
                        break;
                    case 5:
                        if (type > 7 && (flowDir == LEFT || flowDir == RIGHT))
                        {
                            crossing = true;
                        }

                        frame = 8;
                }

                // A crossing entered horizontally keeps its stage in the type instead: type
                // becomes 7 + frame, and the low bits keep the vertical frame. For example, 129
                // flowing RIGHT at phase 2 becomes 9 * 16 + 1 = 145, and reaches type 15 at phase
                // 5. Vertical flow writes the frame normally and keeps the type, so both
                // directions stay recorded.
                if (type > 7 && crossing)
                {
                    type = 7 + frame;
                    frame = cell & 15;
                }

                this.board[this.headX][this.headY] = type * 16 + frame;
        }
    }

    /**
     * Moves one cell on each given axis. The target must pass isOpenCell, and each axis is applied
     * only if it stays inside the border ring, so a diagonal against the edge slides along it. The
     * view scrolls by one cell when the cursor leaves it.
     */
    void moveCursor(int dx, int dy)
    {
        int newX = cursorX + dx;
        int newY = cursorY + dy;
        if (!isOpenCell(newX, newY))
        {
            return;
        }
        else
        {
            boolean moved = false;
            if (newX > 0 && newX < this.board.length - 1)
            {
                moved = true;
                cursorX = newX;
                // With 14 view columns and scrollX 0, moving to column 14 gives 14 - 0 >= 14, so
                // scrollX becomes 1.
                if (dx > 0 && cursorX - scrollX >= viewCols)
                {
                    ++scrollX;
                }

                // This reduces to cursorX <= scrollX: the view scrolls left once the cursor
                // reaches or passes the first visible column.
                if (dx < 0 && cursorX + viewCols <= scrollX + viewCols)
                {
                    --scrollX;
                }
            }

            if (newY > 0 && newY < this.board[0].length - 1)
            {
                moved = true;
                cursorY = newY;
                if (dy > 0 && cursorY - scrollY >= viewRows)
                {
                    ++scrollY;
                }

                if (dy < 0 && cursorY + viewRows <= scrollY + viewRows)
                {
                    --scrollY;
                }
            }

            if (moved)
            {
                this.repaint();
            }

        }
    }

    /**
     * Clears the screen to a level colour, then makes two passes over the visible cells. The first
     * pass draws the floor under the start block, the obstacles and the head strips, with
     * cellImages[0] as ground under empty cells and pipes. The second pass draws pipe sprites for
     * every cell of 16 and up.
     */
    void drawBoard(Graphics graphics)
    {
        if (this.level >= 5 && this.level <= 9)
        {
            graphics.setColor(244, 180, 124);
        }
        else
        {
            graphics.setColor(67, 124, 12);
        }

        graphics.fillRect(0, 0, 240, 320);
        // Before the first level loads, only the background is drawn.
        if (this.board == null)
        {
            return;
        }
        else
        {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(this.floorImage, boardOriginX + (startX - this.scrollX) * 16, boardOriginY + hudImage.getHeight() + (startY - this.scrollY) * 16, 20);
            // Draws two cells beyond the view so partial cells at the screen edge are filled,
            // clamped to the board size.
            int maxX = Math.min(this.board.length, this.scrollX + viewCols + 2);
            int maxY = Math.min(this.board[0].length, this.scrollY + viewRows + 2);

            int col;
            int row;
            int px;
            int py;
            Image image;
            for (col = this.scrollX; col < maxX; ++col)
            {
                for (row = this.scrollY; row < maxY; ++row)
                {
                    px = boardOriginX + (col - this.scrollX) * 16;
                    py = boardOriginY + hudImage.getHeight() + (row - this.scrollY) * 16;
                    // Clipping to the cell lets a whole sprite strip be drawn at an offset so that
                    // only one frame shows.
                    graphics.setClip(px, py, 16, 16);
                    image = this.cellImages[0];
                    if (this.board[col][row] > 0 && this.board[col][row] < 10)
                    {
                        image = this.cellImages[this.board[col][row]];
                    }
                    else if (this.board[col][row] >= 10 && this.board[col][row] < 14)
                    {
                        // Shifts the head strip left by flowFrame cells; for example, frame 3
                        // shows the fourth 16-pixel column.
                        graphics.drawImage(this.flowImages[this.board[col][row] - 10], px - this.flowFrame * 16, py, 20);
                        continue;
                    }
                    else if (this.board[col][row] >= 14 && this.board[col][row] < 16)
                    {
                        continue;
                    }

                    graphics.drawImage(image, px, py, 20);
                }
            }

            for (col = this.scrollX; col < maxX; ++col)
            {
                for (row = this.scrollY; row < maxY; ++row)
                {
                    // images[11] has one column per fill frame and one row per type. Types 7 and
                    // up draw two layers: row 1 at the vertical frame, then row 6 at column type -
                    // 8 for the horizontal stage. For example, 145 draws column 0 of row 1 and
                    // column 1 of row 6, and 49 draws column 0 of row 2.
                    if (this.board[col][row] / 16 > 0)
                    {
                        px = boardOriginX + (col - this.scrollX) * 16;
                        py = boardOriginY + hudImage.getHeight() + (row - this.scrollY) * 16;
                        graphics.setClip(px, py, 16, 16);
                        int pieceType = this.board[col][row] / 16;
                        int frame = this.board[col][row] % 16;
                        if (pieceType >= 7)
                        {
                            graphics.drawImage(PipexMidlet.images[11], px - (frame - 1) * 16, py - 16, 20);
                            graphics.drawImage(PipexMidlet.images[11], px - (pieceType - 7 - 1) * 16, py - 96, 20);
                        }
                        else
                        {
                            graphics.drawImage(PipexMidlet.images[11], px - (frame - 1) * 16, py - (pieceType - 1) * 16, 20);
                        }
                    }
                }
            }

        }
    }

    /**
     * Outlines the cursor cell and overlays images[3] where a piece cannot be placed, testing with
     * vibration off.
     */
    void drawCursor(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0, 0, 0);
        int x = boardOriginX + (cursorX - scrollX) * 16;
        int y = boardOriginY + hudImage.getHeight() + (cursorY - scrollY) * 16;
        graphics.drawRect(x, y, CURSOR_SIZE, CURSOR_SIZE);
        if (!canPlacePiece(false))
        {
            graphics.drawImage(PipexMidlet.images[3], x, y, 20);
        }
    }

    /**
     * Draws the HUD image, counters, progress bar, queue and alarm, then the message overlay. In
     * mode 3, painting also saves the finished game and opens the credits, so the end of the game
     * is handled here rather than in stepFlow.
     */
    void drawHud(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(hudImage, 0, 0, 20);

        // Shows triesLeft - 1, so the last try shows 0.
        PipexMidlet.drawDigits(triesLeft - 1, 1, graphics, PipexMidlet.images[8], triesX, counterY, 0);

        // The shown score includes bonus ticks before they are added to score at the end of the
        // level.
        PipexMidlet.drawDigits(score + bonusTicks, 4, graphics, PipexMidlet.images[8], scoreX, counterY, 0);

        if (gameMode != 1 && !bonusPhase)
        {
            // Progress adds 20 per phase within the current cell. For example, stepCount 3, phase
            // 3 and stepLimit 10 give (300 + 40) / 10 = 34, capped at 99.
            int percent = Math.min(99, (stepCount * 100 + (phase - 1) * 20) / stepLimit);

            graphics.setClip(barIconX, barIconY, PipexMidlet.images[19].getWidth() - 1, PipexMidlet.images[19].getHeight());
            // The bar sprite slides left by (100 - percent + 14) / 2 pixels, which is 40 at 34
            // percent, inside a clip one pixel narrower than the image.
            graphics.drawImage(PipexMidlet.images[19], barIconX - (100 - percent + 14) / 2, barIconY, 20);

            PipexMidlet.drawDigits(percent, 2, graphics, PipexMidlet.images[6], barX, barY, 15);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(PipexMidlet.images[10], barX + 12, barY + 1, 20);
        }
        else
        {
            // During the level intro or the bonus phase, a fixed section of images[6] replaces the
            // percent digits.
            graphics.setClip(barX, barY, 15, 7);
            graphics.drawImage(PipexMidlet.images[6], barX - 60, barY, 20);
        }

        int slotX = 2;
        int slotY = 4;
        // Queue sprites are square cells a third of the sheet's height. Each slot uses its own row
        // and picks its column by piece value.
        int slotSize = PipexMidlet.images[4].getHeight() / 3;
        graphics.setClip(slotX, slotY, slotSize, slotSize);
        graphics.drawImage(PipexMidlet.images[4], slotX - nextPieces[0] * slotSize, slotY, 20);

        int slot2X = bigScreen ? 18 : 12;
        graphics.setClip(slot2X, slotY, slotSize, slotSize);
        graphics.drawImage(PipexMidlet.images[4], slot2X - nextPieces[1] * slotSize, slotY - slotSize, 20);

        int slot3X = bigScreen ? 34 : 22;
        graphics.setClip(slot3X, slotY, slotSize, slotSize);
        graphics.drawImage(PipexMidlet.images[4], slot3X - nextPieces[2] * slotSize, slotY - slotSize * 2, 20);

        // The alarm strip has one 13-pixel frame per count. At -1 the offset is +13, so nothing
        // shows inside the clip.
        if (alarmCount <= 9)
        {
            graphics.setClip(0, 320 - PipexMidlet.images[0].getHeight(), 13, PipexMidlet.images[0].getHeight());
            graphics.drawImage(PipexMidlet.images[0], -alarmCount * 13, 320 - PipexMidlet.images[0].getHeight(), 20);
        }

        graphics.setClip(0, 0, 240, 320);

        // Overlay text: the start screen, the level intro and the retry screen show two lines, and
        // game over shows one. Every screen except the start screen adds the continue hint.
        if (gameMode != 0 || startScreen)
        {
            String line1 = "";
            String line2 = null;
            String hint = null;
            if (startScreen)
            {
                line1 = "нажми 5";
                line2 = "Этап :" + level;
            }
            else
            {
                switch (gameMode)
                {
                    case 1:
                        line1 = "Этап - " + level;
                        line2 = "сегментов в трубе - " + stepLimit;
                        break;
                    case 2:
                        line1 = "Пробуй заново!";
                        line2 = "сегментов в трубе - " + stepLimit;
                        break;
                    case 3:
                        // Painting this state saves the finished game, stops the loop and leaves
                        // for the credits screen without drawing any text.
                        saveProgress(false);
                        quitting = true;
                        PipexMidlet.showCredits(score, level);
                        return;
                    case 4:
                        line1 = "Ты проиграл, лузер!";
                    default:
                }

                hint = "жми 0 - продолжить";
            }

            graphics.setFont(titleFont);
            // Centres line1 horizontally and the two-line block vertically; for example, a
            // 20-pixel font puts it at (320 - 40) / 2 = 140.
            int textX = (240 - this.titleFont.stringWidth(line1)) / 2;
            int textY = (320 - 2 * this.titleFont.getHeight()) / 2;
            PipexMidlet.drawShadowText(line1, graphics, textX, textY);
            if (line2 != null)
            {
                graphics.setFont(smallFont);
                PipexMidlet.drawShadowText(line2, graphics, (240 - this.smallFont.stringWidth(line2)) / 2, textY + this.titleFont.getHeight());
            }

            if (hint != null)
            {
                graphics.setFont(smallFont);
                PipexMidlet.drawShadowText(hint, graphics, (240 - this.smallFont.stringWidth(hint)) / 2, 320 - this.smallFont.getHeight() - 5);
            }

        }
    }
}
