/*
 * Drives BattleScreen, the side-on fight, with Player and Monster stepped by hand. Keys are read
 * by Player.update, monsters choose moves in think, and hits and deaths take effect as animate is
 * called. Most tests build the battle with battle(mode) on a level 0 map and never start Game's
 * loop. The first test and the losing test run the loop to see how Game acts on the battle's codes
 * 7 and 2.
 */
package game.rpg;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleScreenTest {

	/** A battle in the given mode on a level 0 map, its Game's loop not started. */
	static BattleScreen battle(int mode) throws Exception {
		// Sets what the map sets before asking for a battle, and savedHp the way Game sets it when
		// leaving the menu.
		Game game = BattleSceneTest.mapGame(1, 2);
		game.battleMode = mode;
		game.battleTerrain = 3;
		game.opponentName = "母兽";
		game.savedHp = game.saveData.experience;
		game.battle = new BattleScreen(game);
		game.screen = game.battle;
		return game.battle;
	}

	/** Presses the key bit for one player update, then lets the player finish its move. */
	static void attack(Player player, int bit) {
		// Holds the key for exactly one update, then steps up to 40 rounds until the player is
		// back in state 0 with no pause left.
		player.screen.gameContext.keys = bit;
		player.update();
		player.screen.gameContext.keys = 0;
		for (int i = 0; i < 40 && (player.state != 0 || player.pauseTicks > 0); i++) {
			player.animate();
			player.update();
		}
	}

	static Monster dying(BattleScreen battle, int type) {
		// The tests treat hp 0 with action 10 as a dying monster whose death takes effect within
		// 16 animate calls.
		Monster monster = new Monster(battle, type, "", 100, 100);
		battle.enemies.addElement(monster);
		monster.hp = 0;
		monster.setAction((byte) 10);
		return monster;
	}

	@Test
	public void wonBattleSavesThePositionAndGameTakesTheTileOnTheMap() throws Exception {
		Game game = BattleSceneTest.mapGame(1, 2);
		game.start();
		try {
			Host.tap(game, game.getKeyCode(Canvas.LEFT));
			Host.tap(game, Canvas.KEY_NUM5);
			Host.frames(game, 20);
			BattleScreen battle = game.battle;
			assertSame(battle, game.screen);
			// Paused while the dying monster is added, so the loop thread is not mid-frame over
			// the enemy list.
			game.setPaused(true);
			Thread.sleep(150);
			dying(battle, 1);
			game.setPaused(false);
			// Killing type 1, the opponent here, wins. Game must be back on the map with tile
			// (0,2) taken, that enemy dead, the leader's position saved and savedHp equal to the
			// player's hp.
			Host.frames(game, 80);
			assertSame(game.map, game.screen);
			assertNull(game.battle);
			assertEquals(1, game.map.tiles[2][0].owner);
			assertEquals(0, game.map.enemies[1].hp);
			SaveData saved = new SaveData(game);
			assertEquals(0, saved.skillA);
			assertEquals(2, saved.skillB);
			assertEquals(battle.player.hp, game.savedHp);
		} finally {
			game.shutdown();
		}
	}

	@Test
	public void stageTakesItsMonstersFromTheSpawnTableByModeAndChapter() throws Exception {
		BattleScreen battle = battle(2);
		// Mode 2 on terrain 3: the field is sizes[3] wide, and the spawn list gains a type 2 boss
		// named by opponentName at the end.
		assertEquals(LevelData.sizes[3][0], battle.mapWidth);
		assertEquals(LevelData.spawns[3].length + 1, battle.enemies.size());
		Monster boss = (Monster) battle.enemies.lastElement();
		assertEquals(2, boss.type);
		assertEquals("母兽", boss.label);
		assertEquals(0, ((Monster) battle.enemies.firstElement()).type);

		Game game = battle.gameContext;
		// In chapter 2 with mode 4 no boss is added, and the first monster is type 3.
		game.saveData.itemCount = 2;
		game.battleMode = 4;
		battle = new BattleScreen(game);
		assertEquals(LevelData.spawns[3].length, battle.enemies.size());
		assertEquals(3, ((Monster) battle.enemies.firstElement()).type);

		// Cut to 3 monsters, one update must fill the list back to 9.
		battle.enemies.setSize(3);
		battle.update();
		assertEquals(9, battle.enemies.size());
	}

	@Test
	public void fireChainsTheComboAndNineGivesTheStrongHit() throws Exception {
		BattleScreen battle = battle(0);
		battle.enemies.removeAllElements();
		Player player = battle.player;
		// Each press of 5 from standing moves to the next state of this chain; after 6 it starts
		// again at 2.
		int[] chain = {2, 3, 3, 4, 4, 6, 2};
		for (int i = 0; i < chain.length; i++) {
			player.screen.gameContext.keys = 32;
			player.update();
			assertEquals(chain[i], player.state);
			attack(player, 0);
		}
		// Two presses of 9 between attacks leave comboCount at 3, and a third gives state 5.
		attack(player, 512);
		attack(player, 512);
		assertEquals(3, player.comboCount);
		player.screen.gameContext.keys = 512;
		player.update();
		assertEquals(5, player.state);
	}

	@Test
	public void hitsFillTheGaugeAndAFullGaugeStartsTheSpecialThatDrainsIt() throws Exception {
		BattleScreen battle = battle(0);
		battle.enemies.removeAllElements();
		Player player = battle.player;
		Monster monster = new Monster(battle, 0, "", player.posX - 20, player.posY);
		battle.enemies.addElement(monster);
		monster.animate();
		// Facing 1 is left, toward the monster 20 px to that side.
		player.facing = 1;
		attack(player, 32);
		assertTrue(player.hitCount > 0);
		assertTrue(monster.hp < monster.maxHp);

		// '*' with the gauge one short does nothing; with hitCount at maxHits it starts state 12.
		player.hitCount = player.maxHits - 1;
		player.screen.gameContext.keys = 32768;
		player.update();
		assertEquals(0, player.state);

		player.hitCount = player.maxHits;
		monster.hp = monster.maxHp;
		player.screen.gameContext.keys = 32768;
		player.update();
		assertEquals(12, player.state);
		player.screen.gameContext.keys = 0;
		player.update();
		assertTrue(monster.hp < monster.maxHp);
		// The special must drain hitCount to 0 and return to standing within maxHits animate
		// calls.
		for (int i = 0; i < player.maxHits && player.state == 12; i++) {
			player.animate();
		}
		assertEquals(0, player.hitCount);
		assertEquals(0, player.state);
	}

	@Test
	public void walkingUpIntoAMonsterLandsNoHit() throws Exception {
		BattleScreen battle = battle(0);
		battle.enemies.removeAllElements();
		Player player = battle.player;
		Monster monster = new Monster(battle, 0, "", player.posX, player.posY - 10);
		battle.enemies.addElement(monster);
		monster.animate();
		// Holding UP for eight frames walks (state 1) into a monster 10 px above, which must not
		// enter action 9.
		for (int i = 0; i < 8; i++) {
			player.screen.gameContext.keys = 1024;
			player.update();
			player.animate();
		}
		assertEquals(1, player.state);
		assertNotEquals(9, monster.action);
	}

	@Test
	public void introFramesPlayThroughAndEndStanding() throws Exception {
		Player player = battle(0).player;
		player.setState((byte) 14);
		for (int i = 0; i < 60 && player.state == 14; i++) {
			player.animate();
		}
		assertEquals(0, player.state);
	}

	@Test
	public void monsterAttackHurtsThePlayerAndFillsTheGauge() throws Exception {
		BattleScreen battle = battle(0);
		battle.enemies.removeAllElements();
		Player player = battle.player;
		player.animate();
		Monster monster = new Monster(battle, 0, "", player.posX + 20, player.posY);
		// Action 2, facing left from 20 px right of the player, activated, with behaviour 3 and
		// tick 1: the setup under which think lands a hit.
		monster.setAction((byte) 2);
		monster.facing = 1;
		monster.animate();
		monster.activated = true;
		monster.behaviour = 3;
		monster.tick = 1;
		int hp = player.hp;
		monster.think();
		assertEquals(hp - monster.damage, player.hp);
		// The hit costs monster.damage hp, adds 2 to the gauge and puts the player in state 9.
		assertEquals(2, player.hitCount);
		assertEquals(9, player.state);

		// Back in action 0, the same think deals no further damage.
		monster.setAction((byte) 0);
		monster.animate();
		monster.think();
		assertEquals(hp - monster.damage, player.hp);
	}

	@Test
	public void deadMonstersDrainTheEnemyBarAndOnlyTheNamedOneWinsItsMode() throws Exception {
		BattleScreen battle = battle(1);
		Monster grunt = dying(battle, 0);
		for (int i = 0; i < 16; i++) {
			grunt.animate();
		}
		// One grunt death in mode 1 leaves enemyHp at 95, counts a kill, scores 10 and does not
		// win.
		assertEquals(95, battle.enemyHp);
		assertEquals(1, battle.gameContext.killCount);
		assertEquals(10, battle.gameContext.score);
		assertEquals(0, battle.winTimer);

		// With the bar set below 50, the next kill raises specialEvent and appends the named type
		// 1 monster.
		battle.enemyHp = 50 - 7;
		Monster other = dying(battle, 0);
		int count = battle.enemies.size();
		for (int i = 0; i < 16; i++) {
			other.animate();
		}
		assertTrue(battle.specialEvent);
		Monster named = (Monster) battle.enemies.lastElement();
		assertEquals(count + 1, battle.enemies.size());
		assertEquals(1, named.type);
		assertEquals("母兽", named.label);

		// Only the named monster's death starts the win: winTimer 1, player state 13, and within
		// 60 updates the battle returns 7 and saves the position.
		named.hp = 0;
		named.setAction((byte) 10);
		for (int i = 0; i < 16; i++) {
			named.animate();
		}
		assertEquals(1, battle.winTimer);
		assertEquals(13, battle.player.state);
		byte code = 1;
		for (int i = 0; i < 60 && code == 1; i++) {
			code = battle.update();
		}
		assertEquals(7, code);
		assertEquals(1, new SaveData(battle.gameContext).skillA);

		// In mode 0, with enemyHp 5, a single grunt kill wins.
		battle = battle(0);
		battle.enemyHp = 5;
		grunt = dying(battle, 0);
		for (int i = 0; i < 16; i++) {
			grunt.animate();
		}
		assertEquals(1, battle.winTimer);
	}

	@Test
	public void lostHpSpendsAContinueThenTheDyingPlayerEndsTheBattle() throws Exception {
		BattleScreen battle = battle(0);
		Game game = battle.gameContext;
		Player player = battle.player;
		// With one continue stored in lastStage, losing all hp in state 9 spends it. After six
		// frames the player stands with hp refilled from experience, and the stored count is 0
		// too.
		game.saveData.lastStage = 1;
		player.hp = 0;
		player.setState((byte) 9);
		for (int i = 0; i < 6; i++) {
			player.animate();
		}
		assertEquals(0, game.saveData.lastStage);
		assertEquals(game.saveData.experience, player.hp);
		assertEquals(0, player.state);
		assertEquals(0, new SaveData(game).lastStage);

		player.hp = 0;
		// State 10 at hp 0 with no continue left: the loop shows the failure (failTimer, state
		// 11), then drops the battle and returns to the menu.
		player.setState((byte) 10);
		game.start();
		try {
			Host.frames(game, 30);
			assertTrue(battle.failTimer > 0);
			assertEquals(11, player.state);
			Host.frames(game, 50);
			assertSame(game.menu, game.screen);
			assertNull(game.battle);
		} finally {
			game.shutdown();
		}
	}

	@Test
	public void pauseMenuLeavesTheBattleOnlyWhenConfirmed() throws Exception {
		BattleScreen battle = battle(0);
		Game game = battle.gameContext;
		// Right soft opens the menu, 8 moves its cursor to 1, 5 asks to confirm and right soft
		// closes only the dialog; FIRE, then left soft, makes update return 2.
		game.keys = 262144;
		battle.update();
		assertTrue(battle.menuOpen);
		game.keys = 256;
		battle.update();
		assertEquals(1, battle.menuCursor);
		game.keys = 32;
		battle.update();
		assertTrue(game.dialogOpen);
		assertEquals("您确认要退出?", game.dialogText);
		game.keys = 262144;
		battle.update();
		assertFalse(game.dialogOpen);
		assertTrue(battle.menuOpen);
		game.keys = 4096;
		battle.update();
		game.keys = 131072;
		assertEquals(2, battle.update());
	}
}
