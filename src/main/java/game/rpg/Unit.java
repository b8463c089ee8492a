/*
 * A single unit on the chapter's grid. The constructor registers the unit's type in its Tile's
 * slot arrays and starts it at the centre of its square. moveTo sets a target that tick then walks
 * toward a few pixels per call, keeping the camera on it and snapping onto the grid on arrival.
 * animate reads the shared Tile slots to shift units that share a cell, and draws into Game's
 * off-screen buffer.
 */
package game.rpg;

import javax.microedition.lcdui.Graphics;

/**
 * Represents an active sprite in the game.
 */
public final class Unit {

	int		hp		= 100;
	int		side;

	/** Column position in the game grid. */
	int		col;

	/** Row position in the game grid. */
	int		row;

	byte	stance;
	int		kind;
	int		type;
	BattleScene	map;

	String	name		= "";
	byte	flipped;
	int		moveRange	= 6;

	/** Pixel X position, moved during the movement animation. */
	int		px			= 0;

	/** Pixel Y position, moved during the movement animation. */
	int		py			= 0;
	/**
	 * Both stay -1 while no move is pending; tick checks only targetCol.
	 */
	int		targetCol	= -1;
	int		targetRow	= -1;

	/** Whether this sprite is currently active. */
	boolean	ready		= true;

	/**
	 * Constructor.
	 * 
	 * @param map The game map.
	 * @param type The unit type.
	 * @param kind The image choice: 0 leader, 1 on a base, 2 elsewhere.
	 * @param scale Unused.
	 * @param name The sprite name.
	 * @param side The side index.
	 * @param hp The initial hp.
	 * @param moveRange The movement range.
	 * @param col The column position.
	 * @param row The row position.
	 */
	public Unit(
			BattleScene map, int type, int kind, int scale, String name, int side, int hp, int moveRange, int col,
			int row) {
		// Side 1 writes allySlots, and any other side writes enemySlots.
		this.map = map;
		this.type = type;
		this.kind = kind;
		this.name = name;
		this.side = side;
		this.hp = hp;
		this.moveRange = moveRange;
		this.col = col;
		this.row = row;

		// Claim a slot in the cell for this unit type. -1 marks a free slot; if slot 0 is taken, slot
		// 1 is written whether or not it is already used.
		if (this.side == 1) {
			if (this.map.tiles[this.row][this.col].allySlots[0] == -1) {
				this.map.tiles[this.row][this.col].allySlots[0] = this.type;
			} else {
				this.map.tiles[this.row][this.col].allySlots[1] = this.type;
			}
		} else {
			if (this.map.tiles[this.row][this.col].enemySlots[0] == -1) {
				this.map.tiles[this.row][this.col].enemySlots[0] = this.type;
			} else {
				this.map.tiles[this.row][this.col].enemySlots[1] = this.type;
			}
		}

		// Sprites on cells of terrain 4 or 5 start flipped.
		this.flipped = (this.map.tiles[this.row][this.col].terrain == 5 || this.map.tiles[this.row][this.col].terrain == 4) ?
				(byte) 1 : (byte) 0;

		// Start the pixel position on the grid square so that tick() measures movement from it.
		this.px = BattleScene.tileCenterX(this.col);
		this.py = BattleScene.tileCenterY(this.row);
	}

	/**
	 * Sets the target position for movement.
	 * 
	 * @param r The target row.
	 * @param c The target column.
	 */
	public final void moveTo(int r, int c) {
		// Row comes first in the arguments. A targetCol of -1 means no move is pending.
		this.targetCol = c;
		this.targetRow = r;
	}

	/**
	 * Updates the sprite position during movement.
	 */
	public final void tick() {
		if (this.targetCol != -1) {
			// Move 7 pixels horizontally and 6 vertically per call, toward the target. An axis
			// where the target equals the current square does not move.
			this.px += 7 * (this.targetCol > this.col ? 1: (this.targetCol == this.col ? 0: -1));
			this.py += 6 * (this.targetRow > this.row ? 1: (this.targetRow == this.row ? 0: -1));

			// Arrival needs both axes to have covered the pixel distance between the two squares'
			// centres, so a 30 px row step takes five calls of 6 px. An axis that finishes first
			// keeps stepping until the other does, and the snap below puts it back on the centre.
			if (Math.abs(this.px - BattleScene.tileCenterX(this.col)) >= Math.abs(BattleScene.tileCenterX(this.targetCol) -
					BattleScene.tileCenterX(this.col)) && Math.abs(
					this.py - BattleScene.tileCenterY(this.row)) >= Math.abs(BattleScene.tileCenterY(this.targetRow) -
					BattleScene.tileCenterY(this.row))) {
				// On arrival, snap to the exact pixel position of the new square and clear the
				// target, so later calls do nothing.
				this.col = this.targetCol;
				this.row = this.targetRow;
				this.px = BattleScene.tileCenterX(this.col);
				this.py = BattleScene.tileCenterY(this.row);
				this.targetCol = -1;
				this.targetRow = -1;
			}
			// The camera follows every moving call, the arriving one included.
			this.map.centerCamera(this.px, this.py);
		}
	}

	/**
	 * Draws the sprite.
	 */
	public final void animate() {
		// Default draw offset is 7 pixels left and 8 up from the pixel position. In state 3 the
		// cell-sharing offsets below are skipped.
		int drawX = this.px - 7,
				drawY = this.py - 8;
		// Example for side 1 at px 100, py 60 with an enemy in the cell and both ally slots
		// filled: drawX is 85, and drawY is 45 for the slot-0 type or 59 otherwise.
		if (this.stance != 3) {

			// If the opposing side shares the cell, side 1 shifts 8 pixels left. If both side-one
			// slots are filled, the slot-0 owner is drawn 7 pixels higher and the other 7 lower.
			if (this.side == 1) {
				if (this.map.tiles[this.row][this.col].enemySlots[0] != -1 || this.map.tiles[this.row][this.col].
						enemySlots[1] != -1) {
					drawX = this.px - 8 - 7;
				}
				if (this.map.tiles[this.row][this.col].allySlots[0] != -1 && this.map.tiles[this.row][this.col].
						allySlots[1] != -1) {
					drawY = this.map.tiles[this.row][this.col].allySlots[0] == this.type ? this.py - 7: this.py + 7;
					drawY -= 8;
				}
			} else {
				// Mirror of the side 1 case: side 0 shifts 8 pixels right.
				if (this.map.tiles[this.row][this.col].allySlots[0] != -1 || this.map.tiles[this.row][this.col].
						allySlots[1] != -1) {
					drawX = this.px + 8 - 7;
				}

				if (this.map.tiles[this.row][this.col].enemySlots[0] != -1 && this.map.tiles[this.row][this.col].
						enemySlots[1] != -1) {
					drawY = this.map.tiles[this.row][this.col].enemySlots[0] == this.type ? this.py - 7: this.py + 7;
					drawY -= 8;
				}
			}
		}
		// Example: kind 2 on side 0 draws charImages[4], and kind 1 on side 1 draws charImages[1].
		// The image lands in Game's buffer and shows only when its loop repaints.
		if (this.kind == 0) {
			// Kind 0 uses a shared image drawn one pixel up and left. Other kinds use
			// charImages[kind] for side 1 and charImages[kind + 2] otherwise.
			this.map.game.graphics.drawImage(this.map.charImages[0], drawX - 1, drawY - 1, Graphics.TOP | Graphics.LEFT);
		} else {
			this.map.game.graphics.drawImage(this.side == 1 ?
					this.map.charImages[this.kind] :
					this.map.charImages[this.kind + 2], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
