import java.util.Stack;

/**
 * One cell of the board, at GameBoard.grid[row][column] with row 0 at the bottom. x is its left
 * edge and y its bottom edge in board pixels. done stays set while the gem is still moving.
 */
final class Gem {

    /**
     * Both must be set before create: x and y are computed from them.
     */
    public static int cellSize;
    public static int boardHeight;

    // released gems, taken again by create
    private static final Stack pool = new Stack();

    // delay per step of order before a removal starts
    private static final int removeDelay = 40;

    public byte row;
    public byte column;
    public byte type;
    public int x;
    public int y;
    public boolean done;

    // set once the gem has left the grid and moves off the board
    private boolean leaving;
    private int delay;

    /** A gem at rest at that place. */
    static Gem create(byte row, byte column, byte type) {
        // Reuses a released gem; every field is reset below so nothing carries over.
        Gem gem = pool.empty() ? new Gem() : (Gem) pool.pop();
        gem.row = row;
        gem.column = column;
        gem.type = type;
        gem.x = column * cellSize;
        // With cellSize 15 and boardHeight 200, row 2 gives y 170.
        gem.y = boardHeight - row * cellSize;
        gem.done = false;
        gem.leaving = false;
        gem.delay = 0;
        return gem;
    }

    final void release() {
        // The same object comes back from create, so no reference may be kept after release.
        pool.push(this);
    }

    /** Moved rows up (down when negative) in the grid: it then falls to its new place. */
    final void step(byte rows) {
        row += rows;
        done = true;
    }

    /** Moved columns along in the grid: it then slides to its new place. */
    final void shift(byte columns) {
        column += columns;
        done = true;
    }

    /** Left the grid: after a delay growing with order it moves down off the board. */
    final void shift(int order) {
        leaving = true;
        // With removeDelay 40, order 3 waits 120 ms before it moves.
        delay = order * removeDelay;
        done = true;
    }

    /** Advances the current motion by ms milliseconds, one cell per 50 ms. */
    final void step(int ms) {
        if (!done) {
            return;
        }
        // The delay may end below zero; what is left of that step is not used for movement.
        if (delay > 0) {
            delay -= ms;
            return;
        }
        // At least one pixel per call so short frames still progress; cellSize 15 and ms 20 give 6
        // px.
        int distance = Math.max(1, ms * cellSize / 50);
        int targetX = column * cellSize;
        // A leaving gem heads one cell below boardHeight, just off the board.
        int targetY = leaving ? boardHeight + cellSize : boardHeight - row * cellSize;
        x = approach(x, targetX, distance);
        y = approach(y, targetY, distance);
        // done clears only once both coordinates have reached their targets.
        done = x != targetX || y != targetY;
    }

    private static int approach(int from, int to, int distance) {
        if (from < to) {
            return Math.min(from + distance, to);
        }
        return Math.max(from - distance, to);
    }
}
