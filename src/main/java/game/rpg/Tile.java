package game.rpg;

final class Tile {
    int cost;
    int terrain;

    int owner;
    int[] exits = new int[4];
    /**
     * Both positions start as (−1, −1) until set; stats always holds four values in constructor
     * order.
     */
    int[] allySlots = new int[]{-1, -1};

    int[] enemySlots = new int[]{-1, -1};

    public Tile(int kind, int level, int team, int stat0, int stat1, int stat2, int stat3) {
        this.terrain = kind;
        this.cost = level;
        this.owner = team;
        this.exits[0] = stat0;
        this.exits[1] = stat1;
        this.exits[2] = stat2;
        this.exits[3] = stat3;
    }
}
