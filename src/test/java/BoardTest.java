/*
 * Drives a running game with key presses and direct field writes to check the board rules end to
 * end. Each test starts on a fresh record store through newGame, rewrites the grid with place,
 * acts with Emu.key or push, then waits in settle until every gem rests where its cell puts it.
 * Field names here must match the game's classes, since all access goes through reflection in Emu.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The board's rules through the running game: groups, falls, slides, pushed rows, levels. */
public class BoardTest {

	Object game;

	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	/** Starts a new game from the main menu and waits until it plays, with no timed pushes. */
	static Object newGame() throws Exception {
		Emu.toMenu(true);
		return play();
	}

	/** Opens New game from the main menu and waits until it plays, with no timed pushes. */
	static Object play() throws Exception {
		Emu.menu(1);
		Emu.waitFor(() -> Emu.get("MainCanvas", "game") != null);
		Object game = Emu.get("MainCanvas", "game");
		Emu.waitFor(() -> (Byte) Emu.get(game, "state") == 1);
		// 1 << 30 is 1073741824, so no timed row arrives within a test; rows come only through
		// push.
		Emu.set(game, "dropInterval", 1 << 30);
		return game;
	}

	/** Empties the board, then puts gems {row, column, type}. */
	static void place(Object game, int[]... gems) throws Exception {
		Object[][] grid = (Object[][]) Emu.get(game, "grid");
		// Rows are cleared in place, so the game keeps reading the same grid arrays.
		for(Object[] row : grid) {
			java.util.Arrays.fill(row, null);
		}
		for(int[] g : gems) {
			grid[g[0]][g[1]] = gem(g[0], g[1], g[2]);
		}
	}

	static Object gem(int row, int column, int type) throws Exception {
		// Going through the MIDlet's class loader makes the gem an instance of the game's own Gem
		// class; the parameter types must be byte to match create.
		return Emu.call("Gem", "create", new Class[] { byte.class, byte.class, byte.class },
				(byte) row, (byte) column, (byte) type);
	}

	static int type(Object game, int row, int column) throws Exception {
		Object gem = ((Object[][]) Emu.get(game, "grid"))[row][column];
		return gem == null ? -1 : (Byte) Emu.get(gem, "type");
	}

	/** Waits for the animations to end, then checks every gem's place against the grid. */
	static void settle(Object game) throws Exception {
		Emu.waitFor(() -> !(Boolean) Emu.get(game, "groupSelected") && !(Boolean) Emu.get(game, "columnsFalling")
				&& !(Boolean) Emu.get(game, "slidingActive"));
		Object[][] grid = (Object[][]) Emu.get(game, "grid");
		int size = (Integer) Emu.get("Gem", "cellSize"), bottom = (Integer) Emu.get("Gem", "boardHeight");
		for(int r = 0; r < grid.length; r++) {
			for(int c = 0; c < grid[r].length; c++) {
				if(grid[r][c] != null) {
					// The byte cast makes assertEquals compare numbers; a boxed Byte would never
					// equal the Integer r.
					assertEquals(r, (byte) (Byte) Emu.get(grid[r][c], "row"));
					assertEquals(c, (byte) (Byte) Emu.get(grid[r][c], "column"));
					assertEquals(c * size, Emu.get(grid[r][c], "x"));
					// y is a bottom edge that falls as rows rise: row 2 sits at boardHeight - 2 *
					// cellSize.
					assertEquals(bottom - r * size, Emu.get(grid[r][c], "y"));
				}
			}
		}
	}

	/** Makes the preview row due, so the next frame pushes it in from below. */
	static void push(Object game) throws Exception {
		// The count goes from Integer through int to byte because reflection will not narrow an
		// Integer into a byte field; with 12 columns this stores 12.
		Emu.set(game, "rowsAdvanced", (byte) (int) (Integer) Emu.get("GameBoard", "colCount"));
		Emu.set(game, "rowClock", (long) (1 << 30));
	}

	@Test
	public void clearingAGroupScoresThenColumnsFallAndSlide() throws Exception {
		game = newGame();
		// cursor starts at row 6, column 6 of 13 x 12; seven ups wrap it to row 0
		place(game, new int[] { 0, 6, 0 }, new int[] { 1, 6, 3 }, new int[] { 0, 7, 0 }, new int[] { 1, 7, 0 },
				new int[] { 0, 8, 1 });
		// Rows wrap at 13: 6 + 7 = 13 becomes row 0, and the column stays 6.
		for(int i = 0; i < 7; i++) {
			Emu.key(Emu.UP);
		}
		assertEquals(0, Emu.get(game, "cursorRow"));
		Emu.key(Emu.FIRE);
		settle(game);
		assertEquals(8, Emu.get(game, "score"));
		assertEquals(3, type(game, 0, 6)); // fell from row 1
		assertEquals(1, type(game, 0, 7)); // slid from column 8 towards the middle
		assertEquals(-1, type(game, 1, 6));
		assertEquals(-1, type(game, 0, 8));
	}

