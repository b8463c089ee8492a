/*
 * Runs one turn-based battle on a grid of Tile objects built from LevelData for game.levelIndex,
 * with one leader unit (allies[0]) steered by the player and every other ally and enemy moved
 * automatically. Each frame, update repaints the scene and, unless a transition or delay is
 * pending, hands control to handleInput, which either drives the pause menu, the player's cursor
 * and walk, or the automatic turn in handleUnitAction. moveCost is the shared reach map:
 * spreadMoveCost fills it from the selected unit, the cursor, status hint and findPath read it,
 * and findPath turns it into a step list in path. selectNextUnit chains the turns and always
 * leaves the scene in state 11 (choosing); state 12 is walking and state 9 is victory. The byte
 * returned from update tells the caller what to do next: 1 stays here, 8 starts an encounter
 * described in game.battleMode, game.battleTerrain and game.opponentName, and 2, 3 or 12 leave the
 * battle.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene object driven once per frame through Updatable.update; the constructor needs
 * game.levelIndex and game.saveData set up, because it builds map, units and cursor from them.
 */
public final class BattleScene implements Updatable {
    /**
     * Owning game; results of the battle are written back into its battle* fields and its
     * opponentName.
     */
    Game game;
    /**
     * Indexed [row][col]; rebuilt by createTiles, and each tile's allySlots and enemySlots record
     * which unit types stand on it for each side.
     */
    Tile[][] tiles;
    Cursor cursor;

    /**
     * Taken from the map data of the current level; every row/col loop and the wrap-around cursor
     * moves depend on these two counts.
     */
    int rows;
    int cols;
    /**
     * Height of the map area between the top offset and the HUD strip at the bottom; centerCamera
     * clamps scrollY against it.
     */
    int viewHeight;

    /**
     * Unit whose turn it is; set by the constructor's selectNextUnit call and replaced only there.
     */
    Unit selected;
    /**
     * False while the leader's turn is driven by player input, true while the other allies and
     * enemies take their automatic turns.
     */
    boolean inAction;
    /**
     * Remaining movement points per tile after the last spreadMoveCost; 0 where the fill did not
     * reach with at least one point left. Bytes, so stored points must stay at most 127.
     */
    byte[][] moveCost;

    /**
     * Indexed by terrain - 2, so it holds images for terrains 2 to 7; charImages holds char0 to
     * char4.
     */
    Image[] terrainImages = new Image[6];
    Image[] charImages = new Image[5];
    int mapOffsetY = 0;
    int hudHeight = 60;

    /**
     * Pause menu entries; the last entry opens the quit confirmation, and handleInput checks for
     * it by index length - 1.
     */
    String[] menuLabels;
    int menuWidth;
    int menuHeight;
    /**
     * Pixels per frame the pause panel moves left; positive slides it in, negative slides it out,
     * 0 means it is at rest.
     */
    int slideSpeed;
    /**
     * Number of path entries already handed to the walking unit; reset to 0 whenever a new path is
     * built.
     */
    int pathIndex;
    /**
     * Vector of short[]{row, col} running from the start tile to the target tile, both included.
     */
    Vector path;
    /**
     * Allies are side 1 and enemies side 2; allies[0] is the leader that the player moves.
     */
    Unit[] allies;
    Unit[] enemies;
    /**
     * Both hold {col, row}, the opposite order to path entries, so findPath gets index [1] before
     * [0].
     */
    int[] startPos = new int[2];
    int[] targetPos = new int[2];

    /**
     * Pixel offset of the view; written only by centerCamera and read by the sub-menu placement in
     * paint.
     */
    int scrollX;
    int scrollY;
    /**
     * Frames spent on the victory screen; handleInput leaves the battle once it passes 50.
     */
    int ticks;
    /**
     * Set above zero when a side-1 unit of kind 1 dies in an automatic fight; paint then shows the
     * failure text and handleUnitAction favours side 2 when both sides are wiped out.
     */
    int defeatFlag;
    /**
     * Frames during which update skips input; the dialog closes when it counts down to 0.
     */
    byte delay;
    /**
     * While true the pause-menu select does nothing and the sub-menu shows no highlight; a select
     * in the sub-menu clears it.
     */
    boolean locked;
    /**
     * Sub-menu entries, each a byte[] whose first byte indexes menuLabels.
     */
    Vector menuItems;
    boolean menuVisible;
    /**
     * panelX is the left edge of the sliding pause panel; it starts at screenWidth, fully off
     * screen to the right.
     */
    int panelWidth;
    int panelX;
    /**
     * Text lines for the scene; setState appends the victory line whenever state 9 is entered.
     */
    Vector messages;
    /**
     * Highlighted entry in whichever menu is open; setState resets it to 0.
     */
    int menuIndex;
    boolean subMenuOpen;
    /**
     * Turn phase: 11 choosing, 12 walking, 9 victory; paint also draws a failure overlay for 8 and
     * skips the cursor in 14.
     */
    int state;

    /**
     * Order matters: game is stored before anything that reads it, tiles exist before createUnits
     * reads their terrain, and selectNextUnit runs last because it needs allies, tiles and
     * moveCost.
     */
    public BattleScene(Game game) {
        // Field initialisers have already run here, so mapOffsetY is 0 and hudHeight 60; with a
        // 128-pixel screen viewHeight is 68.
        this.viewHeight = UiStyle.screenHeight - this.mapOffsetY - this.hudHeight;
        this.inAction = false;
        this.locked = false;
        this.menuVisible = false;
        this.menuLabels = new String[]{"继续", "退出"};
        this.messages = new Vector();
        this.menuItems = new Vector();
        this.subMenuOpen = false;
        this.delay = 0;
        this.defeatFlag = 0;
        this.ticks = 0;
        this.game = game;
        this.loadImages();
        this.createTiles();
        this.createUnits();
        this.cursor = new Cursor(this, game.saveData.skillA, game.saveData.skillB);
        // Per-battle counters on Game start fresh; energy begins at the saved maximum.
        game.battleTurn = 0;
        game.battleEnergy = game.saveData.maxEnergy;
        game.battleScore = 0;
        game.battleEffects.removeAllElements();
        game.battleTimer = 0;
        // Panel fits the widest expected label plus the two border sizes and 8 pixels of margin.
        this.panelWidth = UiStyle.font.stringWidth("状态") + UiStyle.sizes[2] + UiStyle.sizes[3] + 8;
        // Example: two labels, fontHeight 12 and border sizes 4 and 4 give 2 * 12 + 8 = 32 pixels.
        this.menuHeight = this.menuLabels.length * UiStyle.fontHeight + UiStyle.sizes[0] + UiStyle.sizes[1];
        this.panelX = UiStyle.screenWidth;
        // With no unit selected yet and inAction false, this picks the leader, fills moveCost from
        // its moveRange and enters state 11.
        this.selectNextUnit();
    }

