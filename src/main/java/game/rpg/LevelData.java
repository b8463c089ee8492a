/*
 * Static tables read only by index. Every chapter points at the same star map and setup arrays, so
 * the per-chapter arrays hold five copies of the same references and a change to one changes all.
 */
package game.rpg;

/**
 * Level and battle data. A map cell is {terrain, cost, owner, exit up, exit down, exit left,
 * exit right}; terrain 0 is empty space, 2 a ship, 3 a station, 4 a planet, 5 a base. Setup rows
 * are {type, col, row}. Battle sizes {w, h} and spawn rows {monster type} are indexed by
 * battleTerrain, the tile's terrain - 1.
 */
final class LevelData {
	// 4 x 3 星图: 左上敌方基地, 右下我方基地, 两格空白.
	static final int[][][] starMap = {
		{ {5, 1, 2, 0, 1, 0, 1}, {2, 1, 2, 0, 0, 1, 1}, {4, 1, 0, 0, 1, 1, 0}, {0, 1, 0, 0, 0, 0, 0} },
		{ {4, 1, 2, 1, 1, 0, 0}, {0, 1, 0, 0, 0, 0, 0}, {3, 1, 1, 1, 1, 0, 1}, {2, 1, 1, 0, 1, 1, 0} },
		{ {2, 1, 2, 1, 0, 0, 1}, {4, 1, 0, 0, 0, 1, 1}, {5, 1, 1, 1, 0, 1, 1}, {4, 1, 1, 1, 0, 1, 0} }
	};

	// 主角在我方基地, 僚机随行.
	static final int[][] allySetup = { {0, 2, 2}, {1, 3, 1} };

	// 两个异形, 敌方基地由母兽驻守.
	static final int[][] enemySetup = { {2, 1, 0}, {2, 0, 2}, {3, 0, 0} };

	// 每一章一关; allySetups 多一行, 供最后一章胜利后读取.
	static final int[][][][] maps = { starMap, starMap, starMap, starMap, starMap };
	static final int[][][] allySetups = { allySetup, allySetup, allySetup, allySetup, allySetup, allySetup };
	static final int[][][] enemySetups = { enemySetup, enemySetup, enemySetup, enemySetup, enemySetup };

	// 按单位类型: 主角, 僚机, 异形, 母兽.
	static final int[] unitClasses = { 1, 2, 3, 1 };
	static final String[] unitNames = { "猎人", "僚机", "异形", "母兽" };

	/**
	 * Five entries cover battleTerrain 0 to 4: a planet tile (terrain 4) gives index 3 and a 320 x
	 * 256 field.
	 */
	static final int[][] sizes = { {320, 240}, {320, 240}, {352, 240}, {320, 256}, {384, 256} };

	/**
	 * Each stage's spawn list holds one row, monster type 0.
	 */
	static final int[][] spawn = { {0}, {0}, {0}, {0}, {0}, {0} };
	static final int[][][] spawns = { spawn, spawn, spawn, spawn, spawn };
}
