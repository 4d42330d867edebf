/*
 * Checks that a game left through the pause menu comes back unchanged, both from the object still
 * held in memory and after the MIDlet has ended and started again with its record store kept.
 * Boards are compared by gem type, together with score, remaining moves and level.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The pause menu and Continue, in memory and from the record store after a restart. */
public class ContinueTest {

	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	/**
	 * Empty cells read as -1; a byte matrix lets assertArrayEquals compare whole boards deeply.
	 */
	static byte[][] types(Object game) throws Exception {
		Object[][] grid = (Object[][]) Emu.get(game, "grid");
		byte[][] types = new byte[grid.length][grid[0].length];
		for(int r = 0; r < grid.length; r++) {
			for(int c = 0; c < grid[r].length; c++) {
				types[r][c] = grid[r][c] == null ? -1 : (Byte) Emu.get(grid[r][c], "type");
			}
		}
		return types;
	}

	/** Right soft, then the pause menu's lower entry: back to the main menu keeping the game. */
	static void pauseToMenu(Object game) throws Exception {
		Emu.key(Emu.RIGHT_SOFT);
		assertEquals((byte) 5, Emu.get(game, "state"));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitForScene(2);
		assertTrue((Boolean) Emu.get("MainCanvas", "hasSavedGame"));
		// Continue, entry 0, is selected on return once a game is saved.
		assertEquals(0, Emu.get("MainCanvas", "selectedMenuIndex"));
	}

	@Test
	public void pauseMenuResumeReturnsToPlay() throws Exception {
		Object game = BoardTest.newGame();
		Emu.key(Emu.RIGHT_SOFT);
		assertEquals((byte) 5, Emu.get(game, "state"));
		// FIRE takes the pause menu's upper entry, which resumes play.
		Emu.key(Emu.FIRE);
		assertEquals((byte) 1, Emu.get(game, "state"));
	}

	@Test
	public void continueAfterThePauseMenuResumesTheSameGame() throws Exception {
		Object game = BoardTest.newGame();
		Emu.set(game, "score", 321);
		byte[][] cells = types(game);
		int moves = (Integer) Emu.get(game, "remaining");
		pauseToMenu(game);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.scene() == 5 && (Byte) Emu.get(game, "state") == 1);
		// The very same object comes back, so continuing from memory builds no new game.
		assertSame(game, Emu.get("MainCanvas", "game"));
		assertArrayEquals(cells, types(game));
		assertEquals(321, Emu.get(game, "score"));
		assertEquals(moves, Emu.get(game, "remaining"));
	}

	@Test
	public void continueAfterARestartRestoresTheGameFromTheRecordStore() throws Exception {
		Emu.toMenu(true);
		Emu.set("MainCanvas", "difficulty", (byte) 1);
		Emu.set("MainCanvas", "currentLevel", (byte) 2);
		Object game = BoardTest.play();
		Emu.set(game, "score", 4321);
		Emu.set(game, "remaining", 7);
		byte[][] cells = types(game);
		pauseToMenu(game);
		Emu.exit();

		// Not fresh, so the record stores written on exit are kept.
		Emu.toMenu(false);
		assertEquals(0, Emu.get("MainCanvas", "selectedMenuIndex"));
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.get("MainCanvas", "game") != null);
		Object restored = Emu.get("MainCanvas", "game");
		Emu.waitFor(() -> Emu.scene() == 5 && (Byte) Emu.get(restored, "state") == 1);
		assertArrayEquals(cells, types(restored));
		assertEquals(4321, Emu.get(restored, "score"));
		assertEquals(7, Emu.get(restored, "remaining"));
		assertEquals((byte) 2, Emu.get(restored, "level"));
		// 15 is the cell size difficulty 1 gives, the value the options test also checks.
		assertEquals(15, Emu.get(restored, "cellSize"));
	}
}