    // Advances the computer-controlled turn of the selected unit.
    private byte handleUnitAction() {
        // State 11 plans the selected unit's move once the cursor has no selection; state 12 feeds
        // the unit path steps until it reaches targetPos.
        switch (this.state) {
            case 11:
                // selCol and selRow of -1 mean the cursor holds nothing, which is when the
                // automatic turn may start.
                if (this.cursor.selCol == -1 && this.cursor.selRow == -1) {
                    // Start and target default to the unit's own tile, so a unit that ends its
                    // turn in place still leaves valid positions behind.
                    this.targetPos[1] = this.startPos[1] = this.selected.row;
                    this.targetPos[0] = this.startPos[0] = this.selected.col;
                    boolean cancelled = false;
                    // An enemy that shares its tile with recorded allies fights there instead of
                    // moving; either way its move is cancelled.
                    if (this.selected.side == 2 && (this.tiles[this.selected.row][this.selected.col].allySlots[0] != -1 || this.tiles[this.selected.row][this.selected.col].allySlots[1] != -1)) {
                        // The fight resolves only when enemy slot 0 is empty or holds this enemy's
                        // own type.
                        if (this.tiles[this.selected.row][this.selected.col].enemySlots[0] == -1 || this.tiles[this.selected.row][this.selected.col].enemySlots[0] == this.selected.type) {
                            Vector units = this.unitsAt(this.selected.col, this.selected.row);

                            Unit unit;
                            int index;
                            // Damage pass over every living unit on the tile: kind 1 units lose
                            // 16, but an enemy of kind 1 only while above 25 hp; others lose 50,
                            // 33 or 20 by their class in unitClasses. Example: a class 2 unit at
                            // 100 hp drops to 67.
                            for (index = 0; index < units.size(); ++index) {
                                if ((unit = (Unit) units.elementAt(index)).kind == 1) {
                                    if (unit.side == 2) {
                                        if (unit.hp > 25) {
                                            unit.hp -= 16;
                                        }
                                    } else {
                                        unit.hp -= 16;
                                        if (unit.hp <= 0) {
                                            // Losing a side-1 kind 1 unit marks the battle as
                                            // lost; paint shows the failure text from the next
                                            // frame on.
                                            this.defeatFlag = 1;
                                            System.gc();
                                        }
                                    }
                                } else if (LevelData.unitClasses[unit.type] == 1) {
                                    unit.hp -= 50;
                                } else if (LevelData.unitClasses[unit.type] == 2) {
                                    unit.hp -= 33;
                                } else if (LevelData.unitClasses[unit.type] == 3) {
                                    unit.hp -= 20;
                                }
                            }

                            // Survivors per side decide who holds the tile after the exchange.
                            int allyCount = 0;
                            int enemyCount = 0;

                            for (index = 0; index < units.size(); ++index) {
                                if ((unit = (Unit) units.elementAt(index)).hp > 0 && unit.side == 1) {
                                    ++allyCount;
                                }

                                if (unit.hp > 0 && unit.side == 2) {
                                    ++enemyCount;
                                }
                            }

                            // Both sides wiped out: side 2 gets 50 hp back if the battle is lost
                            // or the tile is enemy-owned, otherwise side 1 does. The bonus adds to
                            // hp that may be negative, so a unit at -10 ends at 40.
                            if (allyCount == 0 && enemyCount == 0) {
                                if (this.defeatFlag > 0 || this.tiles[this.selected.row][this.selected.col].owner == 2) {
                                    for (index = 0; index < units.size(); ++index) {
                                        if ((unit = (Unit) units.elementAt(index)).side == 2) {
                                            unit.hp += 50;
                                        }
                                    }
                                } else {
                                    for (index = 0; index < units.size(); ++index) {
                                        if ((unit = (Unit) units.elementAt(index)).side == 1) {
                                            unit.hp += 50;
                                        }
                                    }
                                }
                            } else if (allyCount == 0) {
                                if (this.tiles[this.selected.row][this.selected.col].owner == 1) {
                                    this.tiles[this.selected.row][this.selected.col].owner = 2;
                                }

                                for (index = 0; index < units.size(); ++index) {
                                    if ((unit = (Unit) units.elementAt(index)).hp > 0) {
                                        unit.hp += 50;
                                    }
                                }
                            } else if (enemyCount == 0) {
                                if (this.tiles[this.selected.row][this.selected.col].owner == 2) {
                                    this.tiles[this.selected.row][this.selected.col].owner = 1;
                                }

                                for (index = 0; index < units.size(); ++index) {
                                    if ((unit = (Unit) units.elementAt(index)).hp > 0) {
                                        unit.hp += 50;
                                    }
                                }
                            }

                            // Dead units leave the tile's slots; at each slot index the enemy slot
                            // is tested first and the ally slot only if the enemy slot does not
                            // match the type.
                            for (index = 0; index < units.size(); ++index) {
                                if ((unit = (Unit) units.elementAt(index)).hp <= 0) {
                                    for (int slot = 0; slot < 2; ++slot) {
                                        if (this.tiles[this.selected.row][this.selected.col].enemySlots[slot] == unit.type) {
                                            this.tiles[this.selected.row][this.selected.col].enemySlots[slot] = -1;
                                        } else if (this.tiles[this.selected.row][this.selected.col].allySlots[slot] == unit.type) {
                                            this.tiles[this.selected.row][this.selected.col].allySlots[slot] = -1;
                                        }
                                    }
                                }
                            }
                        }

                        cancelled = true;
                    } else if (this.selected.side == 1 && (this.tiles[this.selected.row][this.selected.col].enemySlots[0] != -1 || this.tiles[this.selected.row][this.selected.col].enemySlots[1] != -1)) {
                        cancelled = true;
                    }

                    // Enemies with stance 1 hold their position.
                    if (this.selected.side == 2 && this.selected.stance == 1) {
                        cancelled = true;
                    }

                    if (!cancelled) {
                        // The fill uses 100 points instead of the unit's moveRange so findPath can
                        // trace a route towards a target far outside one turn's reach.
                        this.clearMoveCost();
                        this.spreadMoveCost(this.moveCost, this.selected.row, this.selected.col, 100, -1);
                        boolean found = false;

                        // Row-major scan for the first terrain-5 tile this side does not own; the
                        // inner break plus the !found test stop both loops. If none exists the
                        // target stays on the unit's tile and the path has one entry.
                        for (int row = 0; row < this.rows && !found; ++row) {
                            for (int col = 0; col < this.cols; ++col) {
                                if (this.tiles[row][col].terrain == 5 && this.tiles[row][col].owner != this.selected.side) {
                                    this.targetPos[1] = row;
                                    this.targetPos[0] = col;
                                    found = true;
                                    break;
                                }
                            }
                        }

                        // findPath takes rows first, hence index [1] before [0].
                        this.path = this.findPath(this.startPos[1], this.startPos[0], this.targetPos[1], this.targetPos[0]);

                        // Only the start tile and the first step are kept, so an automatic unit
                        // advances one tile per turn.
                        while (this.path.size() > 2) {
                            this.path.removeElementAt(this.path.size() - 1);
                        }

                        this.pathIndex = 0;
                        boolean canMove = true;
                        // With a real step, the target becomes that neighbour; the move is called
                        // off when both of this side's slots there are already taken.
                        if (this.path.size() == 2) {
                            short[] next = (short[]) this.path.elementAt(1);
                            this.targetPos[1] = next[0];
                            this.targetPos[0] = next[1];
                            if (this.selected.side == 2 && this.tiles[next[0]][next[1]].enemySlots[0] != -1 && this.tiles[next[0]][next[1]].enemySlots[1] != -1 || this.selected.side == 1 && this.tiles[next[0]][next[1]].allySlots[0] != -1 && this.tiles[next[0]][next[1]].allySlots[1] != -1) {
                                canMove = false;
                            }
                        }

                        // The unit vacates its own side's slot before walking; it claims a slot
                        // again on arrival in state 12.
                        if (canMove) {
                            if (this.selected.side == 1) {
                                if (this.tiles[this.selected.row][this.selected.col].allySlots[0] == this.selected.type) {
                                    this.tiles[this.selected.row][this.selected.col].allySlots[0] = -1;
                                }

                                if (this.tiles[this.selected.row][this.selected.col].allySlots[1] == this.selected.type) {
                                    this.tiles[this.selected.row][this.selected.col].allySlots[1] = -1;
                                }
                            } else {
                                if (this.tiles[this.selected.row][this.selected.col].enemySlots[0] == this.selected.type) {
                                    this.tiles[this.selected.row][this.selected.col].enemySlots[0] = -1;
                                }

                                if (this.tiles[this.selected.row][this.selected.col].enemySlots[1] == this.selected.type) {
                                    this.tiles[this.selected.row][this.selected.col].enemySlots[1] = -1;
                                }
                            }

                            // Breaking out of the switch here skips selectNextUnit, so the same
                            // unit walks in state 12 on the following frames.
                            this.setState((byte) 12);
                            break;
                        }
                    }

                    // Reached when the move was cancelled or blocked: the unit ends its turn where
                    // it stands.
                    this.selectNextUnit();
                }
                break;
            case 12:
                // Arrival: the unit takes the first free slot of its side; if both are taken it is
                // not recorded on the tile.
                if (this.selected.col == this.targetPos[0] && this.selected.row == this.targetPos[1]) {
                    if (this.selected.side == 1) {
                        if (this.tiles[this.selected.row][this.selected.col].allySlots[0] == -1) {
                            this.tiles[this.selected.row][this.selected.col].allySlots[0] = this.selected.type;
                        } else if (this.tiles[this.selected.row][this.selected.col].allySlots[1] == -1) {
                            this.tiles[this.selected.row][this.selected.col].allySlots[1] = this.selected.type;
                        }

                        // With no enemies recorded, an enemy-owned tile becomes ally-owned and
                        // terrain 3 restores the unit to 100 hp.
                        if (this.tiles[this.selected.row][this.selected.col].enemySlots[0] == -1 && this.tiles[this.selected.row][this.selected.col].enemySlots[1] == -1) {
                            if (this.tiles[this.selected.row][this.selected.col].owner == 2) {
                                this.tiles[this.selected.row][this.selected.col].owner = 1;
                            }

                            if (this.tiles[this.selected.row][this.selected.col].terrain == 3) {
                                this.selected.hp = 100;
                            }
                        }
                    } else {
                        if (this.tiles[this.selected.row][this.selected.col].enemySlots[0] == -1) {
                            this.tiles[this.selected.row][this.selected.col].enemySlots[0] = this.selected.type;
                        } else if (this.tiles[this.selected.row][this.selected.col].enemySlots[1] == -1) {
                            this.tiles[this.selected.row][this.selected.col].enemySlots[1] = this.selected.type;
                        }

                        // An enemy on a tile without recorded allies captures it from side 1 and
                        // heals the same way on terrain 3.
                        if (this.tiles[this.selected.row][this.selected.col].allySlots[0] == -1 && this.tiles[this.selected.row][this.selected.col].allySlots[1] == -1) {
                            if (this.tiles[this.selected.row][this.selected.col].owner == 1) {
                                this.tiles[this.selected.row][this.selected.col].owner = 2;
                            }

                            if (this.tiles[this.selected.row][this.selected.col].terrain == 3) {
                                this.selected.hp = 100;
                            }
                        } else if (this.allies[0].row == this.selected.row && this.allies[0].col == this.selected.col) {
                            this.game.battleTerrain = this.tiles[this.selected.row][this.selected.col].terrain - 1;
                            if (this.selected.kind == 1) {
                                if (this.game.saveData.itemCount < 2) {
                                    this.game.battleMode = 2;
                                } else {
                                    this.game.battleMode = 5;
                                }
                            } else if (this.game.saveData.itemCount < 2) {
                                this.game.battleMode = 1;
                            } else {
                                this.game.battleMode = 4;
                            }

                            this.game.opponentName = this.selected.name;
                            return 8;
                        }
                    }

                    // The turn passes on; setState also resets menuIndex.
                    this.selectNextUnit();
                    this.setState((byte) 11);
                } else if (this.selected.targetCol == -1 && this.selected.targetRow == -1) {
                    ++this.pathIndex;
                    if (this.pathIndex > this.path.size()) {
                        this.pathIndex = this.path.size();
                    }

                    short[] step = (short[]) this.path.elementAt(this.pathIndex - 1);
                    this.selected.moveTo(step[0], step[1]);
                }
        }

        // 1 keeps the scene running; only an enemy meeting the leader returns 8.
        return 1;
    }

