/*
 * Runs one level of a tile-clearing puzzle on a 240×320 screen: a grid of Gem cells, a preview row
 * that fills over time and is then pushed in at the bottom, and a state byte that both update and
 * paint switch on. Each frame, update advances a state timer and dispatches; in play,
 * updateSelection moves the cursor with key repeat, and a press flood-fills same-type neighbours
 * in selectGroup, which removes groups of three or more, scores them and starts the drop and then
 * slide animations that must end before the next press is accepted. While no press is in progress,
 * tickRowTimer reveals preview cells and pushNewRow shifts every column up one row, which ends the
 * level as lost when the top row is occupied or won when remaining reaches zero. Painting reads
 * clipRect, visibleRange and the sweep fields computed in updateSelection to redraw only what
 * changed, and paintGame clears them after each play frame. Sprites, theme images and board
 * dimensions are static and shared by all instances.
 */
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameBoard {

    /**
     * Theme selector: 0 uses themeImagesA with 20-pixel cells and the column-colour repeat in
     * tickRowTimer; any other value uses themeImagesB with 15-pixel cells and a 65-pixel bottom
     * bar.
     */
    public byte variant = 0;
    /**
     * Zero-based level; it is shown one-based and sets the drop interval, the starting fill
     * height, the move count and which background image is loaded.
     */
    public byte level = 0;

    /**
     * Carried across levels, since the constructor copies it from totalScore; only onGroupCleared
     * adds to it.
     */
    public int score;
    // how many turn left
    public int remaining;

    /**
     * Prebuilt text images; each refresh method resets the old one before building the new one, so
     * they must be rebuilt whenever level, score or remaining change.
     */
    BitmapFont levelLabel;
    BitmapFont scoreLabel;
    BitmapFont movesLabel;

    BitmapFont messageLabel;
    /**
     * Set from MainCanvas.recordScore when the level is lost and read by refreshMessage.
     */
    int rankIndex = -1;

    /**
     * Raised by one for each win once level has reached 4; in tickRowTimer it makes the
     * column-colour fill happen only when a random value divides evenly by penalty + 1.
     */
    int penalty = 0;

    // Paint
    public int sweepX = 0;
    /**
     * sweepX, sweepY and sweepWidth describe the area changed this frame; updateSelection sets
     * them and resetView, resetCursor and paintGame reset them.
     */
    public int sweepY = 0;
    public int sweepWidth = 240;

    private Random random = new Random();

    /**
     * Raised by pushNewRow and acted on by handleInput on the next play frame, so the grid is not
     * shifted in the frame that ends the level.
     */
    private boolean levelLost = false;
    private boolean levelWon = false;

    // Selection
    private CellList group = new CellList();
    /**
     * Work stack for the flood fill in selectGroup; the fill pops until it is empty, so it holds
     * nothing between presses.
     */
    private Stack groupStack = new Stack();
    /**
     * True while removed cells are animating; those cells are no longer in grid, so paintGroup
     * draws them separately.
     */
    public boolean groupSelected = false;
    /**
     * Cells moved down by collapseColumns and stepped by updateDropping until the drop phase ends.
     */
    private Vector droppingCells = new Vector();

    // one bit per column that lost cells
    private int clearedMask = 0;

    // drop animation control
    private boolean columnsFalling = false;
    /**
     * Cells moved sideways by slideColumns and stepped by updateSliding.
     */
    private CellList slidingCells = new CellList();
    private boolean slidingActive = false;

    // Grid
    public Gem[][] grid;

    /**
     * Cell type for each column of the next bottom row; only the first rowsAdvanced entries are
     * drawn in the preview bar.
     */
    private byte[] nextRow;
    /**
     * Number of preview cells revealed so far; pushNewRow runs once it exceeds colCount.
     */
    private byte rowsAdvanced = 0;
    /**
     * Milliseconds gathered toward the next revealed preview cell; only advanced while no press is
     * in progress.
     */
    private long rowClock = 0;

    /**
     * Set by initLevel and shared with every loop over grid; resetView and resetCursor use them
     * for visibleRange.
     */
    public static int rowCount;
    public static int colCount;

    /**
     * Index 0 is the level image, 1 its darkened copy, 2 to 5 the four cell types (drawn as 2 +
     * type), 6 the cursor and 7 the pressed cursor.
     */
    private static Image[] sprites = null;

    // theme sprites A and B
    public static Image[] themeImagesA = null;
    /**
     * themeImagesB is also used by paintMenu, which draws the entry at menuSelection as the menu
     * cursor.
     */
    public static Image[] themeImagesB = null;

    // Cursor
    private int cursorCol;
    /**
     * Rows count from the bottom of the grid: row 0 is drawn just above the preview bar.
     */
    private int cursorRow;
    private boolean cursorVisible = true;
    /**
     * Set by a press and held until group, drop and slide animations have all ended; while set, no
     * new selection starts and the row timer is paused.
     */
    private boolean cursorPressed;

    // Dimensions
    private int cellSize = 20;
    /**
     * Preview bar height: one cell plus 2 pixels above and below, matching the barY + 2 draw
     * position.
     */
    private int barHeight = cellSize + 4;
    /**
     * Left margin that centres the grid horizontally; computed in initLevel.
     */
    private int offsetX = 0;

    // Timing
    private int dropInterval = 1000; // ms per new preview cell

    private int bottomBarHeight = 60;
    /**
     * Top edge of the preview bar, directly below the grid area; initLevel recomputes it for the
     * chosen theme.
     */
    private int barY = 320 - bottomBarHeight;

    // input control
    int repeatTimer = 0;
    /**
     * lastKey and repeatTimer implement key repeat in updateSelection.
     */
    int lastKey = 0;

    // ========== State ==========
    public byte previousState = 0;

    /**
     * 0 starts a level, 1 is play, 2 is the intro dialog, 3 game over, 4 level won, 5 the pause
     * menu.
     */
    public byte state = 0;

    /**
     * Milliseconds since the current state was entered; update does not advance it in state 5.
     */
    private long stateTimer;

    /**
     * 0 selects the upper menu entry, 1 the lower one.
     */
    public static byte menuSelection = 0;

    /**
     * Dirty flags for partial redraws; paintGame clears them after each play frame.
     */
    private boolean cursorMoved = false;
    private boolean rowsShifting = false;
    private boolean rowAdvancePending = false;
    private boolean fullRedraw = true;

    public boolean redrawAll = false;


    /**
     * Cursor cell drawn in the previous frame, so updateSelection can clip from the old cell to
     * the new one.
     */
    private int[] cursorPos = {0, 0};
    /**
     * Clip rectangle as x, y, width, height applied at the start of paintGame.
     */
    private int[] clipRect = {0, 0, 0, 0};
    private int[] visibleRange = {0, 0, 0, 0}; //colMin, colMax, rowMin, rowMax

    // ===== Construction =====
    public GameBoard(byte levelIndex, byte themeIndex, int totalScore) {
        level = levelIndex;
        variant = themeIndex;
        penalty = 0;
        computeDropInterval();
        stateTimer = 0;
        levelLost = false;
        levelWon = false;

        if (totalScore < 0) {
            state = 0;
            resetCursor();
        } else {
            score = totalScore;
            state = 5;
            initLevel(true);
            previousState = MainCanvas.savedMode;
            stateTimer = 0;
            redrawAll = true;
            resetView();
            state = 2;
        }

        // Built after initLevel so movesLabel shows the restored move count.
        refreshLevelLabel();
        refreshScoreLabel();
        refreshMovesLabel();
    }

    final void refreshMessage() {
        if (messageLabel != null) {
            messageLabel.reset();
            messageLabel = null;
        }
        // A non-negative rankIndex is shown one-based; -1 uses a separate text.
        if (rankIndex >= 0) {
            // For example rankIndex 0 shows string 40 followed by 1.
            messageLabel = new BitmapFont(new StringBuffer().append(StringTable.strings[40]).append(1 + rankIndex).toString(), 0);
        } else {
            messageLabel = new BitmapFont(StringTable.strings[41], 0);
        }
    }

    final void refreshLevelLabel() {
        if (levelLabel != null) {
            levelLabel.reset();
            levelLabel = null;
        }
        // For example level 2 shows string 19 followed by ":3".
        levelLabel = new BitmapFont(new StringBuffer().append(StringTable.strings[19]).append(":").append(1 + level).toString(), 2);
    }

    final void refreshScoreLabel() {
        if (scoreLabel != null) {
            scoreLabel.reset();
            scoreLabel = null;
        }
        scoreLabel = new BitmapFont(new StringBuffer().append(StringTable.strings[25]).append(": ").append(score).toString(), 1);
    }

    final void refreshMovesLabel() {
        if (movesLabel != null) {
            movesLabel.reset();
            movesLabel = null;
        }
        movesLabel = new BitmapFont(new StringBuffer().append(StringTable.strings[26]).append(": ").append(remaining).toString(), 1);
    }

    // ===== Drop Speed =====
    private void computeDropInterval() {
        // For example level 0 gives 650 ms and level 4 gives 522 ms; pushNewRow then subtracts 4
        // for each shifted row.
        dropInterval = 650 - (level * 32);
        // lower = faster
    }

    // ===== RENDER (dispatch by STATE) =====
    public final void paint(Graphics g) {
        // States 2, 3 and 5 paint the game first and draw their box over it; state 4 paints only
        // the background.
        switch (state) {
            case 0:
                paintTitle(g);
                break;
            case 1:
                paintGame(g);
                break;
            case 2:
                paintOverlay(g);
                break;
            case 3:
                paintGameOver(g);
                break;
            case 4:
                paintLevelWon(g);
                break;
            case 5:
                paintGame(g);
                paintMenu(g);
                break;
        }
    }

    // ===== RENDER: MENU =====
    private void paintMenu(Graphics g) {
        // paintGame may have left a narrow clip, so the full screen is restored before the box is
        // drawn.
        g.setClip(0, 0, 240, 320);
        // The strings[2] entry is drawn upper and highlighted for selection 0, which
        // updatePauseMenu treats as returning to the previous state; the strings[1] entry is
        // lower, selection 1.
        BitmapFont resume = new BitmapFont(StringTable.strings[1], menuSelection == 1 ? 0 : 1);
        BitmapFont restart = new BitmapFont(StringTable.strings[2], menuSelection == 0 ? 0 : 1);

        // get the larger label width
        int menuWidth = resume.getWidth() > restart.getWidth() ? resume.getWidth() : restart.getWidth();

        int resH = resume.getHeight();
        // Header height, two entry lines and two 3-pixel gaps; the box is then centred on y 160.
        int boxHeight = MainCanvas.headerTop + resH + resH + 3 + 3;
        int boxY = 160 - (boxHeight >> 1);

        g.setColor(0x7CB3);
        // The box extends 40 pixels beyond the wider entry on each side and 10 pixels above and
        // below.
        g.fillRoundRect(120 - (menuWidth >> 1) - 40, boxY - 10, menuWidth + 40 + 40, boxHeight + 10 + 10, 5, 5);

        g.setColor(0xFFFFFF);
        g.drawRoundRect(120 - (menuWidth >> 1) - 40, boxY - 10, menuWidth + 40 + 40, boxHeight + 10 + 10, 5, 5);


        //paint menu title
        BitmapFont pauseTitle = new BitmapFont(StringTable.strings[34], 0);
        pauseTitle.draw(g, 120 - (pauseTitle.getWidth() / 2), boxY, Graphics.TOP | Graphics.LEFT);
        pauseTitle.reset();

        g.setColor(0xFFFFFF);
        // One-pixel divider under the title, spanning the box width.
        g.fillRect(120 - (menuWidth >> 1) - 40, boxY + 3 + MainCanvas.titleFontHeight + 3, menuWidth + 40 + 40, 1);


        // draw the upper entry
        restart.draw(g, 120 - (restart.getWidth() >> 1), boxY + MainCanvas.headerTop + 6, Graphics.TOP | Graphics.LEFT);
        restart.reset();

        // draw the lower entry
        resume.draw(g, 120 - (resume.getWidth() >> 1), boxY + MainCanvas.headerTop + 6 + 3 + resume.getHeight(), Graphics.TOP | Graphics.LEFT);
        resume.reset();

        // draw gems as menu cursor
        if (themeImagesB[0] != null) {
            // Two cursor images flank the selected entry, 8 pixels from its text, using
            // themeImagesB at the menuSelection index.
            int gemy = boxY + MainCanvas.headerTop + 6;

            if (menuSelection != 0) {
                gemy += 3 + resume.getHeight();
            }
            int imageX = ((menuSelection == 0) ? (restart.getWidth() >> 1) : (resume.getWidth() >> 1));

            g.drawImage(themeImagesB[menuSelection], 120 - imageX - 8, gemy, Graphics.TOP | Graphics.RIGHT);

            g.drawImage(themeImagesB[menuSelection], 120 + imageX + 8, gemy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ===== RENDER: DIALOGS =====
    private void paintDialog(Graphics g, int textId) {
        // Shared by the title, intro and game-over screens.
        paintDialogWithLabel(g, textId, null);
    }

    private void paintDialogWithLabel(Graphics g, int textId, BitmapFont label) {
        BitmapFont title = new BitmapFont(StringTable.strings[textId], 0);

        // The box spans the screen minus the width of two space characters.
        int boxW = 240 - (2 * BitmapFont.charWidth(' ', 0));

        int charHeight = BitmapFont.heightForStyle(0);

        // Three character heights tall, or five when a label is given; the title sits one height
        // down and the label three heights down.
        int boxH = charHeight * ((label != null) ? 5 : 3);

        int boxX = (240 - boxW) / 2;
        int boxY = (320 - boxH) / 2;


        g.setClip(0, 0, 240, 320);
        g.setColor(0x7CB3);
        g.fillRoundRect(boxX, boxY, boxW, boxH, 5, 5);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(boxX, boxY, boxW, boxH, 5, 5);

        title.draw(g, 120, boxY + charHeight, Graphics.TOP | Graphics.HCENTER);
        title.reset();
        // only draw the label if one is given
        if (label != null) {
            label.draw(g, 120, boxY + charHeight * 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintTitle(Graphics g) {
        // Shown in state 0, which lasts only until the next update calls startLevel.
        paintDialog(g, 16);
    }

    private void paintGameOver(Graphics g) {
        paintGame(g);
        paintDialogWithLabel(g, 22, messageLabel);
    }

    private void paintLevelWon(Graphics g) {
        // In state 4 paintBackground draws the undarkened level image.
        paintBackground(g);
    }

    // ===== RENDER: OVERLAYS =====
    private void paintOverlay(Graphics g) {
        paintGame(g);
        paintDialog(g, 24);
    }

    // ===== RENDER: GAME =====
    private void paintGame(Graphics g) {
        // In a partial redraw only the swept area is touched; resetView makes it the whole grid
        // area.
        g.setClip(
                clipRect[0],//x
                clipRect[1],//y
                clipRect[2],//width
                clipRect[3]//height
        );

        paintBackground(g);
        paintCells(g);

        if (groupSelected) {
            paintGroup(g);
        }
        if (state != 4) {
            levelLabel.draw(g, 239, 2, Graphics.TOP | Graphics.RIGHT);
        }

        paintCursor(g);
        // HUD and preview bar lie outside the grid clip, so they are redrawn only when a flag asks
        // for them.
        if (redrawAll | fullRedraw | rowsShifting) {
            paintHud(g);
        }

        if (redrawAll | rowAdvancePending | rowsShifting) {
            paintNextRow(g);
        }

        // after a full game frame, later frames only repaint what changed
        if (state == 1) {
            cursorMoved = true;
            rowsShifting = false;
            rowAdvancePending = false;
            fullRedraw = false;
            redrawAll = false;

            sweepWidth = 0;
            sweepY = 0;
            sweepX = 0;
            clipRect[3] = clipRect[2] = clipRect[1] = clipRect[0] = 0;
            visibleRange[3] = visibleRange[2] = visibleRange[1] = visibleRange[0] = 0;
        }
    }

    private void paintBackground(Graphics g) {
        // sprites is null after releaseResources and before initLevel, so nothing is drawn then.
        if (sprites == null) {
            return;
        }
        if (state != 4) {// darkened level image
            if (sprites[1] != null) {
                g.drawImage(sprites[1], 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                // Solid fill over the grid area when no darkened image is available.
                g.setColor(12352);
                g.fillRect(0, 0, 240, 320 - bottomBarHeight);
            }
        } else if (sprites[0] != null) {
            g.drawImage(sprites[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintHud(Graphics g) {
        // HUD begins below the preview bar.
        int y = barY + barHeight;//y=Bar location + Bar height
        int footerTop = 320 - MainCanvas.footerHeight;

        g.setColor(0x6A99);

        // A full redraw fills down to the screen bottom; otherwise the fill stops at footerTop and
        // leaves the footer area as it was.
        if (redrawAll) {
            g.setClip(0, y, 240, 320 - y);
            g.fillRect(0, y, 240, 320 - y);
        } else {
            g.setClip(0, y, 240, footerTop - y);
            g.fillRect(0, y, 240, footerTop - y);
        }

        // Both labels are vertically centred between the preview bar and the footer.
        int labelY = (y + footerTop - scoreLabel.getHeight()) / 2;

        scoreLabel.draw(g, 2, labelY, Graphics.TOP | Graphics.LEFT);
        movesLabel.draw(g, 238, labelY, Graphics.TOP | Graphics.RIGHT);
    }

    private void paintNextRow(Graphics g) {
        // Math.min keeps the loop inside nextRow.
        int count = Math.min(rowsAdvanced, nextRow.length);

        if ((redrawAll | rowsShifting)) {
            g.setColor(0xA09);
            g.setClip(0, barY, 240, barHeight);
            g.fillRect(0, barY, 240, barHeight);
            g.setColor(0xFFFFFF);//white
            g.fillRect(0, barY, 240, 1);
            g.fillRect(0, barY + barHeight - 1, 240, 1);
        } else if (rowAdvancePending) {// only the newest preview cell
            // Clips to the newest revealed slot at index count - 1; for example count 3 with
            // 20-pixel cells clips at offsetX + 40.
            g.setClip(offsetX + ((count - 1) * cellSize), barY + 2, cellSize, cellSize); //less paint
        }

        int x = offsetX;
        for (int c = 0; c < count; c++) {
            g.drawImage(sprites[2 + nextRow[c]], x, barY + 2, Graphics.TOP | Graphics.LEFT);
            x += cellSize;
        }
    }

    private void paintCells(Graphics g) {
        for (int col = 0; col < colCount; col++) {
            for (int row = 0; row < rowCount; row++) {

                Gem cell;
                // Cells outside visibleRange are skipped so a partial redraw covers only the swept
                // cells; each cell is drawn from its own x and y, which differ from its grid slot
                // while it animates.
                if (((cell = grid[row][col]) == null) ||
                        (cell.column < visibleRange[0] ||
                                cell.column > visibleRange[1]) ||
                        (cell.row < visibleRange[2] ||
                                cell.row > visibleRange[3])) {
                    continue;
                }
                // Anchored at the bottom-left corner, so cell.y is the cell's bottom edge.
                g.drawImage(sprites[2 + cell.type], offsetX + cell.x, cell.y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    private void paintCursor(Graphics g) {
        if (!cursorVisible) {
            return;
        }

        if (state == 1) {
            int x = offsetX + (cursorCol * cellSize);
            // Rows count upward from the preview bar; with 20-pixel cells and a 60-pixel bar, row
            // 0 has its top at y 240 and row 3 at y 180.
            int y = (320 - bottomBarHeight) - (cursorRow * cellSize) - cellSize;

            // clip
            if (!redrawAll) {
                g.setClip(x, y, cellSize, cellSize);
            }

            g.drawImage(cursorPressed ? sprites[7] : sprites[6], x, y, Graphics.TOP | Graphics.LEFT);
            // Records the drawn cell so the next updateSelection can sweep from it to the new
            // cursor.
            cursorPos[0] = cursorCol;
            cursorPos[1] = cursorRow;
        }
    }

    protected final void updatePauseMenu(int pressedKeys) {
        // A key in the first mask toggles the selection; a key in the second mask confirms it.
        if ((pressedKeys & 0x8203) != 0) {
            if (menuSelection == 0) {
                menuSelection = 1;
            } else {
                menuSelection = 0;
            }
        } else if ((pressedKeys & 0x1090) != 0) {
            if (menuSelection == 0) {
                // Selection 0 returns to whatever state was active when the menu opened.
                state = previousState;
                stateTimer = 0;
                redrawAll = true;
                resetView();
                MainCanvas.setLabels(null, StringTable.strings[35]);
            } else {
                state = 2;
                MainCanvas.returnToMenu(false);
            }
        }
    }

    protected final void updateLevelWon(int deltaTime, int pressedKeys) {
        // Redraws everything each frame while the collected cells animate away.
        redrawAll = true;
        resetView();

        if (groupSelected) {
            updateGroup(deltaTime);
        }

        // Input is ignored for the first 3000 ms of this state.
        if (stateTimer < 3000) {
            return;
        }

        if ((pressedKeys & 0x1090) == 0) {
            return;
        }

        // level up after a victory
        if (level < 4) {
            // Once level 4 is reached, further wins raise penalty instead of the level.
            level++;
        } else {
            penalty++;
        }
        // MainCanvas.levelLimit keeps the highest level reached.
        if (MainCanvas.levelLimit < level) {
            MainCanvas.levelLimit = level;
        }
        MainCanvas.currentLevel = level;
        refreshLevelLabel();

        // State 0 makes the next update call startLevel for the new level.
        state = 0;
        stateTimer = 0;
        MainCanvas.setLabels(null, StringTable.strings[35]);
    }

    protected final void startLevel() {
        SoundPlayer.reset();
        // Always builds a new board rather than a saved one; computeDropInterval runs again
        // because pushNewRow lowered the interval during the last level.
        initLevel(false);
        computeDropInterval();
        refreshMovesLabel();
        state = 2;
        stateTimer = 0;
        redrawAll = true;
        resetView();
    }

    protected final void tickIntro() {
        // The intro dialog shows for just over 1000 ms before play begins.
        if (stateTimer > 1000) {
            state = 1;
            stateTimer = 0;
            redrawAll = true;
            resetView();
        }
    }

    protected final void updateGameOver(int pressedKeys) {

        // The game-over box ignores keys for its first 500 ms.
        if (stateTimer <= 500) {
            return;
        }

        if ((pressedKeys & 0x10) == 0) {
            return;
        }
        stateTimer = 0;
        MainCanvas.returnToMenu(true);
    }

    protected final void handleInput(int deltaTime, int heldKeys, int pressedKeys, int releasedKeys) {
        if ((pressedKeys & 0x20) != 0) {// open the pause menu
            previousState = state;
            menuSelection = 0;
            state = 5;
            stateTimer = 0;
            redrawAll = true;
            resetView();
            MainCanvas.setLabels(StringTable.strings[3], null);
            return;
        }

        // Loss is checked first; pushNewRow returns right after raising either flag, so one push
        // raises at most one of them.
        if (levelLost) {
            state = 3;
            stateTimer = 0;
            SoundPlayer.play(3);
            // The rank returned here decides the text built by refreshMessage.
            rankIndex = MainCanvas.recordScore(score);
            refreshMessage();
            redrawAll = true;
            resetView();
            MainCanvas.setLabels(StringTable.strings[1], null);
            return;
        }
        // levelWon is cleared here; levelLost needs no clearing because state 3 no longer calls
        // handleInput.
        if (levelWon) {
            levelWon = false;
            state = 4;
            stateTimer = 0;
            SoundPlayer.play(2);
            // Every remaining cell moves into group and animates away under updateLevelWon.
            collectAllCells();
            // clear all left cells
            MainCanvas.setLabels(StringTable.strings[18], null);
            return;
        }

        updateSelection(deltaTime, heldKeys, pressedKeys, releasedKeys);
    }

    /**
     * Called once per frame with the elapsed milliseconds and bitmasks of held, newly pressed and
     * released keys.
     */
    protected final void update(int deltaTime, int heldKeys, int pressedKeys, int releasedKeys) {

        if (state != 5) {// timer stopped when menu pause
            stateTimer += deltaTime;
        }

        switch (state) {
            case 0:
                startLevel();
                break;
            case 1://state game
                handleInput(deltaTime, heldKeys, pressedKeys, releasedKeys);
                break;
            case 2:
                tickIntro();
                break;
            case 3:
                updateGameOver(pressedKeys);
                break;
            case 4:
                updateLevelWon(deltaTime, pressedKeys);
                break;
            case 5://state menu
                updatePauseMenu(pressedKeys);
                break;
        }
    }

    protected final void updateSelection(long deltaTime, int heldKeys, int pressedKeys, int releasedKeys) {
        // key repeat: a held key acts again only every 400 ms
        if (heldKeys == lastKey) {
            if (repeatTimer > 0) {
                repeatTimer -= deltaTime;
                heldKeys = 0;
            } else {
                repeatTimer = 400;
            }
        } else {
            lastKey = heldKeys;
            repeatTimer = 400;
        }

        // The cursor wraps around at each edge of the grid.
        if ((heldKeys & 0x804) != 0) {// move left
            cursorCol--;
            if (cursorCol < 0) {
                cursorCol = colCount - 1;
            } else {
                cursorPos[0]++;
            }
            cursorMoved = true;
        } else if ((heldKeys & 0x2008) != 0) {// move right
            if (++cursorCol >= colCount) {
                cursorCol = 0;
            } else {
                cursorPos[0] -= 1;
            }
            cursorMoved = true;
        } else if ((heldKeys & 0x8002) != 0) {// move down, rows count from the bottom
            cursorRow--;
            if (cursorRow < 0) {
                cursorRow = rowCount - 1;
            } else {
                cursorPos[1] += 1;
            }
            cursorMoved = true;
        } else if ((heldKeys & 0x201) != 0) {// move up
            if (++cursorRow >= rowCount) {
                cursorRow = 0;
            } else {
                cursorPos[1] -= 1;
            }
            cursorMoved = true;
        }

        if (cursorPos[1] < 0) {
            cursorPos[1] = 0;
        }
        if ((cursorPressed) && (!groupSelected && !columnsFalling && !slidingActive)) {
            cursorPressed = false;// all animations finished, accept a new selection
        }

        // A press only starts a selection once the previous one has fully ended.
        if (((pressedKeys & 0x1090) != 0) && (!cursorPressed)) {
            cursorPressed = true;
            selectGroup();
        }
        // Group removal and the column drop step together; the slide starts when updateDropping
        // ends the drop.
        if (cursorPressed) {
            if (groupSelected) {
                updateGroup((int) deltaTime);
                redrawAll = true;
                resetView();
            }
            if (columnsFalling) {
                updateDropping((int) deltaTime);
                redrawAll = true;
                resetView();
            }
            if (slidingActive) {
                updateSliding((int) deltaTime);
                redrawAll = true;
                resetView();
            }
        } else {
            // The row timer only runs while no press is in progress, so rows never shift under an
            // animation.
            tickRowTimer((int) deltaTime);
        }

        if (!redrawAll) {
            if (rowsShifting) {
                resetView();
                return;
            }

            // clip to the cells between the old and the new cursor position
            if (cursorCol > cursorPos[0]) {
                clipRect[0] = sweepX = offsetX + (cursorPos[0] * cellSize);
                clipRect[2] = sweepWidth = ((cursorCol - cursorPos[0]) + 1) * cellSize;
                visibleRange[0] = cursorPos[0];
                visibleRange[1] = cursorCol;
            } else {
                clipRect[0] = sweepX = offsetX + (cursorCol * cellSize);
                clipRect[2] = sweepWidth = ((cursorPos[0] - cursorCol) + 1) * cellSize;
                visibleRange[1] = cursorPos[0];
                visibleRange[0] = cursorCol;
            }

            if (cursorRow > cursorPos[1]) {
                // Rows count from the bottom, so the higher row gives the top edge of the clip.
                clipRect[1] = sweepY = ((320 - bottomBarHeight) - (cursorRow * cellSize) - cellSize);
                clipRect[3] = ((cursorRow - cursorPos[1]) + 1) * cellSize;
                visibleRange[2] = cursorPos[1];
                visibleRange[3] = cursorRow;
            } else {
                clipRect[1] = sweepY = ((320 - bottomBarHeight) - (cursorPos[1] * cellSize) - cellSize);
                clipRect[3] = ((cursorPos[1] - cursorRow) + 1) * cellSize;
                visibleRange[3] = cursorPos[1];
                visibleRange[2] = cursorRow;
            }

            // A full redraw, set by onGroupCleared, widens the sweep to the whole screen width.
            if (fullRedraw) {
                sweepX = 0;
                sweepWidth = 240;
                if ((!rowsShifting) && (!groupSelected) && (!cursorMoved)) {
                    sweepY = (320 - bottomBarHeight);
                }
                return;
            }
            if (!rowAdvancePending) {
                return;
            }
            // targetCol is the newest revealed preview slot, kept inside nextRow and at least 0.
            int targetCol = (rowsAdvanced < nextRow.length) ? rowsAdvanced - 1 : nextRow.length - 1;
            if (targetCol < 0) {
                targetCol = 0;
            }
            if (groupSelected) {
                return;
            }
            // If the cursor also moved, the sweep is stretched to include the slot; otherwise the
            // sweep is just that slot on the preview bar.
            if (cursorMoved) {
                int offsetTargetX = offsetX + (targetCol * cellSize);
                if (sweepX > offsetTargetX) {
                    sweepWidth += sweepX - offsetTargetX;
                    sweepX = offsetTargetX;
                } else if ((sweepX + sweepWidth) < (offsetTargetX + cellSize)) {
                    sweepWidth = (offsetTargetX + cellSize) - sweepX;
                }
            } else {
                sweepX = offsetX + (targetCol * cellSize);
                sweepWidth = cellSize;
                sweepY = (320 - bottomBarHeight) + 2;
            }
            return;
        }
        resetView();
    }

    public final void resetView() {
        // Covers the whole grid area above the preview bar and every cell of the grid.
        sweepY = 0;
        sweepX = 0;
        clipRect[1] = 0;
        clipRect[0] = 0;
        sweepWidth = 240;
        clipRect[2] = 240;
        clipRect[3] = 320;
        clipRect[3] -= bottomBarHeight;
        visibleRange[0] = 0;
        visibleRange[1] = (colCount - 1);
        visibleRange[2] = 0;
        visibleRange[3] = (rowCount - 1);
    }

    /**
     * Shifts every column up one row and fills row 0 from nextRow, after checking for loss and
     * spending one move.
     */
    private void pushNewRow() {
        rowsShifting = true;

        // is the row below the top already occupied?
        boolean nearlyFull = false;
        // Checked before the shift; it only chooses which sound plays.
        for (int x = 0; x < colCount; x++) {
            if (grid[rowCount - 2][x] != null) {
                nearlyFull = true;
                break;
            }
        }

        // Any cell in the top row means the shift would push it off the grid, so the level is lost
        // and nothing moves.
        for (int x = 0; x < colCount; x++) {
            if (grid[rowCount - 1][x] != null) {//last row got filled
                levelLost = true;
                return;//level fail, game over
            }
        }

        // Each push spends a move; reaching zero wins without shifting.
        remaining--;
        refreshMovesLabel();
        if (remaining <= 0) {//level win
            levelWon = true;
            return;
        }
        // For example an interval of 650 ms becomes 646 ms.
        dropInterval -= 4;// speed up drop rows
        for (byte x = 0; x < colCount; x++) {
            // Copies from row rowCount - 2 down to row 0 so each cell is read before its slot is
            // overwritten; the top row, already known to be empty, receives the old row rowCount -
            // 2, and each moved cell's y drops by one cell so it is drawn higher.
            for (byte ry = (byte) (rowCount - 2); ry >= 0; ry--) {
                Gem copiedGem = grid[ry][x];
                grid[ry + 1][x] = copiedGem;
                if ((copiedGem == null)) {
                    continue;
                }
                copiedGem.row++;
                copiedGem.y -= cellSize;
            }
            // The new bottom row takes its types from the preview.
            grid[0][x] = Gem.create((byte) 0, x, nextRow[x]);
        }
        SoundPlayer.play(nearlyFull ? 1 : 4);
    }

    private void tickRowTimer(int deltaTime) {
        rowClock += deltaTime;
        // Several cells can be revealed at once after a long frame; for example an interval of 650
        // ms and rowClock 1400 add 2 to rowsAdvanced and leave rowClock at 100.
        if (rowClock <= dropInterval) {
            return;
        }
        rowsAdvanced = (byte) (rowsAdvanced + rowClock / dropInterval);
        rowClock %= dropInterval;

        // The push happens only once rowsAdvanced exceeds colCount, so a full preview stays shown
        // for at least one more interval.
        if (rowsAdvanced > colCount) {
            pushNewRow();
            rowsAdvanced = 0;
            //prepare the new preview row
            for (int column = 0; column < colCount; column++) {
                // Math.abs of the remainder gives a type from 0 to 3.
                nextRow[column] = (byte) Math.abs(random.nextInt() % 4);
            }
            boolean fairFill = true;
            if (penalty != 0) {
                fairFill = random.nextInt() % (penalty + 1) == 0;
            }
            if (variant == 0 && fairFill) {// nearly full columns repeat the colour of their bottom cell
                // For a column whose second-from-top row is filled, its preview copies the type of
                // its bottom cell, and the column to the right, or to the left for the last
                // column, gets the same type; the loop then skips that neighbour.
                for (int x = 0; x < colCount; x++) {
                    if (grid[rowCount - 2][x] == null) {
                        continue;
                    }
                    nextRow[x] = grid[0][x].type;
                    if (++x < colCount) {
                        nextRow[x] = nextRow[x - 1];
                    } else {
                        x--;
                        nextRow[x - 1] = nextRow[x];
                    }
                }
            }
            return;
        }
        // Otherwise only the newly revealed slot is marked for painting.
        rowAdvancePending = true;
    }

    private void updateDropping(int deltaTime) {
        // The drop ends in the first frame in which no stepped cell has done set; any cell with
        // done set keeps the phase running.
        boolean isFalling = true;
        int size = droppingCells.size();

        for (int c = 0; c < size; c++) {

            Gem cell;
            (cell = (Gem) droppingCells.elementAt(c)).step(deltaTime);
            if ((!isFalling) || (!cell.done)) {
                continue;
            }
            isFalling = false;
        }

        if (isFalling) {
            // The drop hands over to the horizontal slide phase.
            droppingCells.removeAllElements();
            columnsFalling = false;
            slideColumns();
        }
    }

    private void updateSliding(int deltaTime) {
        // Same end rule as updateDropping: the slide ends in a frame where no cell has done set.
        boolean isSlide = true;
        int size = slidingCells.size();

        for (int c = 0; c < size; c++) {

            Gem cell;
            (cell = (Gem) slidingCells.elementAt(c)).step(deltaTime);
            if ((!isSlide) || (!cell.done)) {
                continue;
            }

            isSlide = false;
        }

        if (isSlide) {
            slidingActive = false;
            slidingCells.removeAllElements();
        }
    }

    private void updateGroup(int deltaTime) {
        // Same end rule: removal ends in a frame where no group cell has done set, and then the
        // group is emptied.
        boolean isDestroying = true;
        int size = group.size();

        for (int c = 0; c < size; c++) {

            Gem cell;
            (cell = (Gem) group.elementAt(c)).step(deltaTime);

            if ((!isDestroying) || (!cell.done)) {
                continue;
            }

            isDestroying = false;
        }
        if (isDestroying) {
            groupSelected = false;
            group.clear();
        }
    }

    private void paintGroup(Graphics g) {//paint: cells to be destroyed
        for (int x = group.size() - 1; x >= 0; x--) {

            Gem cell;
            if ((cell = (Gem) group.elementAt(x)) == null) {
                continue;
            }
            g.drawImage(sprites[2 + cell.type], offsetX + cell.x, cell.y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Fewer than 10 cells score 2 to the power of the size, larger groups 1024 + 8 × size: 3 cells
     * give 8, 9 give 512, 10 give 1104. Each cell then gets shift with its index in the group.
     */
    private void onGroupCleared() {//score
        int size = group.size();

        score += (size < 10) ?
                (1 << size) :
                (1024 + (8 * size));
        refreshScoreLabel();
        fullRedraw = true;
        for (int c = 0; c < size; c++) {
            ((Gem) group.elementAt(c)).shift(c);
        }
    }

    /**
     * Only columns marked in clearedMask are scanned; walking up from row 0, gap counts the empty
     * slots seen so far as a negative number, and each later cell moves down that many rows. For
     * example with rows 0 and 1 empty, the cell in row 2 moves to row 0 and gets step(-2).
     */
    private void collapseColumns() {
        droppingCells.removeAllElements();
        int y;
        byte gap;
        int column = 0;

        while (column < colCount) {
            if ((clearedMask & (1 << column)) != 0) {
                gap = 0;
                y = 0;

                while (y < rowCount) {
                    Gem cell;
                    if ((cell = grid[y][column]) == null) {
                        gap--;
                    } else if (gap < 0) {
                        grid[y][column] = null;
                        grid[y + gap][column] = cell;
                        cell.step(gap);
                        droppingCells.addElement(cell);
                    }
                    y++;
                }
            }
            column++;
        }

        // If no cell moved, the slide phase starts at once.
        if (droppingCells.size() > 0) {
            columnsFalling = true;
        } else {
            slideColumns();
        }
    }

    private void slideColumns() {
        slidingCells.removeAllElements();
        int x;
        int y;
        // A column counts as empty when its row 0 is empty; columns from midCol rightwards close
        // gaps by moving left, and columns left of midCol close gaps by moving right, so the board
        // packs toward the middle. For example 12 columns give midCol 6.
        int midCol = (1 + colCount) >> 1;//slide right columns
        byte gap = 0;

        for (x = midCol; x < colCount; x++) {

            if (grid[0][x] == null) {
                gap--;
                continue;
            }

            if (gap == 0) {
                continue;
            }

            // Moves the column's cells up to its first empty slot.
            for (y = 0; y < rowCount; y++) {
                if (grid[y][x] == null) {
                    break;
                }
                grid[y][x + gap] = grid[y][x];
                grid[y][x] = null;
                grid[y][x + gap].shift(gap);
                slidingCells.addElement(grid[y][x + gap]);
            }
        }

        // slide left columns
        x = midCol - 1;
        gap = 0;

        for (; x >= 0; x--) {

            if (grid[0][x] == null) {
                gap += 1;
            } else if (gap != 0) {
                for (y = 0; y < rowCount; y++) {
                    if (grid[y][x] == null) {
                        break;
                    }
                    grid[y][x + gap] = grid[y][x];
                    grid[y][x] = null;
                    grid[y][x + gap].shift(gap);
                    slidingCells.addElement(grid[y][x + gap]);
                }
            }
        }
        // slidingActive is raised only if some column actually moved.
        if (slidingCells.size() > 0) {
            slidingActive = true;
        }
    }

    public final void releaseResources() {
        // The static theme arrays are left alone; only this level's sprites, grid and animation
        // lists are dropped.
        sprites = null;
        if (grid != null) {
            for (int rx = 0; rx < grid.length; rx++) {
                for (int cx = 0; cx < grid[rx].length; cx++) {
                    if (grid[rx][cx] != null) {
                        grid[rx][cx].release();
                    }
                    grid[rx][cx] = null;
                }
                grid[rx] = null;
            }
        }
        grid = null;
        nextRow = null;
        groupStack.removeAllElements();
        droppingCells.removeAllElements();
        slidingCells.clear();
        group.clear();
        System.gc();
    }

    public static final void loadThemeImages() {
        // Each entry becomes sprites[2 + index] in initLevel: entries 0 to 3 are the cell types, 4
        // the cursor and 5 the pressed cursor.
        themeImagesA = new Image[6];

        themeImagesA[0] = MainCanvas.loadImage(2490, 244, 0);
        themeImagesA[1] = MainCanvas.loadImage(2734, 244, 0);
        themeImagesA[2] = MainCanvas.loadImage(2978, 240, 0);
        themeImagesA[3] = MainCanvas.loadImage(3218, 277, 0);
        themeImagesA[4] = MainCanvas.loadImage(3495, 153, 0);
        themeImagesA[5] = MainCanvas.loadImage(3648, 130, 0);

        themeImagesB = new Image[6];

        themeImagesB[0] = MainCanvas.loadImage(3778, 211, 0);
        themeImagesB[1] = MainCanvas.loadImage(3989, 212, 0);
        themeImagesB[2] = MainCanvas.loadImage(4201, 194, 0);
        themeImagesB[3] = MainCanvas.loadImage(4395, 235, 0);
        themeImagesB[4] = MainCanvas.loadImage(4630, 142, 0);
        themeImagesB[5] = MainCanvas.loadImage(4772, 126, 0);

    }

    public static final void unloadThemeImages() {
        // Entries are nulled but the arrays remain, so indexing still works and paintMenu's null
        // check skips its drawing.
        if (themeImagesB != null) {
            for (int i = 0; i < themeImagesB.length; i++) {
                themeImagesB[i] = null;
            }
        }
        if (themeImagesA != null) {
            for (int i = 0; i < themeImagesA.length; i++) {
                themeImagesA[i] = null;
            }
        }

    }

    private void initLevel(boolean continueSavedLevel) {
        // Everything from the previous level is released before the new sprite set and grid are
        // built.
        releaseResources();

        sprites = new Image[8];

        if (variant == 0) {
            for (int x = 2; x < sprites.length; x++) {
                sprites[x] = themeImagesA[x - 2];
            }
            cellSize = 20;
            bottomBarHeight = 60;
        } else {
            for (int x = 2; x < sprites.length; x++) {
                sprites[x] = themeImagesB[x - 2];
            }
            cellSize = 15;
            bottomBarHeight = 65;
        }
        barY = 320 - bottomBarHeight;
        barHeight = cellSize + 4;

        // The level image is loaded by its one-based level number.
        sprites[0] = MainCanvas.loadImageFile(new StringBuffer().append(level + 1).toString());
        // Scratch buffer covering the grid area, 240 pixels wide.
        pixelBuffer = new int[240 * (320 - bottomBarHeight)];
        sprites[0].getRGB(pixelBuffer, 0, 240, 0, 0, 240, (320 - bottomBarHeight));

        // darken the level image to a quarter of its brightness
        for (int j = 0; j < pixelBuffer.length; ++j) {
            // Each colour channel is shifted right by 2 and masked so no bits spill into the next
            // channel; alpha is dropped. For example 0xFFC080 becomes 0x3F3020.
            pixelBuffer[j] = (pixelBuffer[j] & 0xff) >> 2 | (pixelBuffer[j] & 0xff00) >> 2 & 0xff00 | (pixelBuffer[j] & 0xff0000) >> 2 & 0xff0000;
        }

        // Created without alpha, matching the dropped alpha bits.
        sprites[1] = Image.createRGBImage(pixelBuffer, 240, 320 - bottomBarHeight, false);
        pixelBuffer = null;

        if (continueSavedLevel) {// a saved game restores its board size
            colCount = MainCanvas.boardColumns;
            rowCount = MainCanvas.boardRows;
        } else {
            // Theme 0 gives 240/20 = 12 columns and 260/20 = 13 rows; theme 1 gives 16 columns and
            // 255/15 = 17 rows.
            colCount = 240 / cellSize;
            rowCount = (320 - bottomBarHeight) / cellSize;
        }

        // For example rowCount 16 with 15-pixel cells and a 255-pixel grid area leaves 15 pixels,
        // ×4 = 60, which exceeds 45, so a row is added.
        int leftover = (320 - bottomBarHeight) - rowCount * cellSize;
        leftover *= 4;
        if (leftover > cellSize * 3) {
            rowCount++;// leftover strip is more than three quarters of a cell
        }

        Gem.cellSize = cellSize;// change gem size according to new cellSize.
        Gem.boardHeight = 320 - bottomBarHeight;

        // The shift binds looser than the minus, so this is (240 - colCount × cellSize) / 2; 12
        // columns of 20 pixels give 0.
        offsetX = 240 - colCount * cellSize >> 1;
        grid = new Gem[rowCount][colCount];
        nextRow = new byte[colCount];

        // Starting fill height; for example theme 0, level 0 and 13 rows give 6 + 0 + 1 - 2 = 5
        // filled rows. Moves: level 0 gets 10, level 3 gets 10 + 6 + 1 = 17.
        int row = (rowCount >> 1) + level + 1;
        remaining = 10 + level * 2 + level / 2;
        if (variant == 0) {
            row -= 2;
        }
        // Capped so the top row starts empty and the first push cannot end the level.
        if (row >= rowCount) {
            row = rowCount - 1;
        }
        if (continueSavedLevel) {
            remaining = MainCanvas.moveCount;
        }

        for (byte col = 0; col < colCount; col++) {

            byte cellType = 0;

            for (byte r = 0; r < rowCount; r++) {
                if (continueSavedLevel) {
                    // A negative saved value marks an empty slot.
                    if (MainCanvas.boardCells[r][col] >= 0) {
                        cellType = MainCanvas.boardCells[r][col];
                        grid[r][col] = Gem.create(r, col, cellType);
                    } else {
                        grid[r][col] = null;
                    }
                } else {
                    if (r < row) {
                        // The remainder can be negative, so its sign is flipped to give 0 to 3.
                        cellType = (byte) (random.nextInt() % 4);
                        if (cellType < 0) {
                            cellType = (byte) (-cellType);
                        }
                        grid[r][col] = Gem.create(r, col, cellType);
                    } else {
                        grid[r][col] = null;
                    }
                }
            }
            // cellType still holds the last type written in this column, which seeds the first
            // preview row.
            nextRow[col] = (cellType < 0) ? 0 : cellType;
        }
        // The cursor starts at the centre of the board.
        cursorCol = (colCount >> 1);
        cursorRow = (rowCount >> 1);
        cursorVisible = true;
        cursorPressed = false;
        resetCursor();
    }

    public final void resetCursor() {
        // Unlike resetView, the clip here is the full 320-pixel screen height, so the first frame
        // also repaints the HUD area.
        cursorMoved = false;
        rowsShifting = false;
        rowAdvancePending = false;
        fullRedraw = false;
        redrawAll = true;
        cursorPos[0] = cursorCol;
        cursorPos[1] = cursorRow;
        clipRect[0] = (sweepX = 0);
        clipRect[1] = (sweepY = 0);
        clipRect[2] = (sweepWidth = 240);
        clipRect[3] = 320;
        visibleRange[0] = 0;
        visibleRange[1] = (colCount - 1);
        visibleRange[2] = 0;
        visibleRange[3] = (rowCount - 1);
    }

    final void openPauseMenu() {
        // Same transition as the pause key in handleInput.
        previousState = state;
        menuSelection = 0;
        state = 5;
        stateTimer = 0;
        redrawAll = true;
        resetView();
        MainCanvas.setLabels(StringTable.strings[3], null);
    }

    final void requestRedraw() {
        redrawAll = true;
        resetView();
    }

    private void collectAllCells() {
        // Moves every cell out of grid into group, each with shift(r + c), for the level-won
        // animation.
        group.clear();
        for (int r = 0; r < rowCount; r++) {

            for (int c = 0; c < colCount; c++) {

                Gem cell;
                if ((cell = grid[r][c]) == null) {
                    continue;
                }

                group.addElement(cell);
                grid[r][c] = null;
                cell.shift(r + c);
            }
        }
        groupSelected = true;
    }

    private void selectGroup() {
        Gem cell;
        // Pressing on an empty slot cancels the press at once.
        if ((cell = grid[cursorRow][cursorCol]) == null) {
            cursorPressed = false;
            group.removeAllElements();
            return;
        }

        byte type = cell.type;
        group.clear();
        groupStack.push(cell);
        // flood fill over neighbours of the same type
        while (!groupStack.empty()) {

            Gem workingCell = (Gem) groupStack.pop();
            // A cell can be pushed twice before it is added, so this check on pop keeps the group
            // free of duplicates.
            if (!group.contains(workingCell.row, workingCell.column)) {//if workingCell has not saved in group
                group.addElement(workingCell);

                if (workingCell.row > 0 &&
                        (grid[workingCell.row - 1][workingCell.column] != null) &&
                        (grid[workingCell.row - 1][workingCell.column].type == type) &&
                        (!group.contains(workingCell.row - 1, workingCell.column))) {
                    groupStack.push(grid[workingCell.row - 1][workingCell.column]);
                }

                if ((workingCell.column > 0) &&
                        (grid[workingCell.row][workingCell.column - 1] != null) &&
                        (grid[workingCell.row][workingCell.column - 1].type == type) &&
                        (!group.contains(workingCell.row, workingCell.column - 1))) {
                    groupStack.push(grid[workingCell.row][workingCell.column - 1]);
                }

                if ((workingCell.row < (rowCount - 1)) &&
                        (grid[workingCell.row + 1][workingCell.column] != null) &&
                        (grid[workingCell.row + 1][workingCell.column].type == type) &&
                        (!group.contains(workingCell.row + 1, workingCell.column))) {
                    groupStack.push(grid[workingCell.row + 1][workingCell.column]);
                }

                if ((workingCell.column < (colCount - 1)) &&
                        (grid[workingCell.row][workingCell.column + 1] != null) &&
                        (grid[workingCell.row][workingCell.column + 1].type == type) &&
                        (!group.contains(workingCell.row, workingCell.column + 1))) {
                    groupStack.push(grid[workingCell.row][workingCell.column + 1]);
                }
            }
        }
        // Groups of fewer than three cancel the press; the grid is untouched because nothing has
        // been removed yet.
        if (group.size() < 3) {
            cursorPressed = false;
            group.removeAllElements();
            return;
        }

        // One bit per column with a removed cell tells collapseColumns which columns to scan.
        clearedMask = 0;
        for (int c = 0; c < group.size(); c++) {

            Gem gemCell = (Gem) group.elementAt(c);
            grid[gemCell.row][gemCell.column] = null;
            clearedMask |= (1 << gemCell.column);
        }

        groupSelected = true;
        // Cells must be out of grid before collapseColumns runs, since it reads empty slots to
        // find gaps.
        onGroupCleared();
        collapseColumns();
    }

    /**
     * Scratch pixel buffer used only inside initLevel and set to null again there.
     */
    static int[] pixelBuffer;

}
