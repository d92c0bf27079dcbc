/*
 * Shows the local high-score tables of a MIDP game on a full-screen canvas, lets the player type a
 * name and password with multi-tap keys, stores each table in its own record store, and exchanges
 * rows with a score server over HTTP. insertScore adds a local row and opens the name editor.
 * keyPressed then drives a state machine whose states paintState draws. setState picks the message
 * text and starts the animation thread. startValidation and the update thread run validate,
 * submitScore and syncRemote off the UI thread; their results land in the per-row arrays and are
 * saved with saveTables. All row access, saving and server table names go through tableIndex. The
 * UI thread and the worker threads both read and write that index, selectedRow and state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Also serves as the animation Runnable: setState hands this object to a new Thread whose run loop
 * repaints until workerThread is replaced. The network work runs on separate anonymous threads
 * that call setState and redraw themselves.
 */
public class ScoreCanvas extends GameCanvas implements Runnable {
    public static final String DEFAULT_TAG = "S";

    /**
     * Row indices run 0..LAST_ROW and each table holds ROW_COUNT rows in descending score order;
     * NONE marks an absent row id, rank or record id.
     */
    public static final int LAST_ROW = 8;
    public static final int ROW_COUNT = 9;
    /**
     * Threshold of local rows: with fewer than this, canInsert accepts any positive score and
     * insertRow gives up a default row instead of the bottom one.
     */
    public static final int MIN_FILLED = 3;
    public static final int NONE = -1;

    private Graphics canvasGraphics = null;
    private Thread workerThread = null;
    private Font font = null;
    private Vector lines = null;
    private ScorePainter host = null;

    /**
     * Edit buffers for the two fields. startEdit replaces them, startValidation reads them, and
     * keyPressed copies the name back into the selected row.
     */
    StringBuffer nameText = new StringBuffer();
    StringBuffer passwordText = new StringBuffer();
    /**
     * Flipped every 500 ms by run while a field is being edited, which makes the caret blink.
     */
    private boolean cursorOn = false;

    private boolean fitsOnScreen = false;
    private String letters = null;
    private String gameName = null;

    public static final int STATE_NAME_INPUT = 0;
    public static final int STATE_PASSWORD_INPUT = 1;
    public static final int STATE_LIST = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_SAVING = 5;
    public static final int STATE_NO_CONNECTION = 6;
    public static final int STATE_WRONG_PASSWORD = 7;
    public static final int STATE_WAITING = 8;

    private static final int FIELD_NAME = 0;
    private static final int FIELD_PASSWORD = 1;

    /**
     * Either FIELD_NAME or FIELD_PASSWORD; selects the buffer that typeLetter and backspace change
     * and the field that paints the caret.
     */
    public int editField = 0;

    /**
     * Current table. Every row-array access, the record store name and the server table name use
     * this index, so code that walks all tables sets it before calling loadTables or saveTables.
     */
    int tableIndex = 0;
    /**
     * Length of the buffer being edited. The caret stays at the end of the text, so typing appends
     * and backspace removes the last character.
     */
    private int caretPos = 0;
    /**
     * Highlighted row in the list. insertRow moves it to the row it fills, and startValidation
     * submits this row.
     */
    int selectedRow = 0;
    /**
     * Position inside the current multi-tap letter group, reset to 0 whenever a new character
     * starts.
     */
    private int letterIndex = 0;

    private int tableCount = 0;  // number of tables managed by this canvas
    public int lineHeight = 0;
    public int nameLabelY = 0, nameLabelX = 0, nameLabelColor = 0, nameFieldY = 0, nameFieldX = 0, fieldWidth = 0, spare2 = 0;
    public int pwdLabelY = 0, pwdLabelX = 0, pwdLabelColor = 0, pwdFieldY = 0, pwdFieldX = 0, pwdFieldWidth = 0, spare3 = 0;

    /**
     * One of the STATE_ constants, written by the UI thread and by network threads through
     * setState.
     */
    private int state = STATE_NAME_INPUT;
    public int canvasWidth = 0, canvasHeight = 0;
    /**
     * Horizontal offset of the busy strip; run advances it from 0 to 2*cellSize-1 and then wraps
     * it, which shifts the checker pattern by one full on/off pair.
     */
    private int scrollPhase = 0;
    /**
     * Rectangle of the busy-indicator strip, computed at the end of the constructor;
     * highlightColor fills its cells.
     */
    public int clipX = 0, clipY = 0, clipWidth = 0, highlightColor = 0x00ffffff;

    private int cellSize = 0;  // multiple of 5, a column and a row
    private int spare1 = 0;
    // score tables scroll area
    private int maxVisibleRows = 5, viewX = 0, viewY = 0, viewWidth = 0, viewHeight = 0;
    /**
     * Label index for the list's left soft key; insertScore switches it from BACK_LABEL to
     * OK_LABEL.
     */
    private int leftLabelIndex = 0;
    
    // name an password editor
    private long lastKeyTime = 0; // time of last letter keypress in field editor serves to determine whether to begin new character or not


    // data arrays
    // Note: array's indexes points at rows
    private int[][] rowIds = null;
    /**
     * Displayed rank per row, or NONE for a local row at the bottom that sits under the ellipsis
     * and whose rank syncRemote asks the server for.
     */
    private int[][] ranks = null;
    private boolean[][] filled = null;  // true for local values
    boolean[][] sent = null;  // true means it recently received from server or submitted
    /**
     * Name and password per row; passwords stay empty for rows that came from the server.
     */
    String[][] names = null;
    String[][] passwords = null;
    private int[][] scores = null;

    // stores owner's name
    private static String ownerName = "";


    // dependant resources
    public static int
            NICK_PROMPT = 0,
            PASSWORD_PROMPT = 1,
            OK_LABEL = 2,
            DELETE_LABEL = 3,
            SEND_LABEL = 4,
            PASSWORD_FOR_NICK_PROMPT = 5,
            CHECKING_LABEL = 6,
            NO_CONNECTION_TEXT = 7,
            WRONG_PASSWORD_TEXT = 8,
            SENDING_LABEL = 9,
            BACK_LABEL = 10,
            UPDATE_LABEL = 11,
            CONNECTING_LABEL = 12;

    /**
     * Soft-key and message texts, indexed by the static index constants above.
     */
    private static String[] labels = {
        "Введи ник",
        "Введи пароль",
        "OK",
        "Удалить",
        "Послать",
        "Введи пароль для ника",
        "Проверка Данных",
        "Нет соединения. Сервер временно недоступен. Попробуйте позже.",
        "Пароль неверный! Повторите!",
        "Отсылка рекорда. Ждите...",
        "Назад",
        "Обнов.",
        "Соединение",
    };