    /**
     * Settles the leader's tile after an encounter: capturing an enemy-owned terrain-5 tile wins
     * the battle, the tile goes to side 1 with its enemy slots cleared, enemies on it die, and
     * terrain 3 heals the leader to 100.
     */
    public final void endUnitTurn() {
        // Checked before the owner is overwritten below, otherwise the victory test could never
        // see owner 2.
        if (this.tiles[this.allies[0].row][this.allies[0].col].owner == 2 && this.tiles[this.allies[0].row][this.allies[0].col].terrain == 5) {
            this.setState((byte) 9);
        }

        this.tiles[this.allies[0].row][this.allies[0].col].owner = 1;
        this.tiles[this.allies[0].row][this.allies[0].col].enemySlots[0] = -1;
        this.tiles[this.allies[0].row][this.allies[0].col].enemySlots[1] = -1;

        for (int index = 0; index < this.enemies.length; ++index) {
            if (this.enemies[index].row == this.allies[0].row && this.enemies[index].col == this.allies[0].col) {
                this.enemies[index].hp = 0;
            }
        }

        if (this.tiles[this.allies[0].row][this.allies[0].col].terrain == 3) {
            this.allies[0].hp = 100;
        }

        // On victory the turn order stops, so no further unit is picked.
        if (this.state != 9) {
            this.selectNextUnit();
        }

    }

    /**
     * Tiles are 40 by 30 pixels. This centres the view on (x, y) and clamps it to the map. The
     * right and bottom clamps run last, so on a map smaller than the view the scroll ends up
     * negative. Example: with screenWidth 128, cols 10 and x 300, scrollX is 300 - 44 = 256, which
     * is under the limit of 400 - 128 = 272.
     */
    public final void centerCamera(int x, int y) {
        this.scrollX = x - (UiStyle.screenWidth - 40) / 2;
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }

        if (this.scrollX + UiStyle.screenWidth > this.cols * 40) {
            this.scrollX = this.cols * 40 - UiStyle.screenWidth;
        }

