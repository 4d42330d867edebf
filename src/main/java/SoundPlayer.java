import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through the MIDP media API: 0 title music, 1 row pushed onto a nearly
 * full board, 2 level won, 3 level lost, 4 row pushed. Media errors are caught here.
 */
final class SoundPlayer {

	// the sound option, on by default
	private static boolean enabled = true;

	private static Player[] players = null;

	// the sound that plays last, -1 for none
	private static int current = -1;

	static final boolean isEnabled() {
		return enabled;
	}

	static final void enable() {
		enabled = true;
	}

	static final void disable() {
		enabled = false;
		// Disabling stops the current sound; enable does not start it again.
		pause();
	}

	/** Creates the players for the sounds s0.wav to s4.wav. */
	static final void init() {
		players = new Player[5];
		for(int i = 0; i < players.length; i++) {
			load(i);
		}
	}

	private static void load(int id) {
		try {
			// Sounds load from s0.wav to s4.wav by index, so ids run 0 to 4.
			players[id] = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/s" + id + ".wav"), "audio/x-wav");
			players[id].realize();
			players[id].prefetch();
		} catch(Exception e) {
			// A sound that fails stays null; play then selects it but nothing starts.
			players[id] = null;
			System.out.println("E sound " + id + ": " + e);
		}
	}

	/** Plays a sound while enabled, stopping the one that played before. */
	static final void play(int id) {
		// Before init and after stop players is null and nothing plays.
		if(!enabled || players == null) {
			return;
		}
		pause();
		// current is set even when that player is null, so pause and resume then do nothing.
		current = id;
		// a player closes itself once it has stopped
		if(players[id] != null && players[id].getState() == Player.CLOSED) {
			load(id);
		}
		resume();
	}

	// the player of the current sound, or null
	private static Player currentPlayer() {
		// current is -1 before the first play and after reset.
		return players != null && current >= 0 ? players[current] : null;
	}

	static final void pause() {
		try {
			if(currentPlayer() != null) {
				currentPlayer().stop();
			}
		} catch(Exception e) {
			System.out.println("E sound pause: " + e);
		}
	}

	static final void resume() {
		try {
			// While disabled nothing restarts, so a paused sound stays silent.
			if(enabled && currentPlayer() != null) {
				currentPlayer().start();
			}
		} catch(Exception e) {
			System.out.println("E sound resume: " + e);
		}
	}

	static final void reset() {
		pause();
		current = -1;
	}

	/** Stops and closes all players. */
	static final void stop() {
		reset();
		try {
			for(int i = 0; players != null && i < players.length; i++) {
				if(players[i] != null) {
					players[i].close();
				}
			}
		} catch(Exception e) {
			System.out.println("E sound stop: " + e);
		}
		// After stop, init has to run again before any sound plays.
		players = null;
	}
}
