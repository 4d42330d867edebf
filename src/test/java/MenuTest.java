/*
 * Walks the main menu, each test starting on a fresh record store: selection wrapping, the high
 * score, help and about scenes, the prompt before replacing a saved game, the exit prompt's text,
 * and options that outlast a restart.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The main menu and the scenes it opens. */
public class MenuTest {

	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	static String text(Object label) throws Exception {
		return (String) Emu.get(label, "m_text");
	}

	@Test
	public void menuHidesContinueWithoutASavedGameAndWraps() throws Exception {
		Emu.toMenu(true);
		assertEquals(1, Emu.get("MainCanvas", "selectedMenuIndex"));
		// UP from 1 wraps to 6 and DOWN from 6 to 1, so entry 0 is skipped while no game is saved.
		Emu.key(Emu.UP);
		assertEquals(6, Emu.get("MainCanvas", "selectedMenuIndex"));
		Emu.key(Emu.DOWN);
		assertEquals(1, Emu.get("MainCanvas", "selectedMenuIndex"));
		Emu.menu(5);
		Emu.waitForScene(9);
		Object[] labels = (Object[]) Emu.get(Emu.canvas(), "lineLabels");
		// Twenty labels hold ten rows of rank then score: a fresh table runs from 25000 at place 1
		// down to 500 in the last place.
		assertEquals(20, labels.length);
		assertEquals("1", text(labels[0]));
		assertEquals("25000", text(labels[1]));
		assertEquals("500", text(labels[19]));
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitForScene(2);
	}

	@Test
	public void helpPagesAndAboutAddsTheSeparator() throws Exception {
		Emu.toMenu(true);
		Emu.menu(3);
		Emu.waitForScene(7);
		assertTrue((Integer) Emu.get("MainCanvas", "pageCount") >= 2);
		Emu.key(Emu.DOWN);
		assertEquals(1, Emu.get("MainCanvas", "pageIndex"));
		Emu.key(Emu.UP);
		assertEquals(0, Emu.get("MainCanvas", "pageIndex"));
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitForScene(2);

		Emu.menu(4);
		Emu.waitForScene(8);
		// String 15 is wrapped here at width 238 in style 1 to get the lines the about scene is
		// expected to show.
		String[] lines = (String[]) Emu.call("MainCanvas", "wrapText", new Class[] { String.class, int.class, int.class },
				((String[]) Emu.get("StringTable", "strings"))[15], 238, 1);
		Object[] labels = (Object[]) Emu.get(Emu.canvas(), "lineLabels");
		assertEquals(lines[0], text(labels[0]));
		assertEquals(lines[1] + Emu.get("GMidlet", "separator"), text(labels[1]));
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitForScene(2);
	}

	@Test
	public void newGameOverASavedGameAsksFirst() throws Exception {
		Object saved = BoardTest.newGame();
		ContinueTest.pauseToMenu(saved);
		Emu.menu(1);
		Emu.waitForScene(3);
		// RIGHT_SOFT declines and keeps the saved game; LEFT_SOFT below accepts and starts a new
		// one.
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitForScene(2);
		assertSame(saved, Emu.get("MainCanvas", "game"));
		Emu.menu(1);
		Emu.waitForScene(3);
		Emu.key(Emu.LEFT_SOFT);
		Emu.waitFor(() -> Emu.scene() == 5 && Emu.get("MainCanvas", "game") != null);
		Object game = Emu.get("MainCanvas", "game");
		assertNotSame(saved, game);
		Emu.waitFor(() -> (Byte) Emu.get(game, "state") == 1);
		ContinueTest.pauseToMenu(game);
		Emu.menu(6);
		// The test waits for stepInScene 1 before comparing the prompt's labels with its text
		// lines, one label per line.
		Emu.waitFor(() -> Emu.scene() == 10 && (Integer) Emu.get("MainCanvas", "stepInScene") == 1);
		String[] lines = (String[]) Emu.get(Emu.canvas(), "textLines");
		Object[] labels = (Object[]) Emu.get(Emu.canvas(), "lineLabels");
		assertEquals(lines.length, labels.length);
		assertEquals(lines[0], text(labels[0]));
	}

	@Test
	public void optionsAreKeptInTheRecordStoreAndBuildTheNextGame() throws Exception {
		Emu.toMenu(true);
		Emu.set("MainCanvas", "levelLimit", (byte) 1);
		Emu.menu(2);
		Emu.waitForScene(6);
		// With levelLimit 1, FIRE takes currentLevel to 1, wraps it back to 0 past the limit, then
		// to 1 again, shown one-based as level: 2.
		Emu.key(Emu.FIRE);
		assertEquals((byte) 1, Emu.get("MainCanvas", "currentLevel"));
		Emu.key(Emu.FIRE);
		assertEquals((byte) 0, Emu.get("MainCanvas", "currentLevel"));
		Emu.key(Emu.FIRE);
		assertEquals("level: 2", text(((Object[]) Emu.get("MainCanvas", "optionItems"))[0]));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertFalse((Boolean) Emu.call("SoundPlayer", "isEnabled", new Class[0]));
		assertEquals("sound off", text(((Object[]) Emu.get("MainCanvas", "optionItems"))[1]));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertEquals((byte) 1, Emu.get("MainCanvas", "difficulty"));
		assertEquals("difficulty: hard", text(Emu.get(Emu.canvas(), "selectedLabel")));
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitForScene(2);
		Emu.exit();

		// After the exit and a restart that keeps the store, sound is still off and a new game
		// gets level 1 and the hard cell size of 15.
		Emu.toMenu(false);
		assertFalse((Boolean) Emu.call("SoundPlayer", "isEnabled", new Class[0]));
		Object game = BoardTest.play();
		assertEquals((byte) 1, Emu.get(game, "level"));
		assertEquals(15, Emu.get(game, "cellSize"));
	}
}