    // URL prefix of the associated score script
    private static String SERVER_URL = "http://scores.example/scoreservice.php?a=";

    // following prefixes are received from web server
    // OK add prefix needs to be followed by integer id
    private static String OK_PREFIX = "ss:OK", NO_PREFIX = "ss:NO", ERROR_PREFIX = "ss:ER";

    // prefix of the record store names, followed by the table index
    private static final String STORE_PREFIX = "HS";
    /**
     * Record id inside each table's record store. It stays NONE until loadTables finds a record or
     * saveTables adds the first one.
     */
    private int[] recordIds = null;

    /**
     * Counts local rows (filled true) in the current table; insertRow and syncRemote use the count
     * to decide how many rows may be replaced.
     */
    private int countFilled() {
        int cnt = 0;
        for (int r = LAST_ROW; r >= 0; r--) {
            if (filled[tableIndex][r])
                cnt++;
        }
        return cnt;
    }

    /**
     * A positive score qualifies if it beats the last row or if fewer than MIN_FILLED rows are
     * local. For example, with the default scores 90..10, a score of 15 passes because it beats
     * 10, and a score of 5 passes only while fewer than 3 rows are local.
     */
    public boolean canInsert(int score) {
        return (scores[tableIndex][LAST_ROW] < score || countFilled() < MIN_FILLED) && score > 0;
    }


    /**
     * Constructor
     */
    public ScoreCanvas(String gameName, ScorePainter host, Font font, int tableCount, int viewX, int viewY, int viewWidth, int viewHeight, int canvasWidth, int canvasHeight) {
        // false leaves key events flowing to keyPressed instead of suppressing game-key events.
        super(false);
        this.setFullScreenMode(true);
        this.gameName = gameName;
        this.host = host;
        this.font = font;
        // Assigned directly rather than through setState, so no animation thread starts during
        // construction.
        state = ScoreCanvas.STATE_LIST;
        this.tableCount = tableCount;

        this.viewX = viewX;
        this.viewY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        leftLabelIndex = BACK_LABEL;
        letters = "";
        // Integer division makes this a multiple of 5. For example, a width of 176 gives 176/50 =
        // 3, times 5 = 15; a width of 240 gives 20.
        cellSize = getWidth() / 50 * 5;

        recordIds = new int[tableCount];
        rowIds = new int[tableCount][ROW_COUNT];
        ranks = new int[tableCount][ROW_COUNT];
        filled = new boolean[tableCount][ROW_COUNT];
        sent = new boolean[tableCount][ROW_COUNT];
        names = new String[tableCount][ROW_COUNT];
        passwords = new String[tableCount][ROW_COUNT];
        scores = new int[tableCount][ROW_COUNT];

        // initialize rows
        for (int i = 0; i < tableCount; i++) {
            recordIds[i] = NONE;
            for (int j = 0; j < ROW_COUNT; j++) {
                rowIds[i][j] = NONE;
                // Default rows get ranks 1..9, a placeholder name and scores 90 down to 10 (row 0
                // = 90, row 8 = 10). They are non-local and marked sent, so the list offers Update
                // rather than Send for them.
                ranks[i][j] = j + 1;
                names[i][j] = "SECLUB";
                passwords[i][j] = "";
                scores[i][j] = (9 - j) * 10;
                filled[i][j] = false;
                sent[i][j] = true;
            }
        }

        /*
        Note:
        The viewX, viewY, viewWidth, viewHeight arguments define relative offset and size of the canvas that should be used
        for painting the visible portion of borders
        */

        // load saved tables
        loadTables();
        // other tables
        for (int i = 1; i < tableCount; i++) {
            // loadTables works on tableIndex, so each table is selected in turn; on failure
            // loadTables saves that table's defaults. The index is reset to 0 afterwards.
            tableIndex = i;
            loadTables();
        }
        tableIndex = 0;


        // An edit box is one font line plus the edit border on both sides.
        lineHeight = font.getHeight() + host.getBorderEditSize() * 2;

        // default placement of nick and password field
        setNameX(10);
        setNameY(0);
        setPasswordX(10);
        // First pass stacks the fields from the top: name label, name box, password label,
        // password box. This gives the total height that is tested below.
        setPasswordY(nameFieldY + lineHeight);

        // check bottom
        int bottomY = pwdFieldY + lineHeight;
        // If the stack ends above the view's bottom, the spare height is split into thirds. For
        // example, with font height 12 and border 2, lineHeight is 16 and bottomY is 56. A view
        // from 0 to 200 gives splitter 48, so the name label sits at 48 and the password label at
        // 96+16+12 = 124.
        if (bottomY < viewY + viewHeight) {
            // everything fits on the screen
            int splitter = (viewY + viewHeight - bottomY) / 3;
            setNameY(splitter);
            setPasswordY(splitter * 2 + lineHeight + font.getHeight());
        } else {
            fitsOnScreen = true;
        }


        nameLabelColor = 0x00ffffff;
        fieldWidth = canvasWidth - 20;
        pwdLabelColor = 0x00ffffff;
        pwdFieldWidth = canvasWidth - 20;

        // scrolling message
        clipX = cellSize + 2;
        // The strip sits 2*cellSize+2 above the canvas bottom and is inset cellSize+2 from the
        // left, with a width that leaves the same margin on the right.
        clipY = canvasHeight - cellSize * 2 - 2;
        clipWidth = canvasWidth - cellSize * 2 - 4;
    }

    
    /**
     * Inserts artificial record for entering new name and sending it
     */
    public void insertScore(int score) {
        // Does nothing if the score does not qualify.
        if (canInsert(score)) {
            setState(STATE_NAME_INPUT);
            // Inserts a local, unsent row carrying the remembered owner name. insertRow sets
            // selectedRow to this row, so the editor below starts from its values.
            insertRow(NONE, ownerName, "", score, true, false);  // insert record
            startEdit(names[tableIndex][selectedRow], passwords[tableIndex][selectedRow], FIELD_NAME);  // sets the fields
            leftLabelIndex = OK_LABEL;
        }
    }

    
    /**
     * Displays component foreground
     */
    public void redraw() {
        // Paints the current state into the GameCanvas off-screen buffer and flushes it; it is
        // called from the UI thread, the animation thread and the network threads.
        canvasGraphics = getGraphics();
        paintState(canvasGraphics);
        flushGraphics();
    }

