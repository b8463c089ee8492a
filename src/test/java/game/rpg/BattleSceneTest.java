/*
 * Drives BattleScene, the chapter map, in one of two ways. Some tests call its update() directly
 * with key bits set by hand and Game's thread stopped, so state can be read between updates. The
 * others start the loop and tap keys to check how Game reacts to the map's codes. All use level
 * 0's star map, so positions refer to LevelData.starMap cells.
 */
package game.rpg;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleSceneTest {

	/** A game on level 0 with the leader at (col, row), its map made but its loop not started. */
	static Game mapGame(int col, int row) throws Exception {
		// Starts from an empty save; skillA and skillB carry the leader's starting column and row.
		Game game = Host.freshGame();
		game.saveData.skillA = col;
		game.saveData.skillB = row;
		game.levelIndex = 0;
		game.map = new BattleScene(game);
		game.screen = game.map;
		return game;
	}

	/** Holds the key bit for one map update. */
	static byte press(Game game, int bit) {
		// Sets keys directly, bypassing keyPressed and the release handling, and clears them so
		// the next update sees nothing held.
		game.keys = bit;
		byte code = game.map.update();
		game.keys = 0;
		return code;
	}

	@Test
	public void leaderMovingOntoEnemiesAsksGameForABattle() throws Exception {
		// From (1,2), LEFT moves the cursor onto (0,2), a ship cell (terrain 2) holding a type 2
		// enemy, and 5 confirms. battleTerrain is then 2 - 1 = 1, and the opponent is
		// unitNames[2].
		Game game = mapGame(1, 2);
		game.start();
		try {
			Host.tap(game, game.getKeyCode(Canvas.LEFT));
			Host.tap(game, Canvas.KEY_NUM5);
			Host.frames(game, 20);
			assertNotNull(game.battle);
			assertSame(game.battle, game.screen);
			assertEquals(1, game.battleMode);
			assertEquals(game.map.tiles[2][0].terrain - 1, game.battleTerrain);
			assertEquals("异形", game.opponentName);
		} finally {
			game.shutdown();
		}
	}

	@Test
	public void leaderReachesOnlyNeighboursAndWalksThereTileByTile() throws Exception {
		Game game = mapGame(2, 2);
		BattleScene map = game.map;
		// moveCost is indexed [row][col]: the leader's own cell holds 2, its direct neighbours 1
		// and cells further away 0.
		assertEquals(2, map.moveCost[2][2]);
		assertEquals(1, map.moveCost[1][2]);
		assertEquals(1, map.moveCost[2][1]);
		assertEquals(0, map.moveCost[2][0]);
		assertEquals(0, map.moveCost[0][2]);

		press(game, 16);
		press(game, 16);
		press(game, 32);
		assertEquals(11, map.state);
		assertEquals(2, map.allies[0].col);

		// moveTo takes the row first, so this puts the cursor on row 1, column 2, a station cell.
		map.cursor.moveTo(1, 2);
		map.allies[0].hp = 40;
		press(game, 4096);
		assertEquals(12, map.state);
		int furthest = 0;
		for (int i = 0; i < 20 && map.allies[0].row != 1; i++) {
			map.update();
			furthest = Math.max(furthest, BattleScene.tileCenterY(2) - map.allies[0].py);
		}
		assertEquals(1, map.allies[0].row);
		// The largest offset seen must be exactly the 30 px between the centres of rows 2 and 1.
		assertEquals(30, furthest);
		map.update();
		assertEquals(100, map.allies[0].hp);
		assertTrue(map.inAction);
	}

	@Test
	public void cursorWrapsAtTheEdgeAndSlidesOffEmptySpace() throws Exception {
		Game game = mapGame(2, 2);
		BattleScene map = game.map;
		// Three UP presses from row 2 cycle through all three rows back to row 2. Two RIGHT
		// presses from column 2 pass column 3 and wrap to 0.
		press(game, 1024);
		press(game, 1024);
		press(game, 1024);
		assertEquals(2, map.cursor.row);
		press(game, 8192);
		press(game, 8192);
		assertEquals(0, map.cursor.col);
		map.cursor.moveTo(1, 2);
		// From row 1, column 2, LEFT would reach the empty cell at column 1; the cursor must land
		// on row 0, column 1 instead.
		press(game, 2048);
		assertEquals(1, map.cursor.col);
		assertEquals(0, map.cursor.row);
	}

	@Test
	public void tileFightGivesTheTileToTheSideLeftStanding() throws Exception {
		Game game = mapGame(2, 2);
		BattleScene map = game.map;
		// The wingman is moved into the cell of the alien at column 0, row 2, and its type is put
		// in slot 0 so both sides share the cell.
		Unit ally = map.allies[1];
		Unit alien = map.enemies[1];
		map.tiles[2][2].allySlots[1] = -1;
		ally.col = alien.col;
		ally.row = alien.row;
		map.tiles[alien.row][alien.col].allySlots[0] = ally.type;
		alien.hp = 10;

		press(game, 4096);
		for (int i = 0; i < 200 && alien.hp > 0; i++) {
			map.update();
		}
		assertTrue(alien.hp <= 0);
		assertEquals(1, map.tiles[alien.row][alien.col].owner);
		assertEquals(-1, map.tiles[alien.row][alien.col].enemySlots[0]);
		// The expected hp is spelled out as 100 less 33 plus 50.
		assertEquals(100 - 33 + 50, ally.hp);
	}

	@Test
	public void takingTheEnemyBaseWinsTheChapterAndGameOpensTheNext() throws Exception {
		Game game = mapGame(2, 2);
		BattleScene map = game.map;
		// Ending the turn on (0,0), the enemy base, wins the chapter at once: state 9, base taken,
		// boss hp 0.
		map.allies[0].col = 0;
		map.allies[0].row = 0;
		map.endUnitTurn();
		assertEquals(9, map.state);
		assertEquals(1, map.tiles[0][0].owner);
		assertEquals(0, map.enemies[2].hp);
		assertEquals("战斗胜利!!!", map.messages.lastElement());

		game.start();
		try {
			Host.frames(game, 55);
			assertNotSame(map, game.map);
			assertSame(game.map, game.screen);
			assertEquals(1, game.levelIndex);
			SaveData saved = new SaveData(game);
			assertEquals(1, saved.itemCount);
			assertEquals(LevelData.allySetups[1][0][1], saved.skillA);
			assertEquals(LevelData.allySetups[1][0][2], saved.skillB);

			// Pausing and sleeping lets the loop finish its current frame before the map is edited
			// from this thread; Host.frames(game, 0) returns at once.
			game.setPaused(true);
			Host.frames(game, 0);
			Thread.sleep(100);
			// With itemCount 4, winning the last chapter takes the count to 5, and Game returns to
			// the menu.
			game.saveData.itemCount = 4;
			game.levelIndex = 4;
			game.map.allies[0].col = 0;
			game.map.allies[0].row = 0;
			game.map.endUnitTurn();
			game.setPaused(false);
			Thread.sleep(100);
			Host.frames(game, 55);
			assertNull(game.map);
			assertSame(game.menu, game.screen);
			assertEquals(5, game.menu.state);
		} finally {
			game.shutdown();
		}
	}

	@Test
	public void pauseMenuExitsOnlyWhenConfirmed() throws Exception {
		Game game = mapGame(2, 2);
		BattleScene map = game.map;
		// Right soft opens the pause menu, and 8 then 5 ask to exit. Right soft cancels the
		// dialog, 5 then returns 1, and only left soft returns 2.
		press(game, 262144);
		assertTrue(map.menuVisible);
		assertEquals("确认", game.leftSoftKey);
		press(game, 256);
		press(game, 32);
		assertTrue(game.dialogOpen);
		assertEquals("您确认要退出?", game.dialogText);
		press(game, 262144);
		assertFalse(game.dialogOpen);
		assertEquals(1, press(game, 32));
		assertEquals(2, press(game, 131072));
	}
}
