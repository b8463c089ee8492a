/*
 * Holds only state, no behaviour: Player and Monster share these fields, each using its own group
 * of counters, and each supplies draw(). The step sizes default to 3 and 2 for every instance, and
 * active starts at 1.
 */
package game.rpg;

/**
 * Base of the battle's fighters, Player and Monster: position, health, facing, animation
 * counters and the boxes that hits are tested against.
 */
public abstract class Sprite {
	// 所在战斗画面
	BattleScreen screen;
	// 怪物种类
	int type;
	public int hp;
	int maxHp;
	public int attackPower;
	int damage;
	int posX;
	int posY;
	// 朝向位: 1左 2右 4上 8下
	int facing;
	byte direction;
	byte inputFlags;
	int cooldown;
	// 怪物每次移动的步长
	int horizontalStep = 3;
	int verticalStep = 2;

	// 主角状态与动画计数
	byte state;
	byte frameIndex;
	int frameTicks;
	int animFrame;
	int comboCount;
	public int comboTimer;
	int pauseTicks;
	int exitTicks;

	// 怪物动作与动画计数
	byte action;
	int frame;
	int seqPos;
	int frameDelay;
	int pauseTimer;
	int deathTimer;
	int active = 1;
	boolean activated;

	// 身体框与攻击框
	Rect area = new Rect();
	Rect hitbox = new Rect();
	Rect screenRect = new Rect();
	Rect frameRect = new Rect();
	Rect boundRect = new Rect();

	public abstract void draw();
}
