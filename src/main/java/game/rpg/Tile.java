/*
 * One star-map cell built from a LevelData row. The Unit constructor writes its type into a free
 * slot of allySlots or enemySlots, and Unit.animate reads both arrays to offset units that share
 * the cell.
 */
package game.rpg;

final class Tile {
    int cost;
    int terrain;

    int owner;
    int[] exits = new int[4];
    /**
     * Both slots start at -1 (free) until a unit type takes them; exits always holds four values
     * in constructor order.
     */
    int[] allySlots = new int[]{-1, -1};

    int[] enemySlots = new int[]{-1, -1};

    public Tile(int terrain, int cost, int owner, int exitUp, int exitDown, int exitLeft, int exitRight) {
        this.terrain = terrain;
        this.cost = cost;
        this.owner = owner;
        this.exits[0] = exitUp;
        this.exits[1] = exitDown;
        this.exits[2] = exitLeft;
        this.exits[3] = exitRight;
    }
}