	@Test
	public void groupsUnderThreeAreRefusedAndTenCellsScoreLinearly() throws Exception {
		game = newGame();
		Emu.set(game, "cursorRow", 0);
		place(game, new int[] { 0, 6, 2 }, new int[] { 0, 7, 2 }, new int[] { 1, 6, 1 });
		Emu.key(Emu.FIRE);
		settle(game);
		// Only two type-2 gems touch, fewer than the three a group needs, so nothing is removed.
		assertEquals(0, Emu.get(game, "score"));
		assertEquals(2, type(game, 0, 6));
		assertEquals(1, type(game, 1, 6));

		int[][] ten = new int[10][];
		for(int c = 0; c < 10; c++) {
			ten[c] = new int[] { 0, c + 1, 3 };
		}
		place(game, ten);
		Emu.key(Emu.FIRE);
		settle(game);
		// Row 0, columns 1 to 10, is one type-3 group of ten covering column 6; the score goes
		// from 0 to 1024 + 80 = 1104.
		assertEquals(1024 + 8 * 10, Emu.get(game, "score"));
		assertEquals(-1, type(game, 0, 6));
	}

	@Test
	public void pushedRowMovesGemsUpAndAFullTopRowLosesTheLevel() throws Exception {
		game = newGame();
		place(game, new int[] { 0, 0, 1 }, new int[] { 1, 0, 2 }, new int[] { 0, 5, 3 });
		byte[] next = (byte[]) Emu.get(game, "nextRow");
		java.util.Arrays.fill(next, (byte) 0);
		int moves = (Integer) Emu.get(game, "remaining");
		push(game);
		// Each pushed row uses one move, so remaining dropping by one shows the push happened.
		Emu.waitFor(() -> (Integer) Emu.get(game, "remaining") == moves - 1);
		settle(game);
		assertEquals(1, type(game, 1, 0));
		assertEquals(2, type(game, 2, 0));
		assertEquals(3, type(game, 1, 5));
		for(int c = 0; c < 12; c++) {
			assertEquals(0, type(game, 0, c));
		}

		// Row 12 is the top of 13 rows; a push with a gem there loses the level, state 3.
		Emu.set(game, "score", 30000);
		((Object[][]) Emu.get(game, "grid"))[12][3] = gem(12, 3, 1);
		push(game);
		Emu.waitFor(() -> (Byte) Emu.get(game, "state") == 3);
		// 30000 beats the fresh table's top score of 25000, so it takes rank index 0.
		assertEquals(0, Emu.get(game, "rankIndex"));
		assertEquals("new record! place 1", Emu.get(Emu.get(game, "messageLabel"), "m_text"));
		assertEquals(30000, ((int[]) Emu.get("MainCanvas", "highScores"))[0]);
		Thread.sleep(600);
		Emu.key(Emu.LEFT_SOFT);
		Emu.waitForScene(2);
		assertFalse((Boolean) Emu.get("MainCanvas", "hasSavedGame"));
		assertNull(Emu.get("MainCanvas", "game"));
	}

	@Test
	public void lastMoveWinsClearsTheBoardAndFireStartsTheNextLevel() throws Exception {
		game = newGame();
		// With one move left the push uses the last, which wins the level (state 4) and empties
		// the board.
		Emu.set(game, "remaining", 1);
		push(game);
		Emu.waitFor(() -> (Byte) Emu.get(game, "state") == 4);
		settle(game);
		for(Object[] row : (Object[][]) Emu.get(game, "grid")) {
			for(Object cell : row) {
				assertNull(cell);
			}
		}
		Thread.sleep(3000);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> (Byte) Emu.get(game, "state") == 1);
		assertEquals((byte) 1, Emu.get(game, "level"));
		// The next level sets dropInterval again over the 1 << 30 from play: 650 - 32 = 618 for
		// level 1.
		assertEquals(650 - 32, Emu.get(game, "dropInterval"));
		assertEquals((byte) 1, Emu.get("MainCanvas", "levelLimit"));
		assertEquals((byte) 1, Emu.get("MainCanvas", "currentLevel"));
		assertNotNull(((Object[][]) Emu.get(game, "grid"))[0][0]);
	}
}
