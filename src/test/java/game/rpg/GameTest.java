/*
 * Runs Game's loop on the test thread with a stub screen that taps 5 during frame 0. The tap must
 * show as held in frame 1 only, and the stub stops the loop after three frames.
 */
package game.rpg;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {

	@Test
	public void aKeyTappedWhileAFrameRunsIsHeldForTheWholeNextFrameOnly() throws Exception {
		final Game game = Host.freshGame();
		final boolean[] held = new boolean[3];
		game.screen = new Updatable() {
			int frame;

			public byte update() {
				held[this.frame] = game.checkKey(32, false);
				if (this.frame == 0) {
					game.keyPressed(Canvas.KEY_NUM5);
					game.keyReleased(Canvas.KEY_NUM5);
				}
				game.running = ++this.frame < held.length;
				return 1;
			}
		};
		game.running = true;
		game.run();
		assertFalse(held[0]);
		assertTrue(held[1]);
		assertFalse(held[2]);
	}
}