    private void paintState(Graphics canvasGraphics) {
        switch (state) {
            case STATE_CONNECTING:
            case STATE_WAITING:
            case STATE_SAVING:
                host.paintScoreBackground(canvasGraphics, this);
                drawMessage(canvasGraphics);

                // paint scrolling cells
                canvasGraphics.setClip(clipX, clipY, clipWidth, cellSize);
                // Every other cell across the strip is filled, starting scrollPhase pixels to the
                // right. As run increases the phase, the checker pattern appears to slide; the
                // clip keeps the cells inside the strip.
                boolean on = true;
                canvasGraphics.setColor(highlightColor);
                for (int i = 0; i <= canvasWidth / cellSize; i++) {
                    if (on) {
                        canvasGraphics.fillRect(scrollPhase + i * cellSize, clipY, cellSize, cellSize);
                    }
                    on = (!on);
                }
                break;
            case STATE_ERROR:
            case STATE_NO_CONNECTION:
            case STATE_WRONG_PASSWORD:
                host.paintScoreBackground(canvasGraphics, this);
                // textove spravy
                drawMessage(canvasGraphics);
                break;
            case STATE_NAME_INPUT:
            case STATE_PASSWORD_INPUT:
                // background painting
                host.paintScoreBackground(canvasGraphics, this);

                canvasGraphics.setFont(font);
                // Only the field being edited gets the blinking caret; the password field is drawn
                // only in STATE_PASSWORD_INPUT.
                paintNameField(canvasGraphics, editField == FIELD_NAME);
                if (state == STATE_PASSWORD_INPUT) {
                    canvasGraphics.setFont(font);
                    paintPasswordField(canvasGraphics, editField == FIELD_PASSWORD);
                }
                // softkeys editor
                host.paintLeftButton(canvasGraphics, labels[OK_LABEL], this);
                // The right soft key reads Back on an empty field and Delete otherwise, matching
                // how keyPressed treats key -7.
                host.paintRightButton(canvasGraphics, labels[caretPos == 0 ? BACK_LABEL : DELETE_LABEL], this);
                break;
            case STATE_LIST:
                host.paintScoreBackground(canvasGraphics, this);
                // tabulka skore
                paintScoreTable(canvasGraphics);
                break;
        }
    }


    private void paintScoreTable(Graphics canvasGraphics) {
        // viewport offset
        int rowHeight = (host.getBorderScoreItemSize() * 2 + font.getHeight());
        // The name column leaves room for a rank of up to three digits, right-aligned 3 pixels
        // before nameX.
        int nameX = host.getBorderScoreItemSize() + font.stringWidth("999") + 3;
        int scrollOffset = 0;
        // scroll only if necessary, better do not override determined viewport offset
        if (rowHeight * (selectedRow + 1) > viewHeight) {
            scrollOffset += viewHeight - rowHeight * (selectedRow + 1);
        }
        canvasGraphics.translate(viewX, viewY + scrollOffset);

        // content
        canvasGraphics.setFont(font);
        // After the translation, a clip at y = -scrollOffset lands back on the fixed view
        // rectangle on screen.
        canvasGraphics.setClip(0, -scrollOffset, viewWidth, viewHeight);
        boolean ellipsisPainted = false;
        boolean cursorAtEllipsis = false;

        for (int i = 0; i < ROW_COUNT; i++) {
            int rowY = rowHeight * i;
            // The first row whose successor has no rank, or a rank more than one higher, is drawn
            // as "..." in place of its own content. The rows below it are the local rows shown
            // without a position.
            if (!ellipsisPainted && i < LAST_ROW && (ranks[tableIndex][i + 1] == NONE || ranks[tableIndex][i + 1] > ranks[tableIndex][i] + 1)) {
                // row ellipsis
                host.paintBorderScoreItem(canvasGraphics, 0, rowY, viewWidth, rowHeight, i, false, i == selectedRow, this);
                canvasGraphics.drawString("...", nameX, rowY + host.getBorderScoreItemSize(), Graphics.LEFT | Graphics.TOP);
                ellipsisPainted = true;
                cursorAtEllipsis = i == selectedRow;

            } else {
                host.paintBorderScoreItem(canvasGraphics, 0, rowHeight * i, viewWidth, rowHeight, i, filled[tableIndex][i], i == selectedRow, this);

                // text
                if (ranks[tableIndex][i] != NONE) {
                    // Rows with rank NONE are drawn without a number.
                    canvasGraphics.drawString(String.valueOf(ranks[tableIndex][i]), nameX - 3, rowY + host.getBorderScoreItemSize(), Graphics.TOP | Graphics.RIGHT);
                }

                // name label
                canvasGraphics.drawString(names[tableIndex][i], nameX, rowY + host.getBorderScoreItemSize(), Graphics.LEFT | Graphics.TOP);

                // score label
                canvasGraphics.drawString(String.valueOf(scores[tableIndex][i]), viewWidth - host.getBorderScoreItemSize() - 3, rowY + host.getBorderScoreItemSize(), Graphics.TOP | Graphics.RIGHT);
            }
        }

        // restore translation
        canvasGraphics.translate(-viewX, -viewY - scrollOffset);
        // Resets the clip to the whole canvas so the soft keys can be painted outside the view.
        canvasGraphics.setClip(0, 0, canvasWidth, canvasHeight);

        // soft keys
        host.paintLeftButton(canvasGraphics, labels[leftLabelIndex], this);
        // Matches keyPressed: the right soft key sends an unsent row that is not the ellipsis, and
        // otherwise it triggers a server update.
        host.paintRightButton(canvasGraphics, labels[!sent[tableIndex][selectedRow] && !cursorAtEllipsis ? SEND_LABEL : UPDATE_LABEL], this);
    }


