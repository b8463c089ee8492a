/*
 * One headless MicroEmulator host runs the MIDlet for the whole JVM, and each test builds its own
 * Game on it. The helpers wait by polling in 10 ms sleeps with a bound and return rather than fail
 * when the loop is slow, leaving the assertions to catch it.
 */
package game.rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import rpg.battle.nurturanceMID;

/** Starts the MIDlet once in MicroEmulator's headless host and drives Game instances by keys. */
final class Host {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static nurturanceMID midlet;

	/**
	 * Synchronized so the host starts only once; the system class loader makes the MIDlet share
	 * classes and static fields with the tests.
	 */
	static synchronized nurturanceMID midlet() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] {"--appclassloader", "system", "rpg.battle.nurturanceMID"});
			midlet = (nurturanceMID) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/** The MIDlet's own canvas, as startApp showed it. */
	static Game hostGame() throws Exception {
		Display display = Display.getDisplay(midlet());
		for (int i = 0; i < 500 && !(display.getCurrent() instanceof Game); i++) {
			Thread.sleep(10);
		}
		return (Game) display.getCurrent();
	}

	/** A new Game on the host MIDlet, with no save in the RecordStore, its loop not started. */
	static Game freshGame() throws Exception {
		nurturanceMID m = midlet();
		try {
			// Deleting the record store gives SaveData an empty start; a missing store throws,
			// which is ignored.
			RecordStore.deleteRecordStore("MET_NURT_RMS1");
		} catch (Exception e) {
		}
		return new Game(m);
	}

	/** A fresh Game whose loop runs, already on the main menu past its input delay. */
	static Game onMainMenu() throws Exception {
		Game game = freshGame();
		game.menu.nextState = 5;
		game.start();
		// Waits up to about 3 s for state 5 with blinkCounter at 0.
		for (int i = 0; i < 300 && (game.menu.state != 5 || game.menu.blinkCounter != 0); i++) {
			Thread.sleep(10);
		}
		return game;
	}

	static void frames(Game game, int count) throws InterruptedException {
		// Waits until count more frames have run, for at most 400 sleeps of 10 ms.
		long end = game.frameCount + count;
		for (int i = 0; i < 400 && game.frameCount < end; i++) {
			Thread.sleep(10);
		}
	}

	static void tap(Game game, int keyCode) throws InterruptedException {
		// Press and release come before the wait, so Game holds the key for one full frame.
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		frames(game, 2);
	}

	interface Condition {
		boolean holds();
	}

	/** Taps the key until the condition holds, up to the given number of taps. */
	static boolean tapUntil(Game game, int keyCode, int taps, Condition condition) throws InterruptedException {
		for (int i = 0; i < taps && !condition.holds(); i++) {
			tap(game, keyCode);
		}
		return condition.holds();
	}
}
