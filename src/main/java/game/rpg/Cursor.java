package game.rpg;

/**
 * Represents a cursor in the game map.
 */
public final class Cursor {

	/** Current column index of the cursor. */
	int		col;

	/** Current row index of the cursor. */
	int		row;

	/** Previous column index of the cursor. */
	int		selCol				= -1;

	/** Previous row index of the cursor. */
	int		selRow				= -1;

	/** Reference to the game map. */
	BattleScene	map;

	/**
	 * Constructor for the Cursor class.
	 * 
	 * @param map The game map.
	 * @param col The initial column index.
	 * @param row The initial row index.
	 */
	public Cursor(BattleScene map, int col, int row) {
		this.map = map;
		this.col = col;
		this.row = row;
	}

	/**
	 * Sets the position of the cursor.
	 * 
	 * @param row The row index.
	 * @param col The column index.
	 */
	public final void moveTo(int row, int col) {
		// Row comes first in the arguments, the reverse of the constructor order.
		this.col = col;
		this.row = row;
	}

	/**
	 * Draws the cursor on the game map.
	 */
	public final void update() {
		final int px = BattleScene.tileCenterX(this.col);
		final int py = BattleScene.tileCenterY(this.row);
		// Blinks between two colours every three ticks.
		if (this.map.game.frameCount / 3 % 2 == 0) {
			this.map.game.graphics.setColor(0xB2AD86);
		} else if (this.map.game.frameCount / 3 % 2 == 1) {
			this.map.game.graphics.setColor(0xFFFFF2);
		}
		// The frame is a 36 by 30 rectangle with its corner 18 pixels left and 15 up of the cell
		// point.
		this.map.game.graphics.drawRect(
				px - 17 - 1,
				py - 14 - 1,
				36,
				30);
		// In the odd phase, ticks 3 to 5 and 9 to 11, a second dark rectangle one pixel further
		// out thickens the frame.
		if (this.map.game.frameCount / 3 % 2 == 1) {
			this.map.game.graphics.setColor(0xB2AD86);
			this.map.game.graphics.drawRect(
					px - 17 - 2,
					py - 14 - 2,
					38,
					32);
		}
	}
}
