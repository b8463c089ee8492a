/*
 * Drives a running Game with key taps and frame steps to check the main menu: splash screens
 * giving way to it, cursor wrap-around, the help and about pages, and the start and continue
 * choices over an existing save. Each test gets its Game from Host and calls shutdown in a finally
 * block, so a failed assertion still stops the game. menuOverSave writes a save record before
 * building its Game, so that the new Game finds the save.
 */
package game.rpg;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuScreenTest {

	/** A running Game on the main menu over a save of the given chapter and leader position. */
	static Game menuOverSave(int chapter, int col, int row) throws Exception {
		// The chapter goes into itemCount and the leader's column and row into skillA and skillB;
		// the continue test reads them back as levelIndex and the first ally's position.
		SaveData save = Host.freshGame().saveData;
		save.tutorialDone = true;
		save.itemCount = chapter;
		save.skillA = col;
		save.skillB = row;
		save.save();
		Game game = new Game(Host.midlet());
		// Setting the next state to 5, the state the tests treat as the main menu, and then
		// running 25 frames brings the game to the menu without tapping through the splashes.
		game.menu.nextState = 5;
		game.start();
		Host.frames(game, 25);
		return game;
	}

	@Test
	public void splashesLeadToTheMenuWhereStartSavesAndOpensTheMap() throws Exception {
		final Game game = Host.freshGame();
		game.start();
		try {
			assertTrue(Host.tapUntil(game, Canvas.KEY_NUM5, 20, new Host.Condition() {
				public boolean holds() {
					// The blink counter must also be back at 0, so the menu has settled before its
					// cursor is tested.
					return game.menu.state == 5 && game.menu.blinkCounter == 0;
				}
			}));
			assertEquals(0, game.menu.selectedIndex);
			Host.tap(game, game.getKeyCode(Canvas.DOWN));
			assertEquals(1, game.menu.selectedIndex);
			Host.tap(game, game.getKeyCode(Canvas.UP));
			Host.tap(game, game.getKeyCode(Canvas.UP));
			// The five items wrap around: from 1, two UP taps go to 0 and then to 4.
			assertEquals(4, game.menu.selectedIndex);
			// KEY_NUM8 moves the cursor down like DOWN, so from item 4 it wraps to 0.
			Host.tap(game, Canvas.KEY_NUM8);
			assertEquals(0, game.menu.selectedIndex);

			Host.tap(game, game.getKeyCode(Canvas.FIRE));
			Host.frames(game, 2);
			assertSame(game.map, game.screen);
			// The flag is read from a fresh SaveData, which shows that starting wrote it to the
			// record store.
			assertTrue(new SaveData(game).tutorialDone);
		} finally {
			game.shutdown();
		}
	}

	@Test
	public void helpScrollsAndHelpAndAboutReturnToTheirItems() throws Exception {
		Game game = Host.onMainMenu();
		try {
			// Two taps move the cursor from 0 to item 2, which opens help (state 8).
			Host.tap(game, Canvas.KEY_NUM8);
			Host.tap(game, Canvas.KEY_NUM8);
			Host.tap(game, Canvas.KEY_NUM5);
			Host.frames(game, 2);
			assertEquals(8, game.menu.state);
			// Scrolling can only be tested when there are more help lines than visible rows.
			assertTrue(game.menu.helpLines.size() > game.menu.visibleRows);
			Host.tap(game, Canvas.KEY_NUM8);
			assertEquals(1, game.menu.scrollIndex);
			Host.tap(game, Canvas.KEY_NUM2);
			Host.tap(game, Canvas.KEY_NUM2);
			// Two UP taps from 1 stop at 0, so the scroll index does not go below zero.
			assertEquals(0, game.menu.scrollIndex);
			Host.tap(game, Host.LEFT_SOFT);
			Host.frames(game, 25);
			assertEquals(5, game.menu.state);
			// Leaving help puts the cursor back on item 2, and leaving about later puts it back on
			// item 3.
			assertEquals(2, game.menu.selectedIndex);

			Host.tap(game, Canvas.KEY_NUM8);
			Host.tap(game, Canvas.KEY_NUM5);
			Host.frames(game, 2);
			assertEquals(6, game.menu.state);
			Host.tap(game, Canvas.KEY_NUM5);
			Host.frames(game, 25);
			assertEquals(5, game.menu.state);
			assertEquals(3, game.menu.selectedIndex);

			// Every wrapped line must fit within 166 pixels, including the line that holds the
			// long run of W with no space in it.
			java.util.Vector lines = TextRenderer.wrapText("iiiiiiiiiiiiiiiiiiiiiiiiiiiiii WWWWWWWWWWWWWWWWWWWWWWWWW", UiStyle.font, 166, " ");
			for (int i = 0; i < lines.size(); i++) {
				assertTrue(UiStyle.font.stringWidth((String) lines.elementAt(i)) <= 166);
			}
		} finally {
			game.shutdown();
		}
	}

	@Test
	public void startOverASaveAsksFirstAndOnlyYesWipesIt() throws Exception {
		Game game = menuOverSave(3, 2, 2);
		try {
			// Over an existing save, the cursor starts on item 1, which is continue; KEY_NUM2
			// moves it up to start.
			assertEquals(1, game.menu.selectedIndex);
			Host.tap(game, Canvas.KEY_NUM2);
			Host.tap(game, Canvas.KEY_NUM5);
			assertTrue(game.confirmPending);
			assertEquals("已经有记录了，如果开始数据将被清除，您确认要开始吗？", game.promptText);
			assertEquals("是", game.leftSoftKey);
			assertEquals("否", game.rightSoftKey);

			// The right soft key answers no: the prompt closes, the menu stays, and the saved
			// chapter 3 is kept.
			Host.tap(game, Host.RIGHT_SOFT);
			assertFalse(game.confirmPending);
			assertSame(game.menu, game.screen);
			assertEquals(3, new SaveData(game).itemCount);

			Host.tap(game, Canvas.KEY_NUM5);
			// The left soft key answers yes: chapter 0 opens and the save's chapter is reset to 0
			// while tutorialDone stays set.
			Host.tap(game, Host.LEFT_SOFT);
			Host.frames(game, 2);
			assertSame(game.map, game.screen);
			assertEquals(0, game.levelIndex);
			SaveData saved = new SaveData(game);
			assertEquals(0, saved.itemCount);
			assertTrue(saved.tutorialDone);
		} finally {
			game.shutdown();
		}
	}

	@Test
	public void continueOpensTheSavedChapterAtTheSavedPosition() throws Exception {
		Game game = menuOverSave(1, 3, 1);
		try {
			Host.tap(game, Canvas.KEY_NUM5);
			Host.frames(game, 2);
			assertSame(game.map, game.screen);
			assertEquals(1, game.levelIndex);
			assertEquals(3, game.map.allies[0].col);
			assertEquals(1, game.map.allies[0].row);
			// The saved HP is taken from the save's experience field.
			assertEquals(game.saveData.experience, game.savedHp);
		} finally {
			game.shutdown();
		}
	}
}
