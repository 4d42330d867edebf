/*
 * Checks the MIDlet's life cycle: startup loading strings and images and reaching the menu, both
 * answers of the exit prompt, and a pause and restart by the system.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GMidletTest {

	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	@Test
	public void startShowsSplashTitleThenMenuOnKey() throws Exception {
		Emu.start(true);
		assertEquals("press any key", ((String[]) Emu.get("StringTable", "strings"))[0]);
		assertNotNull(Emu.get("MainCanvas", "splashImage"));
		assertNotNull(Emu.get("MainCanvas", "backgroundImage"));
		assertNotNull(((Object[]) Emu.get("GameBoard", "themeImagesA"))[0]);
		Emu.waitFor(() -> (Integer) Emu.get("MainCanvas", "sceneTimer") > 3000);
		Emu.key(Emu.FIRE);
		Emu.waitForScene(2);
		// Index 1 is selected first because Continue is hidden while no game is saved.
		assertEquals(1, Emu.get("MainCanvas", "selectedMenuIndex"));
	}

	@Test
	public void exitPromptNoReturnsAndYesSavesAndEnds() throws Exception {
		Emu.toMenu(true);
		Emu.menu(6);
		Emu.waitForScene(10);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.waitForScene(2);
		((int[]) Emu.get("MainCanvas", "highScores"))[9] = 777;
		Emu.menu(6);
		Emu.waitForScene(10);
		Emu.key(Emu.LEFT_SOFT);
		Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Emu.midlet);
		assertEquals(-1, Emu.scene());

		// Not fresh: the 777 put in the last place before confirming comes back only if the exit
		// saved the table.
		Emu.start(false);
		assertEquals(777, ((int[]) Emu.get("MainCanvas", "highScores"))[9]);
	}

	@Test
	public void hiddenThenShownOpensThePauseMenu() throws Exception {
		Object game = BoardTest.newGame();
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue((Boolean) Emu.get(Emu.canvas(), "paused"));
		// A second startApp finds the canvas built and resumes the game, which waits in the pause
		// menu.
		MIDletBridge.getMIDletAccess().startApp();
		assertFalse((Boolean) Emu.get(Emu.canvas(), "paused"));
		assertEquals((byte) 5, Emu.get(game, "state"));
		assertTrue((Boolean) Emu.get(game, "redrawAll"));
	}
}