    private void drawMessage(Graphics canvasGraphics) {
        // Centers the block vertically. For example, with 3 lines of font height 12 on a 208-pixel
        // canvas, the first line starts at 104 - 18 = 86.
        int y = (canvasHeight >> 1) - ((lines.size() * font.getHeight()) >> 1);

        canvasGraphics.setFont(font);
        // horizontal center
        int x = (canvasWidth >> 1);

        // texty
        for (int i = 0; i < lines.size(); i++) {
            canvasGraphics.drawString((String) lines.elementAt(i), x, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();

        }
    }

    private void paintNameField(Graphics canvasGraphics, boolean active) {
        canvasGraphics.setColor(nameLabelColor);
        canvasGraphics.drawString(labels[NICK_PROMPT], nameLabelX, nameLabelY, Graphics.LEFT | Graphics.TOP);
        host.paintBorderEdit(canvasGraphics, nameFieldX, nameFieldY, fieldWidth, lineHeight, this);
        canvasGraphics.drawString(nameText.toString(), nameFieldX + host.getBorderEditSize(), nameFieldY + host.getBorderEditSize(), Graphics.LEFT | Graphics.TOP);

        // The caret is a vertical line right after the text, which matches caretPos always being
        // at the end.
        if (active && cursorOn) {
            int x = nameFieldX + host.getBorderEditSize() + font.stringWidth(nameText.toString());
            canvasGraphics.drawLine(x, nameFieldY + host.getBorderEditSize(), x, nameFieldY + host.getBorderEditSize() + font.getHeight());
        }
    }


    private void paintPasswordField(Graphics canvasGraphics, boolean active) {
        canvasGraphics.setColor(pwdLabelColor);
        canvasGraphics.drawString(labels[PASSWORD_PROMPT], pwdLabelX, pwdLabelY, Graphics.LEFT | Graphics.TOP);
        host.paintBorderEdit(canvasGraphics, pwdFieldX, pwdFieldY, pwdFieldWidth, lineHeight, this);
        canvasGraphics.drawString(passwordText.toString(), pwdFieldX + host.getBorderEditSize(), pwdFieldY + host.getBorderEditSize(), Graphics.LEFT | Graphics.TOP);

        if (active && cursorOn) {
            int x = pwdFieldX + host.getBorderEditSize() + font.stringWidth(passwordText.toString());
            canvasGraphics.drawLine(x, pwdFieldY + host.getBorderEditSize(), x, pwdFieldY + host.getBorderEditSize() + font.getHeight());
        }
    }


    private void setNameY(int val) {
        nameLabelY = val;
        // The label sits on top and the box starts one font height below it.
        nameFieldY = nameLabelY + font.getHeight();
    }

    private void setNameX(int val) {
        nameFieldX = val;
        // The label is indented by the edit border so it lines up with the text inside the box.
        nameLabelX = nameFieldX + host.getBorderEditSize();
    }

    private void setPasswordY(int val) {
        pwdLabelY = val;
        pwdFieldY = pwdLabelY + font.getHeight();
    }

    private void setPasswordX(int val) {
        pwdFieldX = val;
        pwdLabelX = pwdFieldX + host.getBorderEditSize();
    }
    
    
    /**
     * Handles key events
     */
    protected void keyPressed(int key) {
        // The raw codes -6 and -7 are treated as the left and right soft keys in every state.
        switch (state) {
            case STATE_NAME_INPUT:
            case STATE_PASSWORD_INPUT:
                // Multi-tap: the same digit pressed again within 500 ms of the last letter cycles
                // the last character, while a later press or a different digit starts a new
                // character (mapKeyToLetters zeroes lastKeyTime when the group changes).
                boolean typed = mapKeyToLetters(key);
                if (lastKeyTime + 500 < System.currentTimeMillis()) {
                    if (typed) {
                        typeLetter(editField, true);
                    } else {
                        int action = 9999;
                        // Soft-key codes are kept out of getGameAction, so action stays 9999 for
                        // them and matches no direction.
                        if (key != -6 && key != -7) {
                            action = getGameAction(key);
                        }

                        // back
                        if (caretPos == 0 && key == -7) {
                            setState(STATE_LIST);
                            redraw();
                            // backspace
                        } else if (caretPos == 0 && action == Canvas.LEFT || key == -7) {
                            backspace(editField);

                        } else if (action == Canvas.DOWN) {
                            if (state == STATE_PASSWORD_INPUT && editField == FIELD_NAME) {
                                startEdit(nameText.toString(), passwordText.toString(), FIELD_PASSWORD);
                            }
                        } else if (action == Canvas.UP) {
                            if (state == STATE_PASSWORD_INPUT && editField == FIELD_PASSWORD) {
                                startEdit(nameText.toString(), passwordText.toString(), FIELD_NAME);
                            }
                        } else if (key == -6) {
                            // Left soft key: in password mode the name and password are checked
                            // with the server; in name mode the name is only stored locally.
                            if (state == STATE_PASSWORD_INPUT) {
                                // save and validate
                                ownerName = names[tableIndex][selectedRow];
                                startValidation();
                            } else {
                                // While the state is -1, paintState draws nothing and further key
                                // presses match no case, until setState(STATE_LIST) below.
                                state = -1;  // hack to disable letters
                                // just go back
                                names[tableIndex][selectedRow] = nameText.toString();
                                ownerName = names[tableIndex][selectedRow];
                                saveTables();
                                setState(STATE_LIST);
                                redraw();
                            }
                        }


                    }
                } else {
                    // Cycles within the group and wraps. For example, pressing 2 repeatedly yields
                    // A, B, C, 2, then A again, each one overwriting the last character.
                    letterIndex++;
                    if (letterIndex == letters.length()) {
                        letterIndex = 0;
                    }
                    typeLetter(editField, false);
                }
                redraw();
                // Only letter keys open the 500 ms window; any other key makes the next letter
                // start a new character.
                lastKeyTime = typed ? System.currentTimeMillis() : 0;
                break;

            case STATE_LIST:
                int action = 9999;
                if (key != -6 && key != -7) {
                    action = getGameAction(key);
                }

                // Right soft key in the list: either send the selected row or fetch updates.
                if (key == -7) {
                    boolean next = false;
                    // The selected row has a rank and the next one does not, which is the row
                    // paintScoreTable draws as the ellipsis.
                    if (selectedRow < LAST_ROW && ranks[tableIndex][selectedRow] != NONE && ranks[tableIndex][selectedRow + 1] == NONE) {
                        next = true;
                    }

                    // send the record if it is not sent yet and it is not followed by the ellipsis row
                    if (!sent[tableIndex][selectedRow] && !next) {
                        // first check whether password was defined
                        if (passwords[tableIndex][selectedRow].equals("")) {
                            // password obtained from previous name selection
                            String oldPass = findPassword(names[tableIndex][selectedRow]);
                            // No single stored password for this name, so the error state shows a
                            // prompt, and its next key press opens the password editor on this
                            // row.
                            if (oldPass == null || oldPass.equals("")) {
                                setState(STATE_ERROR);
                                redraw();
                                return;
                            } else {
                                passwords[tableIndex][selectedRow] = oldPass;
                            }
                        }
                        // startValidation reads the edit buffers, so the row's values are copied
                        // into them first.
                        nameText = new StringBuffer(names[tableIndex][selectedRow]);
                        passwordText = new StringBuffer(passwords[tableIndex][selectedRow]);
                        startValidation();
                    } else {
                        // Rows that are already sent, and the ellipsis row, trigger a server sync
                        // on a background thread, followed by a save and a return to the list.
                        setState(STATE_WAITING);
                        new Thread() {
                            public void run() {
                                syncRemote();
                                saveTables();
                                setState(STATE_LIST);
                                redraw();
                            }
                        }.start();
                    }
                } else if (key == -6) {
                    // Left soft key leaves the score screen through the host.
                    host.hideScoreCanvas();
                } else if (action == Canvas.DOWN) {
                    if (selectedRow < LAST_ROW) {
                        selectedRow++;
                        redraw();
                    }
                } else if (action == Canvas.UP) {
                    if (selectedRow > 0) {
                        selectedRow--;
                        redraw();
                    }
                } else if (action == Canvas.LEFT) {
                    // Left and right switch tables within 0..tableCount-1; at either end the key
                    // is ignored.
                    if (tableIndex > 0) {
                        tableIndex--;
                        redraw();
                    }
                } else if (action == Canvas.RIGHT) {
                    if (tableIndex < tableCount - 1) {
                        tableIndex++;
                        redraw();
                    }
                }
                break;


            case STATE_ERROR:
                setState(STATE_PASSWORD_INPUT);
                // Any key on the error screen opens the password field for the selected row.
                startEdit(names[tableIndex][selectedRow], passwords[tableIndex][selectedRow], FIELD_PASSWORD);
                redraw();
                break;
            case STATE_NO_CONNECTION:
                setState(STATE_LIST);
                redraw();
                break;
            case STATE_WRONG_PASSWORD:
                setState(STATE_LIST);
                redraw();
                break;
        }
    }

    /**
     * Loads both buffers and places the caret at the end of the field chosen for editing.
     */
    private void startEdit(String name, String password, int field) {
        nameText = new StringBuffer(name);
        passwordText = new StringBuffer(password);
        editField = field;
        letterIndex = 0;
        if (editField == FIELD_NAME) {
            caretPos = nameText.length();
        } else {
            caretPos = passwordText.length();
        }
    }

    /**
     * Runs the server round trips off the UI thread; the states it sets drive the busy animation
     * and the result screens.
     */
    private void startValidation() {
        new Thread() {
            public void run() {
                setState(STATE_CONNECTING);
                int res = validate(nameText.toString(), passwordText.toString());
                // A zero result means the password matched, so the row takes the edited values and
                // is submitted.
                if (res == 0) {
                    setState(STATE_SAVING);

                    names[tableIndex][selectedRow] = nameText.toString();
                    passwords[tableIndex][selectedRow] = passwordText.toString();
                    res = submitScore(selectedRow);

                    if (res == 0) {
                        // Only an accepted submission marks the row sent; the row is saved either
                        // way.
                        sent[tableIndex][selectedRow] = true;
                    }
                    saveTables();
                    if (res == 0) setState(STATE_LIST);
                }
                // A positive result from either validate or submitScore shows the wrong-password
                // message, and a negative one shows the no-connection message.
                if (res > 0) setState(STATE_WRONG_PASSWORD);
                else if (res < 0) setState(STATE_NO_CONNECTION);
                redraw();
            }
        }.start();
    }

    /**
     * Sets corresponding letter set for current keypress
     */
    private boolean mapKeyToLetters(int key) {
        // Returns whether the key is a digit key and sets letters to its multi-tap group; any
        // other key zeroes lastKeyTime.
        boolean result = true;
        String prevLetters = letters;
        switch (key) {
            case Canvas.KEY_NUM0:
                letters = "0";
                break;
            case Canvas.KEY_NUM1:
                letters = "1";
                break;
            case Canvas.KEY_NUM2:
                letters = "ABC2";
                break;
            case Canvas.KEY_NUM3:
                letters = "DEF3";
                break;
            case Canvas.KEY_NUM4:
                letters = "GHI4";
                break;
            case Canvas.KEY_NUM5:
                letters = "JKL5";
                break;
            case Canvas.KEY_NUM6:
                letters = "MNO6";
                break;
            case Canvas.KEY_NUM7:
                letters = "PQRS7";
                break;
            case Canvas.KEY_NUM8:
                letters = "TUV8";
                break;
            case Canvas.KEY_NUM9:
                letters = "WXYZ9";
                break;
            default:
                result = false;
                lastKeyTime = 0;
                break;
        }
        // A different group resets the timer, so pressing another digit always starts a new
        // character.
        if (!prevLetters.equals(letters)) {
            lastKeyTime = 0;
        }
        return result;
    }

    /**
     * Appends a new letter to the field, or replaces the last one when no new letter can be started
     */
    private void typeLetter(int field, boolean newChar) {
        // Fields hold at most 8 characters. At that limit a new letter overwrites the last
        // character instead of being appended.
        if (newChar && caretPos < 8) {
            caretPos++;
            letterIndex = 0;
        } else {
            newChar = false;
        }
        switch (field) {
            case FIELD_NAME:
                if (newChar) {
                    nameText.append(letters.charAt(letterIndex));
                } else {
                    nameText.setCharAt(caretPos - 1, letters.charAt(letterIndex));
                }
                break;
            case FIELD_PASSWORD:
                if (newChar) {
                    passwordText.append(letters.charAt(letterIndex));
                } else {
                    passwordText.setCharAt(caretPos - 1, letters.charAt(letterIndex));
                }
                break;
        }
    }

    /**
     * Removes the character before the caret, which is the last one, and does nothing on an empty
     * field.
     */
    private void backspace(int field) {
        switch (field) {
            case FIELD_NAME:
                if (caretPos > 0) {
                    caretPos--;
                    nameText.deleteCharAt(caretPos);
                }
                break;
            case FIELD_PASSWORD:
                if (caretPos > 0) {
                    caretPos--;
                    passwordText.deleteCharAt(caretPos);
                }
                break;
        }
    }

    /**
     * Return password if all records with that name has one and it's single
     */
    private String findPassword(String name) {
        // Looks only at local rows of the current table. For example, passwords "a", "a" and ""
        // for the name give "a"; "a" and "b" give null; no non-empty password gives null.
        String result = null;
        for (int i = 0; i < ROW_COUNT; i++) {
            if (filled[tableIndex][i] && names[tableIndex][i].equals(name)) {
                if (!passwords[tableIndex][i].equals("")) {
                    if (result != null && !result.equals(passwords[tableIndex][i])) {
                        // multiple passwords
                        return null;
                    }
                    result = passwords[tableIndex][i];
                }
            }
        }
        return result;
    }

    /**
     * Animation thread
     */
    public void run() {
        // The loop ends once setState or hideNotify points workerThread elsewhere. States without
        // a sleeping case here are ones where setState clears workerThread.
        while (workerThread == Thread.currentThread()) {
            Thread.yield();
            this.redraw();

            switch (state) {
                case STATE_NAME_INPUT:
                case STATE_PASSWORD_INPUT:
                    cursorOn = !cursorOn;
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    break;
                case STATE_CONNECTING:
                case STATE_SAVING:
                case STATE_WAITING:
                    scrollPhase++;
                    // Wraps after two cell widths, one on/off pair, so the pattern repeats without
                    // a jump.
                    if (scrollPhase == cellSize * 2) {
                        scrollPhase = 0;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }

    protected void hideNotify() {
        // The animation stops when the canvas is hidden, except during the first server check.
        if (state == STATE_CONNECTING) return;
        workerThread = null;
    }

    protected void showNotify() {
        if (state == STATE_CONNECTING) return;
        // Re-entering the current state rebuilds its message lines and restarts the animation
        // where that state needs one.
        setState(state);
    }

    /**
     * Sets active score table
     */
    public void setTable(int i) {
        // Indices outside 0..tableCount-1 are ignored.
        if (i >= 0 && i < tableCount) {
            tableIndex = i;
        }
    }

    public int getTable() {
        return tableIndex;
    }

    public int getState() {
        return state;
    }

    /**
     * Each state that animates starts a fresh thread; any earlier run loop exits at its next check
     * because it is no longer workerThread.
     */
    final void setState(int state) {
        this.state = state;
        switch (this.state) {
            case STATE_NAME_INPUT:
            case STATE_PASSWORD_INPUT:
                // start worker thread
                workerThread = new Thread(this);
                workerThread.start();
                break;
            case STATE_CONNECTING:
                // Messages are wrapped to the canvas width minus 20 pixels, and drawMessage
                // centers them.
                lines = wrapText(labels[CHECKING_LABEL].toCharArray(), font, canvasWidth - 20);
                workerThread = new Thread(this);
                workerThread.start();
                break;
            case STATE_ERROR:
                lines = wrapText(labels[PASSWORD_FOR_NICK_PROMPT].toCharArray(), font, canvasWidth - 20);
                workerThread = null;
                break;
            case STATE_SAVING:
                lines = wrapText(labels[SENDING_LABEL].toCharArray(), font, canvasWidth - 20);
                workerThread = new Thread(this);
                workerThread.start();
                break;
            case STATE_NO_CONNECTION:
                lines = wrapText(labels[NO_CONNECTION_TEXT].toCharArray(), font, canvasWidth - 20);
                workerThread = null;
                break;
            case STATE_WRONG_PASSWORD:
                lines = wrapText(labels[WRONG_PASSWORD_TEXT].toCharArray(), font, canvasWidth - 20);
                workerThread = null;
                break;
            case STATE_WAITING:
                // The waiting message is one short label, so it is added without wrapping.
                lines = new Vector();
                lines.addElement(labels[CONNECTING_LABEL]);
                workerThread = new Thread(this);
                workerThread.start();
                break;
            default:
                workerThread = null;
        }
    }


    /**
     * Wraps text
     */
    public static final Vector wrapText(char[] text, Font font, int w) {
        // Greedy word wrap at spaces and newlines: j is the current line start and k the last
        // space that still fit. For example, if "hello big" fits but "hello big world" does not,
        // the loop records k at the second space, and the tail step emits "hello big" and then
        // "world".
        Vector lines = new Vector();
        int size = text.length, j = 0, k = 0;
        for (int i = 0; i < size; i++) {
            if (text[i] == ' ' || text[i] == '\n') {
                if (font.charsWidth(text, j, i - j) < w) {
                    if (text[i] == '\n') {
                        lines.addElement(new String(text, j, i - j));
                        j = i + 1;
                        k = j;
                    } else {
                        k = i;
                    }
                } else {
                    lines.addElement(new String(text, j, k - j));
                    j = k + 1;
                    k = i;
                    // After a line break forced by width, the newline is examined again against
                    // the new line start.
                    if (text[i] == '\n') i--;
                }
            }
        }
        // The rest of the text goes out whole if it fits; otherwise it is split once at the last
        // recorded space.
        if (j < size) {
            if (font.charsWidth(text, j, text.length - j) < w) {
                lines.addElement(new String(text, j, size - j));
            } else {
                lines.addElement(new String(text, j, k - j));
                lines.addElement(new String(text, k + 1, text.length - k - 1));
            }
        }
        return lines;
    }


    /**
     * Sends password validation request to server
     * @return 0 if passwords mach, positive (1) if do not mach, < 0 if error
     */
    private int validate(String name, String password) {
        // The request is "valid,name,password", xor-chained and hex-encoded, appended to the
        // server URL.
        char[] chars = ("valid" + "," + name + "," + password).toCharArray();
        StringBuffer req = new StringBuffer();
        req.append(SERVER_URL).append(toHex(xorChain(chars)));
        // Only the first 5 characters are kept, which is the length of the status prefixes.
        String response = httpGet(req.toString(), false);
        if (response == null || response.startsWith(ERROR_PREFIX)) return -1;
        // A null response or the error prefix gives -1, an exact OK gives 0, and anything else
        // gives 1.
        return response.equals(OK_PREFIX) ? 0 : 1;
    }


    /**
     * Submits score to server
     *
     * @return 0 if record was successfully added, > 0 if the server did not accept it or < 0 if error occured
     */
    final int submitScore(int row) {
        // Sends "add,name,password,table,score", where table comes from storeName.
        char[] chars = ("add" + "," + names[tableIndex][row] + "," + passwords[tableIndex][row] + "," + storeName() + "," + String.valueOf(scores[tableIndex][row])).toCharArray();
        StringBuffer req = new StringBuffer();
        req.append(SERVER_URL).append(toHex(xorChain(chars)));
        String response = httpGet(req.toString(), true);
        if (response == null) return -1;
        if (response.startsWith(ERROR_PREFIX)) {
            return -1;
        }
        // The error prefix counts as a failure (-1); any other answer without the OK prefix is a
        // refusal (1).
        if (!response.startsWith(OK_PREFIX)) return 1;
        // response contains id of the record
        try {
            // The number after the OK prefix becomes the row id of selectedRow. If it does not
            // parse, the id is left unchanged and 0 is still returned.
            rowIds[tableIndex][selectedRow] = Integer.parseInt(response.substring(OK_PREFIX.length()));
        } catch (Exception e) {
        }
        return 0;
    }


    /**
     * Fetches remote scores; returns -1 when the server could not be reached, 1 otherwise
     */
    final int syncRemote() {
        // get remote data
        char[] chars = ("synchronize" + "," + "" + "," + "" + "," + storeName()).toCharArray();
        // The synchronize request carries empty name and password fields and the table name.
        StringBuffer req = new StringBuffer();
        req.append(SERVER_URL).append(toHex(xorChain(chars)));
        String response = httpGet(req.toString(), true);
        if (response == null) return -1;
        if (!response.startsWith(OK_PREFIX)) {
            return 1;
        }
        // After the OK prefix, records are separated by '|' and hold "id,name,score".
        Vector records = split(response.substring(OK_PREFIX.length()), '|');
        if (records.size() == 0) return 1;

        // remove last records in case there are too many
        int cnt = countFilled();
        // Keeps only as many records as there are non-local rows. For example, with 3 local rows
        // at most 6 records are kept, and the last ones are dropped.
        while (records.size() > (ROW_COUNT - cnt)) {
            records.removeElementAt(records.size() - 1);
        }

        // insert records
        int savedRow = selectedRow;
        // insertRow moves selectedRow to each inserted row, so the selection is saved here and
        // restored after the loop.
        for (int i = 0; i < records.size(); i++) {
            // 3 parts delimited by ,
            Vector props = split((String) records.elementAt(i), ',');
            try {
                int id = Integer.parseInt((String) props.elementAt(0));
                String name = (String) props.elementAt(1);
                int score = Integer.parseInt((String) props.elementAt(2));
                // verify that record is not inserted yet
                if (findRowById(id) == NONE) {
                    insertRow(id, name, "", score, false, true);
                }
            } catch (NumberFormatException e) {
            }
        }
        selectedRow = savedRow;

        // ask the server for the positions of sent records that have no rank shown
        String getPosQuery = SERVER_URL;
        // Builds "getpos,id,id,..." from rows that have a server id but no rank, scanning
        // bottom-up. If no row qualifies, the request is sent with no ids.
        char[] poschars = "getpos".toCharArray();
        Vector posPositions = new Vector(); // contains row indexes
        for (int i = LAST_ROW; i >= 0; i--) {
            if (ranks[tableIndex][i] == NONE && rowIds[tableIndex][i] != NONE) {
                poschars = (new String(poschars) + "," + rowIds[tableIndex][i]).toCharArray();
                posPositions.addElement(new Integer(i));
            }
        }
        req = new StringBuffer();
        req.append(getPosQuery).append(toHex(xorChain(poschars)));
        response = httpGet(req.toString(), true);
        if (response != null && response.startsWith(OK_PREFIX)) {
            // The returned ranks are matched to posPositions by order; non-positive or unparsable
            // ranks leave the row's rank as it was.
            Vector positions = split(response.substring(OK_PREFIX.length()), ',');
            for (int i = 0; i < positions.size(); i++) {
                if (i < posPositions.size()) {
                    try {
                        int rank = Integer.parseInt((String) positions.elementAt(i));
                        if (rank > 0) {
                            ranks[tableIndex][((Integer) posPositions.elementAt(i)).intValue()] = rank;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        // Once the first request got a response, the result is 1 whether or not the records or
        // ranks changed anything.
        return 1;
    }

    /**
     * Scans only the current table and returns NONE when no row has that id.
     */
    private int findRowById(int id) {
        for (int i = 0; i < ROW_COUNT; i++) {
            if (rowIds[tableIndex][i] == id) {
                return i;
            }
        }
        return NONE;
    }

    /**
     * Inserts passed score to the table
     */
    private void insertRow(int id, String name, String password, int score, boolean local, boolean sent) {
        // find proper row for adding
        int row = findInsertPos(score);
        // With few local rows (fewer than 3 for a local insert, at most 3 for a remote one), the
        // lowest non-local row is given up instead of the bottom row. The count guard leaves an
        // unfilled row, so the scan for j stops at 0 or above.
        int cnt = countFilled();
        // move last row and reinsert
        if ((local && cnt < MIN_FILLED) || (!local && cnt <= MIN_FILLED)) {
            // drop the last default row to make room for the new score
            int j = LAST_ROW;
            // search for last available row
            while (filled[tableIndex][j]) --j;
            // fill the hole if necessary
            for (int i = j; i < LAST_ROW; ++i) {
                // Rows below j move up one, removing row j; their ranks are cleared until the rank
                // pass at the end.
                rowIds[tableIndex][i] = rowIds[tableIndex][i + 1];
                ranks[tableIndex][i] = NONE;
                names[tableIndex][i] = names[tableIndex][i + 1];
                passwords[tableIndex][i] = passwords[tableIndex][i + 1];
                scores[tableIndex][i] = scores[tableIndex][i + 1];
                filled[tableIndex][i] = filled[tableIndex][i + 1];
                this.sent[tableIndex][i] = this.sent[tableIndex][i + 1];
            }
            // mark last row as empty and find new correct position
            scores[tableIndex][LAST_ROW] = 0;
            // The zeroed bottom score ranks below any positive score. For example, a score of 5
            // against defaults ending in 10 gets -1 from findInsertPos, but gets row 8 after this
            // reset.
            row = findInsertPos(score);
        }
        // Without such a reset, a score not above any row's score is dropped.
        if (row == -1) return;  // no position for this score

        // move lower rows
        for (int i = LAST_ROW - 1; i >= row; --i) {
            // Rows from the insert position down shift one place; the old last row is overwritten
            // and lost.
            rowIds[tableIndex][i + 1] = rowIds[tableIndex][i];
            ranks[tableIndex][i + 1] = ranks[tableIndex][i];
            names[tableIndex][i + 1] = names[tableIndex][i];
            passwords[tableIndex][i + 1] = passwords[tableIndex][i];
            scores[tableIndex][i + 1] = scores[tableIndex][i];
            filled[tableIndex][i + 1] = filled[tableIndex][i];
            this.sent[tableIndex][i + 1] = this.sent[tableIndex][i];
        }

        // put the score
        rowIds[tableIndex][row] = id;
        // Provisional rank; the pass below recomputes all ranks.
        ranks[tableIndex][row] = row + 1;
        names[tableIndex][row] = name;
        passwords[tableIndex][row] = password;
        scores[tableIndex][row] = score;
        filled[tableIndex][row] = local;
        this.sent[tableIndex][row] = sent;
        selectedRow = row;

        // update ranks
        boolean empties = false;
        // Bottom-up, local rows in positions 6..8 that sit below every non-local row lose their
        // rank, and all others get i+1. For example, with rows 7 and 8 local and row 6 not, ranks
        // become 1..7, then NONE, NONE, and row 6 is painted as the ellipsis.
        for (int i = ROW_COUNT - 1; i >= 0; i--) {
            // hide the rank of user's records at the bottom, an ellipsis row is shown instead
            if (i >= 6 && !empties && filled[tableIndex][i]) {  // if row belongs to user's records
                ranks[tableIndex][i] = NONE;
            } else {
                ranks[tableIndex][i] = i + 1;
            }
            if (!filled[tableIndex][i]) {
                empties = true;
            }
        }
    }


    /**
     * Each char is xored with the previous plain char, and the first one is xored with the array
     * length; the array is changed in place. For example, "ab" becomes 0x61^2 = 0x63 and 0x62^0x61
     * = 0x03.
     */
    final static char[] xorChain(char[] chars) {
        char prev = (char) chars.length;
        char curr;
        for (int i = 0; i < chars.length; i++) {
            curr = chars[i];
            chars[i] = (char) (curr ^ prev);
            prev = curr;
        }
        return chars;
    }

    /**
     * Each char gives two uppercase hex digits from its low eight bits, after a "0x" prefix; for
     * example, {0x63, 0x03} gives "0x6303".
     */
    final static String toHex(char[] chars) {
        String hex = "0x";
        byte nibble1, nibble2;
        for (int i = 0; i < chars.length; i++) {
            nibble1 = (byte) ((chars[i] >> 4) & 0x0f);
            if (nibble1 < 10) {
                hex += (char) ('0' + nibble1);
            } else {
                hex += (char) ('A' + (nibble1 - 10));
            }
            nibble2 = (byte) (chars[i] & 0x0f);
            if (nibble2 < 10) {
                hex += (char) ('0' + nibble2);
            } else {
                hex += (char) ('A' + (nibble2 - 10));
            }
        }
        return hex;
    }

    /**
     * Returns the table name sent to the server: game name, followed by the table number for all but the first table
     */
    private String storeName() {
        // For example, table 0 is sent as the game name and table 1 as the game name followed by
        // "2".
        return gameName + (tableIndex > 0 ? String.valueOf(tableIndex + 1) : "");
    }


    /**
     * Returns the first row with a strictly lower score, so an equal score goes below the existing
     * one; it returns -1 when no row is lower.
     */
    private int findInsertPos(int score) {
        for (int i = 0; i < ROW_COUNT; i++) {
            if (score > scores[tableIndex][i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits given string to vector of tokens delimited by passed delim
     */
    public static Vector split(String text, char delim) {
        // Empty tokens between delimiters are kept, but a trailing empty token is not. For
        // example, "1,a,50" gives three tokens, "a,,b" gives "a", "", "b", and "a," gives just
        // "a".
        Vector result = new Vector();
        char[] chars = text.toCharArray();
        String tok;
        int p = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == delim) {
                tok = new String(chars, p, i - p);
                p = i + 1;
                result.addElement(tok);
            }
        }
        if (p < chars.length) {
            result.addElement(new String(chars, p, chars.length - p));
        }
        return result;
    }


    /**
     * Reads the response of a GET request; only its first 5 characters unless body is set
     *
     * @param url  String
     * @param body boolean
     * @return String, null on error
     */
    private String httpGet(String url, boolean body) {
        // The whole stream is read even when only the first 5 characters are kept.
        HttpConnection hc = null;
        InputStream in = null;
        int ch;
        StringBuffer b = new StringBuffer();

        try {
            hc = (HttpConnection) Connector.open(url);
            hc.setRequestMethod("GET");
            in = hc.openInputStream();
            while ((ch = in.read()) != -1) {
                if (b.length() < 5 || body) {
                    b.append((char) ch);
                }
            }
            Thread.yield();
        } catch (Exception e) {
            // Any failure while opening or reading yields null, which callers treat as no
            // connection.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (hc != null) {
                    hc.close();
                }
            } catch (IOException e1) {
            }
        }
        return b.toString();
    }


    /*
       RECORD STORE
    */


    /**
     * Loads tables from persistance store
     */
    private void loadTables() {
        // record store
        RecordStore store = null;
        // Opens store "HS" plus the table index without creating it and reads its first record.
        // Each of the 9 rows is stored as id, rank, name, password, score, filled and sent,
        // followed by the owner name. If anything fails, including a missing store, the current
        // arrays are saved instead.
        try {
            store = RecordStore.openRecordStore(STORE_PREFIX + tableIndex, false);
            RecordEnumeration rs = store.enumerateRecords(null, null, false);
            recordIds[tableIndex] = rs.nextRecordId();
            byte[] r = store.getRecord(recordIds[tableIndex]);
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(r));
            // rows
            for (int j = 0; j < ROW_COUNT; j++) {
                rowIds[tableIndex][j] = is.readInt();
                ranks[tableIndex][j] = is.readInt();
                names[tableIndex][j] = is.readUTF();
                passwords[tableIndex][j] = is.readUTF();
                scores[tableIndex][j] = is.readInt();
                filled[tableIndex][j] = is.readBoolean();
                sent[tableIndex][j] = is.readBoolean();
            }
            // ownerName is static and shared, so the value read by the last table loaded wins.
            ownerName = is.readUTF();
            store.closeRecordStore();
        } catch (Exception e) {
            // record not found, so insert it
            saveTables();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable e) {
            }
        }
    }


    /**
     * Save records to persistant record store
     */
    public void saveTables() {
        // Writes the current table in the same layout loadTables reads, creating the store if
        // needed; write errors are ignored.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_PREFIX + tableIndex, true);
            // record store
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(bos);
            // rows
            for (int j = 0; j < ROW_COUNT; j++) {
                s.writeInt(rowIds[tableIndex][j]);
                s.writeInt(ranks[tableIndex][j]);
                s.writeUTF(names[tableIndex][j]);
                s.writeUTF(passwords[tableIndex][j]);
                s.writeInt(scores[tableIndex][j]);
                s.writeBoolean(filled[tableIndex][j]);
                s.writeBoolean(sent[tableIndex][j]);
            }

            s.writeUTF(ownerName);
            // The first save adds a record and remembers its id, and later saves overwrite that
            // record.
            if (recordIds[tableIndex] == NONE) {
                // first save, add a new record
                recordIds[tableIndex] = store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            } else {
                // overwrite the existing record
                store.setRecord(recordIds[tableIndex], bos.toByteArray(), 0, bos.toByteArray().length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable e) {
            }
        }
    }

}
