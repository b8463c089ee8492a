package game.rpg;

final class Sprite2 {
    int level;
    int kind;

    int team;
    int[] stats = new int[4];
    /**
     * Both positions start as (−1, −1) until set; stats always holds four values in constructor
     * order.
     */
    int[] lastPos = new int[]{-1, -1};

    int[] targetPos = new int[]{-1, -1};

    public Sprite2(int kind, int level, int team, int stat0, int stat1, int stat2, int stat3) {
        this.kind = kind;
        this.level = level;
        this.team = team;
        this.stats[0] = stat0;
        this.stats[1] = stat1;
        this.stats[2] = stat2;
        this.stats[3] = stat3;
    }
}
