package rpg.battle;

/**
 * Represents an active sprite in the game.
 */
public final class Sprite2 {

	int		life		= 100;
	int		side;

	/** Column position in the game grid. */
	int		col;

	/** Row position in the game grid. */
	int		row;

	byte	state;
	int		frame;
	int		owner;
	GameMap	map;

	String	name		= "";
	byte	flipped;
	int		speed		= 6;

	/** Pixel X position, moved during the movement animation. */
	int		px			= 0;

	/** Pixel Y position, moved during the movement animation. */
	int		py			= 0;
	int		targetCol	= -1;
	int		targetRow	= -1;

	/** Whether this sprite is currently active. */
	boolean	active		= true;

	/**
	 * Constructor.
	 * 
	 * @param gameMap The game map.
	 * @param owner The owner index.
	 * @param frame The sprite frame.
	 * @param scale Unused.
	 * @param name The sprite name.
	 * @param side The side index.
	 * @param life The initial life.
	 * @param speed The movement speed.
	 * @param col The column position.
	 * @param row The row position.
	 */
	public Sprite2(
			GameMap gameMap, int owner, int frame, int scale, String name, int side, int life, int speed, int col,
			int row) {
		this.map = gameMap;
		this.owner = owner;
		this.frame = frame;
		this.name = name;
		this.side = side;
		this.life = life;
		this.speed = speed;
		this.col = col;
		this.row = row;

		// Claim a slot in the cell for this owner. -1 marks a free slot; if slot 0 is taken, slot
		// 1 is written whether or not it is already used.
		if (this.side == 1) {
			if (this.map.cells[this.row][this.col].sideOneSlots[0] == -1) {
				this.map.cells[this.row][this.col].sideOneSlots[0] = this.owner;
			} else {
				this.map.cells[this.row][this.col].sideOneSlots[1] = this.owner;
			}
		} else {
			if (this.map.cells[this.row][this.col].sideZeroSlots[0] == -1) {
				this.map.cells[this.row][this.col].sideZeroSlots[0] = this.owner;
			} else {
				this.map.cells[this.row][this.col].sideZeroSlots[1] = this.owner;
			}
		}

		// Sprites on cells of kind 4 or 5 start flipped.
		this.flipped = (this.map.cells[this.row][this.col].kind == 5 || this.map.cells[this.row][this.col].kind == 4) ?
				(byte) 1 : (byte) 0;

		// Start the pixel position on the grid square so that step() measures movement from it.
		this.px = GameMap.colToX(this.col);
		this.py = GameMap.rowToY(this.row);
	}

	/**
	 * Sets the target position for movement.
	 * 
	 * @param r The target row.
	 * @param c The target column.
	 */
	public final void setTarget(int r, int c) {
		// Row comes first in the arguments. A targetCol of -1 means no move is pending.
		this.targetCol = c;
		this.targetRow = r;
	}

	/**
	 * Updates the sprite position during movement.
	 */
	public final void step() {
		if (this.targetCol != -1) {
			// Move 7 pixels horizontally and 6 vertically per call, toward the target. An axis
			// where the target equals the current square does not move.
			this.px += 7 * (this.targetCol > this.col ? 1: (this.targetCol == this.col ? 0: -1));
			this.py += 6 * (this.targetRow > this.row ? 1: (this.targetRow == this.row ? 0: -1));

			if (Math.abs(this.px - GameMap.colToX(this.col)) >= Math.abs(GameMap.colToX(this.targetCol) -
					GameMap.colToX(this.col)) && Math.abs(
					this.py - GameMap.rowToY(this.row)) >= Math.abs(GameMap.colToX(this.targetRow) -
					GameMap.colToX(this.row))) {
				// On arrival, snap to the exact pixel position of the new square and clear the
				// target, so later calls do nothing.
				this.col = this.targetCol;
				this.row = this.targetRow;
				this.px = GameMap.colToX(this.col);
				this.py = GameMap.rowToY(this.row);
				this.targetCol = -1;
				this.targetRow = -1;
			}
			this.map.place(this.px, this.py);
		}
	}

	/**
	 * Draws the sprite.
	 */
	public final void draw() {
		// Default draw offset is 7 pixels left and 8 up from the pixel position. In state 3 the
		// cell-sharing offsets below are skipped.
		int _x = this.px - 7,
				_y = this.py - 8;
		if (this.state != 3) {

			// If the opposing side shares the cell, side 1 shifts 8 pixels left. If both side-one
			// slots are filled, the slot-0 owner is drawn 7 pixels higher and the other 7 lower.
			if (this.side == 1) {
				if (this.map.cells[this.row][this.col].sideZeroSlots[0] != -1 || this.map.cells[this.row][this.col].
						sideZeroSlots[1] != -1) {
					_x = this.px - 8 - 7;
				}
				if (this.map.cells[this.row][this.col].sideOneSlots[0] != -1 && this.map.cells[this.row][this.col].
						sideOneSlots[1] != -1) {
					_y = this.map.cells[this.row][this.col].sideOneSlots[0] == this.owner ? this.py - 7: this.py + 7;
					_y -= 8;
				}
			} else {
				// Mirror of the side 1 case: side 0 shifts 8 pixels right.
				if (this.map.cells[this.row][this.col].sideOneSlots[0] != -1 || this.map.cells[this.row][this.col].
						sideOneSlots[1] != -1) {
					_x = this.px + 8 - 7;
				}

				if (this.map.cells[this.row][this.col].sideZeroSlots[0] != -1 && this.map.cells[this.row][this.col].
						sideZeroSlots[1] != -1) {
					_y = this.map.cells[this.row][this.col].sideZeroSlots[0] == this.owner ? this.py - 7: this.py + 7;
					_y -= 8;
				}
			}
		}
		// 20 is Graphics.TOP | Graphics.LEFT
		if (this.frame == 0) {
			// Frame 0 uses a shared image drawn one pixel up and left. Other frames use
			// images[frame] for side 1 and images[frame + 2] otherwise.
			this.map.canvas.graphics.drawImage(this.map.images[0], _x - 1, _y - 1, 20);
		} else {
			this.map.canvas.graphics.drawImage(this.side == 1 ?
					this.map.images[this.frame] :
					this.map.images[this.frame + 2], _x, _y, 20);
		}
	}
}