        // Same centring for rows of 30 pixels; the top clamp is -mapOffsetY so the map can sit
        // below the top offset.
        this.scrollY = y - (this.viewHeight - 30) / 2 - this.mapOffsetY;
        if (this.scrollY < -this.mapOffsetY) {
            this.scrollY = -this.mapOffsetY;
        }

        if (this.scrollY + this.viewHeight > this.rows * 30 - this.mapOffsetY) {
            this.scrollY = this.rows * 30 - this.viewHeight - this.mapOffsetY;
        }

    }

    /**
     * Ends the current unit's turn and picks the next one. After the leader, the first ready
     * living ally with stance 0 from index 1 moves, then the first ready living enemy; when none
     * is ready, all units are readied and the leader starts a new round with a fresh reach map.
     * Always finishes in state 11.
     */
    private void selectNextUnit() {
        boolean noneReady;
        // The finished unit is marked done and the cursor jumps to it by direct assignment,
        // without Cursor.moveTo.
        if (this.selected != null) {
            this.selected.ready = false;
            this.cursor.col = this.selected.col;
            this.cursor.row = this.selected.row;
        }

        // The leader finishing its turn switches the scene into the automatic phase.
        if (this.selected != null && this.selected.equals(this.allies[0]) && !this.inAction) {
            this.inAction = true;
        }

        if (this.inAction) {
            noneReady = true;

            int index;
            // Starts at 1 so the leader is never picked here.
            for (index = 1; index < this.allies.length; ++index) {
                if (this.allies[index].hp > 0 && this.allies[index].ready && this.allies[index].stance == 0) {
                    this.selected = this.allies[index];
                    noneReady = false;
                    break;
                }
            }

            if (noneReady) {
                for (index = 0; index < this.enemies.length; ++index) {
                    if (this.enemies[index].hp > 0 && this.enemies[index].ready) {
                        this.selected = this.enemies[index];
                        noneReady = false;
                        break;
                    }
                }
            }

            // Nobody left to act: a new round begins with the leader under player control.
            if (noneReady) {
                this.readyAllUnits();
                this.inAction = false;
                this.selected = this.allies[0];
                this.cursor.moveTo(this.allies[0].row, this.allies[0].col);
                this.clearMoveCost();
                this.spreadMoveCost(this.moveCost, this.selected.row, this.selected.col, this.selected.moveRange, -1);
            }
        } else {
            this.selected = this.allies[0];
            this.clearMoveCost();
            this.spreadMoveCost(this.moveCost, this.selected.row, this.selected.col, this.selected.moveRange, -1);
        }

        this.setState((byte) 11);
    }

    /**
     * Every state change resets the menu highlight; entering state 9 adds the victory line to
     * messages.
     */
    private void setState(byte newState) {
        this.menuIndex = 0;
        this.state = newState;
        if (this.state == 9) {
            this.messages.addElement("战斗胜利!!!");
        }

    }

    /**
     * Living units on one tile, allies first; note the col, row argument order.
     */
    private Vector unitsAt(int col, int row) {
        Vector units = new Vector();

        int index;
        for (index = 0; index < this.allies.length; ++index) {
            if (this.allies[index].hp > 0 && this.allies[index].col == col && this.allies[index].row == row) {
                units.addElement(this.allies[index]);
            }
        }

        for (index = 0; index < this.enemies.length; ++index) {
            if (this.enemies[index].hp > 0 && this.enemies[index].col == col && this.enemies[index].row == row) {
                units.addElement(this.enemies[index]);
            }
        }

        return units;
    }

    /**
     * Must run before spreadMoveCost, since the fill only writes a tile when the new points exceed
     * what is stored.
     */
    private void clearMoveCost() {
        for (int col = 0; col < this.cols; ++col) {
            for (int row = 0; row < this.rows; ++row) {
                this.moveCost[row][col] = 0;
            }
        }

    }

    /**
     * Drops the scene's images; the scene needs loadImages again before it can be drawn with them.
     */
    public final void releaseResources() {
        this.releaseImages();
    }

    /**
     * Handles one frame of input and turn logic and returns the scene's result code. Dialogs, then
     * the pause menu, then the sub-menu take the keys first, and each returns 1 so the board does
     * not advance underneath them. Keys are bit masks tested through game.checkKey; the
     * 131072/4096/32 group selects and 262144 backs out or opens the menu.
     */
    private byte handleInput() {
        if (this.game.dialogOpen) {
            // Only the quit confirmation, open while the menu rests on its last entry, can end the
            // battle: select returns 2, back closes the dialog and restores the menu soft keys.
            if (this.menuVisible && this.menuIndex == this.menuLabels.length - 1) {
                if (!this.game.checkKey(131072, true) && !this.game.checkKey(4096, true) && !this.game.checkKey(32, true)) {
                    if (this.game.checkKey(262144, true)) {
                        this.game.dialogOpen = false;
                        this.game.setSoftKeys("确认", "返回");
                    }
                } else {
                    this.game.dialogOpen = false;
                    this.game.setSoftKeys("", "");
                    return 2;
                }
            } else if (this.game.checkKey(131072, true) || this.game.checkKey(4096, true) || this.game.checkKey(32, true)) {
                if (!this.menuVisible) {
                    this.game.setSoftKeys("", "");
                } else {
                    this.game.setSoftKeys("确认", "返回");
                }

                this.game.dialogOpen = false;
            }

            return 1;
        } else {
            // Back with no menu open starts the panel sliding in.
            if (!this.menuVisible && this.game.checkKey(262144, true)) {
                this.toggleMenu(false);
            } else if (this.menuVisible) {
                if (!this.game.checkKey(131072, true) && !this.game.checkKey(4096, true) && !this.game.checkKey(32, true)) {
                    if (!this.game.checkKey(16384, true) && !this.game.checkKey(256, true)) {
                        if (!this.game.checkKey(1024, true) && !this.game.checkKey(4, true)) {
                            if (this.game.checkKey(262144, true)) {
                                this.toggleMenu(false);
                            }
                        } else {
                            // Moves up with wrap-around: with 2 labels and index 0, (2 + 0 - 1) %
                            // 2 = 1.
                            this.menuIndex = (this.menuLabels.length + this.menuIndex - 1) % this.menuLabels.length;
                        }
                    } else {
                        // Moves down with wrap-around: index 1 becomes 2 and (2 + 2) % 2 = 0.
                        this.menuIndex = (++this.menuIndex + this.menuLabels.length) % this.menuLabels.length;
                    }
                } else {
                    if (this.game.dialogOpen) {
                        this.game.dialogOpen = false;
                        this.game.setSoftKeys("确认", "返回");
                    } else {
                        // While locked, select is swallowed.
                        if (this.locked) {
                            return 1;
                        }

                        // Entry 0 starts the slide-out; entry 1 opens the quit confirmation with
                        // yes/no soft keys.
                        switch (this.menuIndex) {
                            case 0:
                                this.toggleMenu(false);
                                return 1;
                            case 1:
                                this.game.dialogOpen = true;
                                this.game.dialogText = "您确认要退出?";
                                this.game.setSoftKeys("是", "否");
                                break;
                            default:
                                return 1;
                        }
                    }
                }

                // While the menu is up the board is frozen: units do not tick and no turn logic
                // runs.
                return 1;
            }

            // Same navigation for the sub-menu; menuItems must hold at least one entry, since its
            // size is the modulo divisor.
            if (this.subMenuOpen) {
                if (!this.game.checkKey(131072, true) && !this.game.checkKey(4096, true) && !this.game.checkKey(32, true)) {
                    if (!this.game.checkKey(16384, true) && !this.game.checkKey(256, true)) {
                        if (!this.game.checkKey(1024, true) && !this.game.checkKey(4, true)) {
                            if (this.game.checkKey(262144, true)) {
                                this.subMenuOpen = false;
                            }
                        } else {
                            this.menuIndex = (this.menuItems.size() + this.menuIndex - 1) % this.menuItems.size();
                        }
                    } else {
                        this.menuIndex = (++this.menuIndex + this.menuItems.size()) % this.menuItems.size();
                    }
                } else if (this.game.dialogOpen) {
                    this.game.dialogOpen = false;
                } else if (this.locked) {
                    this.locked = false;
                    this.game.setSoftKeys("", "");
                }

                return 1;
            }

            // On the victory screen, after 50 frames story mode advances the chapter. It then
            // places the player at the leader setup of level levelIndex + 1, which must exist in
            // allySetups. The save is skipped from chapter 5 on.
            if (this.state == 9) {
                ++this.ticks;
                if (this.ticks > 50) {
                    if (!this.game.battleOnly) {
                        ++this.game.saveData.itemCount;
                        this.game.saveData.screen = 6;
                        this.game.saveData.skillA = LevelData.allySetups[this.game.levelIndex + 1][0][1];
                        this.game.saveData.skillB = LevelData.allySetups[this.game.levelIndex + 1][0][2];
                        if (this.game.saveData.itemCount >= 5) {
                            return 3;
                        }

                        this.game.saveData.save();
                        return 3;
                    }

                    return 12;
                }

                return 1;
            }

            int index;
            // Each living unit gets tick once per frame before the turn logic reads positions and
            // idle targets.
            for (index = 0; index < this.allies.length; ++index) {
                if (this.allies[index].hp > 0) {
                    this.allies[index].tick();
                }
            }

            for (index = 0; index < this.enemies.length; ++index) {
                if (this.enemies[index].hp > 0) {
                    this.enemies[index].tick();
                }
            }

            // During the automatic phase player keys are ignored; a non-1 result is an encounter,
            // named after the unit that triggered it.
            if (this.inAction) {
                if (this.handleUnitAction() != 1) {
                    this.game.opponentName = this.selected.name;
                    return 8;
                }
            } else if (this.state == 11) {
                if (!this.game.checkKey(16384, true) && !this.game.checkKey(256, true)) {
                    if (!this.game.checkKey(1024, true) && !this.game.checkKey(4, true)) {
                        if (!this.game.checkKey(8192, true) && !this.game.checkKey(64, true)) {
                            if (!this.game.checkKey(2048, true) && !this.game.checkKey(16, true)) {
                                // Select works only on a tile the reach map marks; the path comes
                                // from the moveCost already filled for the leader, and the leader
                                // vacates its ally slot before walking.
                                if ((this.game.checkKey(131072, true) || this.game.checkKey(4096, true) || this.game.checkKey(32, true)) && this.moveCost[this.cursor.row][this.cursor.col] > 0) {
                                    this.startPos[0] = this.selected.col;
                                    this.startPos[1] = this.selected.row;
                                    this.targetPos[0] = this.cursor.col;
                                    this.targetPos[1] = this.cursor.row;
                                    this.path = this.findPath(this.startPos[1], this.startPos[0], this.targetPos[1], this.targetPos[0]);
                                    this.pathIndex = 0;
                                    if (this.tiles[this.selected.row][this.selected.col].allySlots[0] == this.selected.type) {
                                        this.tiles[this.selected.row][this.selected.col].allySlots[0] = -1;
                                    }

                                    if (this.tiles[this.selected.row][this.selected.col].allySlots[1] == this.selected.type) {
                                        this.tiles[this.selected.row][this.selected.col].allySlots[1] = -1;
                                    }

                                    this.setState((byte) 12);
                                }
                            } else {
                                // Left with column wrap-around (with 10 columns, column 0 goes to
                                // 9); the row then slides up past terrain-0 tiles, and if row 0 is
                                // still empty, down again. A column that is all terrain 0 leaves
                                // the cursor on its last row.
                                int row = this.cursor.row;
                                int col;

                                for (col = (this.cursor.col + this.cols - 1) % this.cols; this.tiles[row][col].terrain == 0 && row > 0; --row) {
                                }

                                while (this.tiles[row][col].terrain == 0 && row < this.rows - 1) {
                                    ++row;
                                }

                                this.cursor.moveTo(row, col);
                            }
                        } else {
                            // Right with wrap-around, using the same vertical search for a tile
                            // with terrain.
                            int row = this.cursor.row;
                            int col;

                            for (col = (this.cursor.col + 1) % this.cols; this.tiles[row][col].terrain == 0 && row > 0; --row) {
                            }

                            while (this.tiles[row][col].terrain == 0 && row < this.rows - 1) {
                                ++row;
                            }

                            this.cursor.moveTo(row, col);
                        }
                    } else {
                        // Up with row wrap-around; the column slides left past terrain-0 tiles,
                        // then right if needed.
                        int row = (this.cursor.row + this.rows - 1) % this.rows;
                        int col;

                        for (col = this.cursor.col; this.tiles[row][col].terrain == 0 && col > 0; --col) {
                        }

                        while (this.tiles[row][col].terrain == 0 && col < this.cols - 1) {
                            ++col;
                        }

                        this.cursor.moveTo(row, col);
                    }
                } else {
                    // Down with row wrap-around and the same horizontal search.
                    int row = (this.cursor.row + 1) % this.rows;
                    int col;

                    for (col = this.cursor.col; this.tiles[row][col].terrain == 0 && col > 0; --col) {
                    }

                    while (this.tiles[row][col].terrain == 0 && col < this.cols - 1) {
                        ++col;
                    }

                    this.cursor.moveTo(row, col);
                }
            } else if (this.state == 12) {
                if (this.selected.col == this.targetPos[0] && this.selected.row == this.targetPos[1]) {
                    if (this.tiles[this.selected.row][this.selected.col].allySlots[0] == -1) {
                        this.tiles[this.selected.row][this.selected.col].allySlots[0] = this.selected.type;
                    } else if (this.tiles[this.selected.row][this.selected.col].allySlots[1] == -1) {
                        this.tiles[this.selected.row][this.selected.col].allySlots[1] = this.selected.type;
                    }

                    // Recorded enemies start an encounter: an enemy-owned terrain-5 tile gives
                    // mode 2 or 5, others 1 or 4, switching at itemCount 2. The opponent is named
                    // after enemy slot 0, or slot 1 when slot 0 is empty.
                    if (this.tiles[this.selected.row][this.selected.col].enemySlots[0] != -1 || this.tiles[this.selected.row][this.selected.col].enemySlots[1] != -1) {
                        this.game.battleTerrain = this.tiles[this.selected.row][this.selected.col].terrain - 1;
                        if (this.tiles[this.selected.row][this.selected.col].terrain == 5 && this.tiles[this.selected.row][this.selected.col].owner == 2) {
                            if (this.game.saveData.itemCount < 2) {
                                this.game.battleMode = 2;
                            } else {
                                this.game.battleMode = 5;
                            }
                        } else if (this.game.saveData.itemCount < 2) {
                            this.game.battleMode = 1;
                        } else {
                            this.game.battleMode = 4;
                        }

                        if (this.tiles[this.selected.row][this.selected.col].enemySlots[0] != -1) {
                            this.game.opponentName = LevelData.unitNames[this.tiles[this.selected.row][this.selected.col].enemySlots[0]];
                        } else {
                            this.game.opponentName = LevelData.unitNames[this.tiles[this.selected.row][this.selected.col].enemySlots[1]];
                        }

                        return 8;
                    }

                    // An empty enemy-owned tile still starts an encounter, mode 0 or 3, with no
                    // opponent name.
                    if (this.tiles[this.selected.row][this.selected.col].owner == 2) {
                        this.game.battleTerrain = this.tiles[this.selected.row][this.selected.col].terrain - 1;
                        if (this.game.saveData.itemCount < 2) {
                            this.game.battleMode = 0;
                        } else {
                            this.game.battleMode = 3;
                        }

                        this.game.opponentName = "";
                        return 8;
                    }

                    // Healing on terrain 3 happens only when no encounter was started.
                    if (this.tiles[this.selected.row][this.selected.col].terrain == 3) {
                        this.selected.hp = 100;
                    }

                    // selectNextUnit sees the leader and switches to the automatic phase; setState
                    // then re-enters state 11.
                    this.selectNextUnit();
                    this.setState((byte) 11);
                } else if (this.selected.targetCol == -1 && this.selected.targetRow == -1) {
                    ++this.pathIndex;
                    if (this.pathIndex > this.path.size()) {
                        this.pathIndex = this.path.size();
                    }

                    short[] step = (short[]) this.path.elementAt(this.pathIndex - 1);
                    this.selected.moveTo(step[0], step[1]);
                }
            }

            return 1;
        }
    }

    /**
     * Draws a fixed 128-pixel-wide backdrop with a framed strip near the bottom, then every tile's
     * terrain image.
     */
    private void drawBoard() {
        this.game.graphics.setColor(53, 53, 55);
        this.game.graphics.fillRect(0, 0, 128, 100);
        this.game.graphics.setColor(0);
        this.game.graphics.fillRect(0, 94, 128, 44);
        this.game.graphics.setColor(222, 247, 239);
        this.game.graphics.fillRect(0, 94, 5, 43);
        this.game.graphics.fillRect(5, 94, 118, 4);
        this.game.graphics.fillRect(123, 94, 5, 44);
        this.game.graphics.fillRect(0, 123, 128, 5);

        for (int col = 0; col < this.cols; ++col) {
            for (int row = 0; row < this.rows; ++row) {
                Tile tile = this.tiles[row][col];
                int centerX = tileCenterX(col);
                int centerY = tileCenterY(row);
                // Terrains below 2 draw nothing. Ownership rewrites the stored terrain: terrain 2
                // held by side 2 becomes 4, and terrain 6 held by side 1 becomes 7. The change
                // persists, so drawStatus and the terrain tests elsewhere see the new value from
                // then on.
                if (tile.terrain - 2 >= 0) {
                    if (tile.owner == 1) {
                        if (tile.terrain - 2 == 0) {
                            tile.terrain = 2;
                        }

                        if (tile.terrain - 2 == 4) {
                            tile.terrain = 7;
                        }
                    }

                    if (tile.owner == 2) {
                        if (tile.terrain - 2 == 0) {
                            tile.terrain = 4;
                        }

                        if (tile.terrain - 2 == 4) {
                            tile.terrain = 6;
                        }
                    }

                    // Images are indexed by terrain - 2, so only terrains 2 to 7 are drawn, each
                    // centred on the tile centre.
                    this.game.graphics.drawImage(this.terrainImages[tile.terrain - 2], centerX - this.terrainImages[tile.terrain - 2].getWidth() / 2, centerY - this.terrainImages[tile.terrain - 2].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Tile centre in pixels: 40-pixel columns plus a 2-pixel margin, so column 3 is at 3 * 40 + 22
     * = 142.
     */
    public static int tileCenterX(int col) {
        return col * 40 + 20 + 2;
    }

    /**
     * Rows are 30 pixels, so row 2 is at 2 * 30 + 17 = 77.
     */
    public static int tileCenterY(int row) {
        return row * 30 + 15 + 2;
    }

    /**
     * Builds both sides from the level's setup rows, read as {type, col, row}. The leader gets
     * placement 0; other units get 1 on a terrain-5 tile and 2 elsewhere.
     */
    private void createUnits() {
        int[][] allySetup = LevelData.allySetups[this.game.levelIndex];
        this.allies = new Unit[allySetup.length];

        int index;
        int placement;
        for (index = 0; index < allySetup.length; ++index) {
            placement = 0;
            if (index != 0) {
                if (this.tiles[allySetup[index][2]][allySetup[index][1]].terrain == 5) {
                    placement = 1;
                } else {
                    placement = 2;
                }
            }

            // Allies are side 1 and take their last two arguments from saveData.skillA and skillB,
            // which the victory branch fills from the next level's leader setup entries [1] and
            // [2].
            this.allies[index] = new Unit(this, allySetup[index][0], placement, LevelData.unitClasses[allySetup[index][0]], LevelData.unitNames[allySetup[index][0]], 1, 100, 2, this.game.saveData.skillA, this.game.saveData.skillB);
        }

        int[][] enemySetup = LevelData.enemySetups[this.game.levelIndex];
        this.enemies = new Unit[enemySetup.length];

        for (index = 0; index < enemySetup.length; ++index) {
            if (this.tiles[enemySetup[index][2]][enemySetup[index][1]].terrain == 5) {
                placement = 1;
            } else {
                placement = 2;
            }

            // Enemies are side 2 and take their setup col and row as the last two arguments.
            this.enemies[index] = new Unit(this, enemySetup[index][0], placement, LevelData.unitClasses[enemySetup[index][0]], LevelData.unitNames[enemySetup[index][0]], 2, 100, 2, enemySetup[index][1], enemySetup[index][2]);
        }

    }

    /**
     * Rebuilds the grid for levelIndex. Each map cell holds seven values that are passed straight
     * to Tile. The width is taken from the first row, so every row must have the same length.
     */
    private void createTiles() {
        // Drops the old tiles before the grid is replaced.
        if (this.tiles != null) {
            for (int row = 0; row < this.tiles.length; ++row) {
                for (int col = 0; col < this.tiles[row].length; ++col) {
                    this.tiles[row][col] = null;
                }
            }
        }

        this.rows = LevelData.maps[this.game.levelIndex].length;
        this.cols = LevelData.maps[this.game.levelIndex][0].length;
        this.tiles = new Tile[this.rows][this.cols];

        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.cols; ++col) {
                this.tiles[row][col] = new Tile(LevelData.maps[this.game.levelIndex][row][col][0], LevelData.maps[this.game.levelIndex][row][col][1], LevelData.maps[this.game.levelIndex][row][col][2], LevelData.maps[this.game.levelIndex][row][col][3], LevelData.maps[this.game.levelIndex][row][col][4], LevelData.maps[this.game.levelIndex][row][col][5], LevelData.maps[this.game.levelIndex][row][col][6]);
            }
        }

        // The reach map is resized to match the new grid.
        this.moveCost = new byte[this.rows][this.cols];
    }

    /**
     * Loads terrain images by terrain - 2 (terrain 5 uses base.png) and five character images; a
     * failing load prints its trace and leaves that entry and every later one null.
     */
    public final void loadImages() {
        try {
            this.terrainImages[0] = Image.createImage("/batslg/fang.png");
            this.terrainImages[1] = Image.createImage("/batslg/gong.png");
            this.terrainImages[2] = Image.createImage("/batslg/fang.png");
            this.terrainImages[3] = Image.createImage("/batslg/base.png");
            this.terrainImages[4] = Image.createImage("/batslg/cun.png");
            this.terrainImages[5] = Image.createImage("/batslg/cun.png");

            for (int index = 0; index < 5; ++index) {
                this.charImages[index] = Image.createImage("/batslg/char" + index + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Cost of entering a tile; tiles off the map cost 100.
    private int tileCost(int row, int col) {
        int cost = 0;
        if (row < 0 || col < 0 || row >= this.rows || col >= this.cols) {
            cost = 100;
        } else {
            cost = this.tiles[row][col].cost;
        }

        return cost;
    }

    /**
     * Draw order: board, unit animations, cursor, failure overlay for state 8, status text,
     * sub-menu, pause panel, then the result text on top.
     */
    private void paint() {
        this.drawBoard();

        int index;
        for (index = 0; index < this.allies.length; ++index) {
            if (this.allies[index].hp > 0) {
                this.allies[index].animate();
            }
        }

        for (index = 0; index < this.enemies.length; ++index) {
            if (this.enemies[index].hp > 0) {
                this.enemies[index].animate();
            }
        }

        // The cursor is left alone while a unit walks in state 12 and in state 14.
        if (this.state != 14 && this.state != 12) {
            this.cursor.update();
        }

        switch (this.state) {
            // State 8 covers the screen with the failure text.
            case 8:
                this.game.graphics.setColor(0);
                this.game.graphics.fillRect(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
                this.game.graphics.setColor(16777215);
                this.game.graphics.drawString("任 务 失 败", UiStyle.screenWidth / 2, UiStyle.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }

        this.drawStatus();
        if (this.subMenuOpen) {
            // The sub-menu sits 40 pixels right of the scrolled origin, flips left if it would run
            // off the screen, and moves up when it would pass the bottom of the view; both
            // positions are clamped at 0.
            int listHeight = this.menuItems.size() * UiStyle.fontHeight + UiStyle.sizes[0] + UiStyle.sizes[1];
            int listX = 40 - this.scrollX;
            if (listX + this.menuWidth > UiStyle.screenWidth) {
                listX = -40 - this.menuWidth - this.scrollX;
                if (listX < 0) {
                    listX = 0;
                }
            }

            int listY = -this.scrollY;
            if (listY + listHeight > this.viewHeight) {
                listY = 30 - listHeight - 1 - this.scrollY;
                if (listY < 0) {
                    listY = 0;
                }
            }

            if (!this.locked) {
                // The highlight alternates between colors[0] and colors[1] every 6 frames.
                this.game.graphics.setColor(UiStyle.colors[(int) (this.game.frameCount / 6L) % 2]);
                this.game.graphics.fillRoundRect(listX + 7, listY + UiStyle.sizes[0] + UiStyle.fontHeight * this.menuIndex, this.menuWidth - 14, UiStyle.fontHeight, 4, 4);
            }

            this.game.graphics.setColor(16777215);

            for (int item = 0; item < this.menuItems.size(); ++item) {
                byte[] entry = (byte[]) this.menuItems.elementAt(item);
                this.game.graphics.drawString(this.menuLabels[entry[0]], listX + this.menuWidth / 2, listY + UiStyle.sizes[0] + item * UiStyle.fontHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (this.menuVisible) {
            // Sliding in from 128 with speed 10 and panelWidth 50: the panel passes 118 down to
            // 78, then 68 is past the rest point 76 and snaps to 75. Sliding out past the screen
            // edge hides the menu and clears the soft keys.
            if (this.slideSpeed == 0) {
                this.panelX = UiStyle.screenWidth - 2 - this.panelWidth;
            } else {
                this.panelX -= this.slideSpeed;
                if (this.panelX < UiStyle.screenWidth - 2 - this.panelWidth) {
                    this.panelX = UiStyle.screenWidth - 2 - this.panelWidth - 1;
                    this.slideSpeed = 0;
                } else if (this.panelX > UiStyle.screenWidth) {
                    this.slideSpeed = 0;
                    this.menuIndex = 0;
                    this.menuVisible = false;
                    this.game.setSoftKeys("", "");
                }
            }

            this.game.drawPanel(this.game.graphics, this.panelX, 2, this.panelWidth, this.menuHeight);
            this.game.graphics.setColor(16777215);

            for (index = 0; index < this.menuLabels.length; ++index) {
                TextRenderer.drawOutlinedString(this.game.graphics, 16777215, 0, this.menuLabels[index], this.panelX + this.panelWidth / 2 + 10, 2 + UiStyle.sizes[0] + (UiStyle.fontHeight + 2) * index, Graphics.TOP | Graphics.HCENTER);
            }

            // The red marker appears only once the panel has stopped moving.
            if (this.menuVisible && this.slideSpeed == 0) {
                this.game.graphics.setColor(255, 0, 0);
                this.game.graphics.fillRoundRect(73, (UiStyle.fontHeight + 3) * this.menuIndex - 4 + 2 + 16, 10, 10, 8, 8);
            }
        }

        // Defeat text wins over victory text when both apply.
        if (this.defeatFlag > 0) {
            this.game.graphics.setColor(19, 43, 227);
            this.game.graphics.drawString("任务失败", 64 - UiStyle.fontHeight * 2, 64 - UiStyle.fontHeight, Graphics.TOP | Graphics.LEFT);
        } else if (this.state == 9) {
            this.game.graphics.setColor(19, 43, 227);
            this.game.graphics.drawString("任务胜利", 64 - UiStyle.fontHeight * 2, 64 - UiStyle.fontHeight, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Bottom-left status for the cursor tile: an owner prefix plus a name for terrains 2, 3 and 4
     * (other terrains show only the prefix), then the names of living units on that tile, allies
     * first.
     */
    private void drawStatus() {
        this.game.graphics.setColor(16777215);
        String label = "";
        if (this.tiles[this.cursor.row][this.cursor.col].owner == 1) {
            label = "我方";
        } else if (this.tiles[this.cursor.row][this.cursor.col].owner == 2) {
            label = "敌方";
        }

        if (this.tiles[this.cursor.row][this.cursor.col].terrain == 2) {
            label = label + "飞船";
        } else if (this.tiles[this.cursor.row][this.cursor.col].terrain == 3) {
            label = label + "太空站";
        } else if (this.tiles[this.cursor.row][this.cursor.col].terrain == 4) {
            label = label + "行星";
        }

        this.game.graphics.drawString(label, 10, UiStyle.screenHeight - 26, Graphics.TOP | Graphics.LEFT);
        // The hint appears only on the leader's turn, over a reachable tile with nonzero terrain.
        if (this.state == 11 && !this.inAction && this.tiles[this.cursor.row][this.cursor.col].terrain > 0 && this.moveCost[this.cursor.row][this.cursor.col] > 0) {
            this.game.graphics.setColor(16357930);
            this.game.graphics.drawString("可到达", UiStyle.screenWidth - 10, UiStyle.screenHeight - 26, Graphics.TOP | Graphics.RIGHT);
        }

        String names = "";

        int index;
        for (index = 0; index < this.allies.length; ++index) {
            if (this.allies[index].hp > 0 && this.allies[index].col == this.cursor.col && this.allies[index].row == this.cursor.row) {
                names = names + this.allies[index].name + " ";
            }
        }

        for (index = 0; index < this.enemies.length; ++index) {
            if (this.enemies[index].hp > 0 && this.enemies[index].col == this.cursor.col && this.enemies[index].row == this.cursor.row) {
                names = names + this.enemies[index].name + " ";
            }
        }

        this.game.graphics.setColor(11522806);
        this.game.graphics.drawString(names, 10, UiStyle.screenHeight - 26 - UiStyle.fontHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * immediate shows the panel at its rest position at once. Otherwise a resting open menu starts
     * sliding out, an open menu in motion ignores the call, and a closed menu starts sliding in
     * from the current panelX.
     */
    private void toggleMenu(boolean immediate) {
        if (immediate) {
            this.menuVisible = true;
            this.game.setSoftKeys("确认", "返回");
            this.panelX = UiStyle.screenWidth - 2 - this.panelWidth;
            this.slideSpeed = 0;
            this.menuIndex = 0;
        } else if (this.menuVisible) {
            if (this.slideSpeed == 0) {
                this.slideSpeed = -10;
            }
        } else {
            this.menuVisible = true;
            this.game.setSoftKeys("确认", "返回");
            this.menuIndex = 0;
            this.slideSpeed = 10;
        }

    }

    /**
     * Painting always comes first, so the screen keeps updating while a transition or delay holds
     * back input.
     */
    public final byte update() {
        this.paint();
        if (this.game.transition > 0) {
            return 1;
        } else if (this.delay > 0) {
            // The delay closes the dialog on the frame it reaches 0.
            --this.delay;
            if (this.delay == 0) {
                this.game.dialogOpen = false;
            }

            return 1;
        } else {
            return this.handleInput();
        }
    }

    // Flood-fills the remaining movement points outward, never stepping back the way it came.
    private void spreadMoveCost(byte[][] costs, int row, int col, int points, int fromDirection) {
        // fromDirection names the exit that would lead straight back (0 left, 1 right, 2 up, 3
        // down), and exits[0..3] are up, down, left and right.
        int remaining;
        // A tile is written only when reached with more points than stored, which keeps the best
        // value and stops the recursion. A tile reached with exactly 0 points stays 0: with
        // moveRange 3, a neighbour of cost 1 stores 2, and a next tile of cost 2 leaves 0 and is
        // not marked.
        if (points > costs[row][col]) {
            costs[row][col] = (byte) points;
            if (fromDirection != 2 && this.tiles[row][col].exits[0] == 1 && (remaining = points - this.tileCost(row - 1, col)) >= 0) {
                this.spreadMoveCost(costs, row - 1, col, remaining, 3);
            }

            if (fromDirection != 3 && this.tiles[row][col].exits[1] == 1 && (remaining = points - this.tileCost(row + 1, col)) >= 0) {
                this.spreadMoveCost(costs, row + 1, col, remaining, 2);
            }

            if (fromDirection != 0 && this.tiles[row][col].exits[2] == 1 && (remaining = points - this.tileCost(row, col - 1)) >= 0) {
                this.spreadMoveCost(costs, row, col - 1, remaining, 1);
            }

            if (fromDirection != 1 && this.tiles[row][col].exits[3] == 1 && (remaining = points - this.tileCost(row, col + 1)) >= 0) {
                this.spreadMoveCost(costs, row, col + 1, remaining, 0);
            }

        }
    }

    // Walks back from the target towards the start along the highest remaining movement points.
    private Vector findPath(int startRow, int startCol, int row, int col) {
        // Entries are {row, col}; a path is built by recursing towards the start and appending
        // each step on the way out, so the start comes first.
        short[] step = new short[]{(short) row, (short) col};
        Vector result = null;
        // Base case: the start tile alone.
        if (startRow == row && startCol == col) {
            Vector single = new Vector();
            single.addElement(step);
            return single;
        } else {
            byte left = 0;
            byte right = 0;
            byte up = 0;
            byte down = 0;
            // Only neighbours reachable through this tile's open exits count; others stay at 0.
            if (col > 0 && this.tiles[row][col].exits[2] == 1) {
                left = this.moveCost[row][col - 1];
            }

            if (col < this.cols - 1 && this.tiles[row][col].exits[3] == 1) {
                right = this.moveCost[row][col + 1];
            }

            if (row > 0 && this.tiles[row][col].exits[0] == 1) {
                up = this.moveCost[row - 1][col];
            }

            if (row < this.rows - 1 && this.tiles[row][col].exits[1] == 1) {
                down = this.moveCost[row + 1][col];
            }

            int max;
            // Moves to the neighbour with the most points left, which is the one closer to the
            // start; ties prefer left, then right, up and down.
            if ((max = Math.max(Math.max(left, right), Math.max(up, down))) == left) {
                result = this.findPath(startRow, startCol, row, col - 1);
            } else if (max == right) {
                result = this.findPath(startRow, startCol, row, col + 1);
            } else if (max == up) {
                result = this.findPath(startRow, startCol, row - 1, col);
            } else if (max == down) {
                result = this.findPath(startRow, startCol, row + 1, col);
            }

            result.addElement(step);
            return result;
        }
    }

    /**
     * Marks every unit ready for a new round, dead ones included; selectNextUnit skips those by
     * their hp.
     */
    private void readyAllUnits() {
        for (int index = 0; index < this.enemies.length; ++index) {
            this.enemies[index].ready = true;
        }

        for (int index = 0; index < this.allies.length; ++index) {
            this.allies[index].ready = true;
        }

    }

    /**
     * Releases both image arrays and asks for a garbage collection.
     */
    private void releaseImages() {
        for (int index = 0; index < this.terrainImages.length; ++index) {
            this.terrainImages[index] = null;
        }

        for (int index = 0; index < this.charImages.length; ++index) {
            this.charImages[index] = null;
        }

        System.gc();
    }
}
