/*
 * Holds a battle's mutable state as package-visible fields, which the constructor seeds with
 * starting values: zero score and ticks, maxLives of two, five rows by three columns, phase one
 * and mode zero.
 */
package rpg.battle;

/**
 * Represents the game state.
 */
public class GameState {

	/** Whether the game has started. */
	boolean started = false;

	byte	mode;
	byte	phase;
	int		score;
	byte	status;
	int		lives;
	int		ticks;
	Node	selected;
	int		tiles;
	Node	path;
	int		delay;
	int		timer;
	byte	action;
	int		gold;
	int		maxLives;
	int		startX;
	int		offset			= 0;
	byte	facing;
	int		rows;
	int		cols;

	/** The game map renderer. */
	MapRenderer	renderer;
	byte	variant;
	Node	cursor;
	int		startY;
	int		stage;

	/**
	 * Default constructor.
	 */
	GameState() {
		this.score = 0;
		this.ticks = 0;
		this.maxLives = 2;
		this.rows = 5;
		this.cols = 3;
		new Node();
		this.cursor = new Node();
		new Node();
		this.phase = 1;
		this.mode = 0;
		// Cursor, path and selected each get their own new Node, so none of the three is null once
		// construction ends.
		this.path = new Node();
		this.selected = new Node();
	}

	public void render() {
	}
}
