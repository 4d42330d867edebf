import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: loads the string table, shows MainCanvas and runs its loop on a thread.
 */
public final class GMidlet extends MIDlet {

	// text appended to the second line of the about screen
	static final String separator = "-";

	// the running instance
	static GMidlet midlet = null;

	/**
	 * Null until the first startApp, so pauseApp before then does nothing.
	 */
	private MainCanvas canvas = null;

	protected final void startApp() {
		// startApp runs again after pauseApp: the canvas is built once
		if(canvas != null) {
			canvas.resumeGame();
			return;
		}
		midlet = this;
		try {
			// MainCanvas reads the strings in its constructor
			StringTable.loadStrings("/strings");
		} catch(IOException e) {
			// A failed load is only logged; the canvas is still built and shown.
			System.out.println("E loadStrings: " + e.getMessage());
		}
		canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		// The loop thread starts once, since later startApp calls return early.
		new Thread(canvas).start();
	}

	protected final void pauseApp() {
		if(canvas != null) {
			canvas.pauseGame();
		}
	}

	protected final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
