/*
 * Mutable integer rectangle: the no-argument constructor gives all zeros and setBounds overwrites
 * position and size together.
 */
package game.rpg;

final class Rect {
	public int x, y;
	public int height, width;
	
	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Rect() {
		height = 0;
		width = 0;
		y = 0;
		x = 0;
	}
	
	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
