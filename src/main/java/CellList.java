import java.util.Vector;

/**
 * The list of Gem cells GameBoard keeps its groups and sliding cells in.
 */
final class CellList extends Vector {

    /** Whether a gem at that grid place is in the list. */
    final boolean contains(int row, int column) {
        // Matches by grid place, not by object, scanning every element; an empty list gives false.
        for (int i = size() - 1; i >= 0; i--) {
            Gem cell = (Gem) elementAt(i);
            if (cell.row == row && cell.column == column) {
                return true;
            }
        }
        return false;
    }
}
