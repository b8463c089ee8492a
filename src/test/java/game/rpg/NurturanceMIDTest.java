/*
 * Runs the game inside the emulator's MIDlet host to check how nurturanceMID works with the Game
 * loop: pausing and resuming through the MIDlet lifecycle, the revive offer that appears when the
 * player dies, and the rewards that resume applies for each status and mode. The tests share one
 * host Game through Host.hostGame, and the game loop runs on its own thread, so results are polled
 * or waited for rather than read at once. The offer screen is answered unpaid by any key press, so
 * the paid statuses 1 and 3 are set directly on midlet.menu.
 */
package game.rpg;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import rpg.battle.nurturanceMID;

public class NurturanceMIDTest {

	/**
	 * Polls every 10 milliseconds for up to 300 tries, about three seconds, and then checks the
	 * condition once more, so the result is the condition's final value.
	 */
	static boolean waitFor(Host.Condition condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.holds(); i++) {
			Thread.sleep(10);
		}
		return condition.holds();
	}

	@Test
	public void pauseAppPausesTheLoopAndStartAppResumesIt() throws Exception {
		final Game host = Host.hostGame();
		MIDletAccess access = MIDletBridge.getMIDletAccess(host.overlay);
		access.pauseApp();
		// The first sleep gives the loop time to stop before the frame count is sampled; the count
		// must then stay the same across the next 200 milliseconds.
		Thread.sleep(150);
		long frame = host.frameCount;
		Thread.sleep(200);
		assertTrue(host.paused);
		assertEquals(frame, host.frameCount);
		access.startApp();
		Thread.sleep(150);
		assertFalse(host.paused);
		Host.frames(host, 3);
		assertTrue(host.frameCount > frame);
		assertSame(host, Display.getDisplay(host.overlay).getCurrent());
	}

	@Test
	public void unpaidReviveOfferLetsThePlayerDieAndEndsTheBattle() throws Exception {
		final Game host = Host.hostGame();
		final nurturanceMID midlet = host.overlay;
		final Display display = Display.getDisplay(midlet);
		// The loop is paused while a new battle is swapped in, so no frame runs on a battle that
		// is only partly set up.
		host.setPaused(true);
		Thread.sleep(150);
		host.saveData.lastStage = 0;
		host.battleMode = 0;
		host.battleTerrain = 1;
		host.savedHp = host.saveData.experience;
		host.battle = new BattleScreen(host);
		host.screen = host.battle;
		final BattleScreen battle = host.battle;
		final Player player = battle.player;
		player.hp = 0;
		// With hp 0 and state 9, the next frames show the revive offer in mode 0.
		player.setState((byte) 9);
		host.setPaused(false);

		assertTrue(waitFor(new Host.Condition() {
			public boolean holds() {
				return display.getCurrent() == midlet.menu;
			}
		}));
		assertEquals(0, midlet.mode);
		assertTrue(midlet.inGame);
		// Any key answers the offer unpaid with status 2, and resume returns the display to the
		// game.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Canvas.KEY_NUM5);
		assertTrue(waitFor(new Host.Condition() {
			public boolean holds() {
				return display.getCurrent() == host;
			}
		}));
		assertEquals(2, midlet.menu.status);
		assertFalse(midlet.inGame);
		// Unpaid, the player is not revived: the state moves on to 10 or 11, the battle's fail
		// timer starts, and the game goes back to the main menu with the battle cleared.
		assertTrue(player.state == 10 || player.state == 11);
		assertEquals(0, player.hp);

		assertTrue(waitFor(new Host.Condition() {
			public boolean holds() {
				return battle.failTimer > 0;
			}
		}));
		assertTrue(waitFor(new Host.Condition() {
			public boolean holds() {
				return host.screen == host.menu;
			}
		}));
		assertNull(host.battle);
	}

	@Test
	public void resumeAppliesAPaidRewardByModeAndUnpaidOnlyInModeZero() throws Exception {
		Game host = Host.hostGame();
		nurturanceMID midlet = host.overlay;
		host.battle = new BattleScreen(host);
		Player player = host.battle.player;

		midlet.menu.status = 1;
		midlet.mode = 0;
		player.hp = 5;
		player.setState((byte) 9);
		// Paid in mode 0, the player is revived with HP equal to the save's experience and with
		// state 0.
		midlet.resume();
		assertEquals(host.saveData.experience, player.hp);
		assertEquals(0, player.state);

		midlet.menu.status = 3;
		midlet.mode = 1;
		host.saveData.lastStage = 0;
		midlet.resume();
		// Paid in mode 1, lastStage is saved as 2, and in mode 2 the attack power and the saved
		// level become 12.
		assertEquals(2, new SaveData(host).lastStage);

		midlet.mode = 2;
		midlet.resume();
		assertEquals(12, player.attackPower);
		assertEquals(12, new SaveData(host).level);

		midlet.menu.status = 2;
		midlet.mode = 1;
		player.setState((byte) 9);
		midlet.resume();
		// Unpaid in mode 1, neither the player's state nor lastStage changes, but the game still
		// resumes and takes back the display.
		assertEquals(9, player.state);
		assertEquals(2, host.saveData.lastStage);
		assertFalse(host.paused);
		assertSame(host, Display.getDisplay(midlet).getCurrent());
		host.battle = null;
	}
}
