/*
 * Drives the player in a battle. update turns held keys into a facing mask and an action state,
 * moves and clamps the position, pushes it out of obstacles, and damages and knocks back monsters
 * that the attack box overlaps. animate steps through the current state's frame sequence, showing
 * each entry for two calls, then ends or loops the state and rebuilds the body box (selected) and
 * attack box (cursor) from the frame tables. render draws that frame. update tests hits against
 * cursor and selected as animate last placed them. Health is held in offset, its full value in
 * score, damage per hit in ticks, and the special-attack charge in hits.
 */
package rpg.battle;

/**
 * The player in a battle. update reads input, moves, collides and lands hits. animate advances the
 * state animation and places the hit boxes. render draws the current frame.
 */
public final class Player extends GameState {

    // Per frame: source x, y, width, height, anchor x, anchor y, then the body box x, y, width, height
    static final int[][] frameRects = {
        {0, 0, 29, 49, 11, 49, 7, 9, 15, 34},
        {29, 0, 29, 49, 12, 43, 7, 12, 15, 34},
        {58, 0, 29, 49, 9, 42, 7, 11, 15, 34},
        {87, 0, 29, 49, 12, 43, 7, 10, 15, 34},
        {116, 0, 29, 49, 15, 42, 7, 12, 15, 34},

        {0, 0, 35, 79, 25, 42, 0, 0, 0, 0},
        {35, 0, 51, 79, 40, 40, 3, 23, 28, 21},
        {86, 0, 68, 79, 35, 43, 11, 46, 58, 20},
        {154, 0, 57, 79, 13, 55, 30, 0, 27, 56},
        {211, 0, 58, 79, 10, 53, 0, 0, 0, 0},
        {269, 0, 48, 79, 10, 57, 0, 0, 0, 0},
        {317, 0, 43, 79, 10, 57, 0, 0, 0, 0},

        {0, 0, 41, 47, 8, 47, 10, 7, 15, 34},
        {41, 0, 41, 47, 16, 41, 6, 9, 15, 34},
        {82, 0, 41, 47, 8, 43, 6, 9, 15, 34},
        {123, 0, 41, 47, 16, 42, 8, 11, 15, 34},
        {164, 0, 41, 47, 10, 42, 7, 11, 15, 34},

        {0, 0, 64, 68, 16, 36, 0, 0, 0, 0},
        {64, 0, 64, 68, 16, 39, 0, 0, 0, 0},
        {128, 0, 64, 68, 19, 41, 0, 0, 0, 0},
        {192, 0, 64, 68, 37, 52, 0, 0, 19, 52},
        {256, 0, 64, 68, 31, 66, 0, 0, 0, 0},
        {320, 0, 64, 68, 17, 56, 0, 0, 0, 0},
        {384, 0, 64, 68, 17, 53, 0, 0, 0, 0},

        {0, 0, 27, 46, 13, 46, 6, 9, 15, 34},
        {27, 0, 27, 46, 7, 42, 7, 10, 15, 34},
        {54, 0, 27, 46, 10, 40, 6, 7, 15, 34},
        {81, 0, 27, 46, 13, 42, 5, 8, 15, 34},
        {108, 0, 27, 46, 12, 40, 6, 8, 15, 34},

        {0, 0, 39, 80, 10, 41, 0, 0, 0, 0},
        {39, 0, 58, 80, 10, 57, 21, 0, 27, 13},
        {97, 0, 58, 80, 10, 80, 5, 0, 44, 18},
        {155, 0, 74, 80, 38, 65, 0, 0, 68, 17},
        {229, 0, 58, 80, 38, 69, 0, 0, 0, 0},
        {287, 0, 59, 80, 39, 59, 0, 0, 0, 0},
        {346, 0, 59, 80, 39, 54, 0, 0, 0, 0},

        {0, 0, 30, 54, 5, 52, 4, 12, 18, 35},
        {30, 0, 29, 54, 5, 48, 7, 12, 18, 35},

        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {64, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {128, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {192, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {256, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {320, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {384, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {448, 0, 64, 70, 31, 53, 0, 0, 64, 70},
    };

    // Frame sequence of each action state
    private static final byte[][] stateFrames = {
        {0},
        {1, 2, 3, 4},
        {5, 6, 7, 8, 9, 10, 11},
        {5, 6, 7, 8, 9, 10, 11},
        {5, 6, 7, 8, 9, 10, 11},
        {5, 6, 7, 8, 9, 10, 11},
        {5, 6, 7, 8, 9, 10, 11},
        {5, 5, 5},
        {0},
        {12},
        {-1, 12, -1, 12, -1},
        {-1},
        {5, 6, 7, 8, 9, 10, 11},
        {5, 5},
        {13, 14, 15, 16, 17, 18, 19, 20, 20, 20, 20, 20, 20}
    };

    /**
     * Base size of the special attack area. update widens it by 10 and shortens it by 30, so the
     * area is 74 by 71 pixels, starting 32 left of and 59 above the position.
     */
    static final int[] attackBox = {64, 101};

    // Per direction group (0 facing down, 1 facing sideways, 2 facing up) and frame:
    // {frameIndex, attackOffsetX, attackOffsetY, attackWidth, attackHeight}
    static final int[][][] frameOffsets = {
        {
          {0, 0, -1000, 0, 0}, {1, 0, -1000, 0, 0}, {2, 0, -1000, 0, 0}, {3, 0, -1000, 0, 0}, {4, 0, -1000, 0, 0},
          {5, 0, 16, 19, 18}, {6, 0, 18, 40, 43}, {7, 0, 46, 69, 33}, {8, 25, 0, 32, 70},
          {9, 22, 0, 34, 31}, {10, 19, 0, 28, 23}, {11, 20, 0, 23, 23},
          {36, 0, -1000, 0, 0}, {38, 0, -1000, 0, 0}, {39, 0, -1000, 0, 0}, {40, 0, -1000, 0, 0},
          {41, 0, -1000, 0, 0}, {42, 0, -1000, 0, 0}, {43, 0, -1000, 0, 0}, {44, 0, -1000, 0, 0}, {45, 0, -1000, 0, 0}
        },
        {
          {12, 0, -1000, 0, 0}, {13, 0, -1000, 0, 0}, {14, 0, -1000, 0, 0}, {15, 0, -1000, 0, 0}, {16, 0, -1000, 0, 0},
          {17, 19, 52, 14, 12}, {18, 23, 50, 14, 12}, {19, 19, 49, 12, 19}, {20, 0, 16, 24, 52},
          {21, 10, 0, 60, 29}, {22, 45, 11, 24, 25}, {23, 46, 10, 18, 26},
          {36, 0, -1000, 0, 0}
        },
        {
          {24, 0, -1000, 0, 0}, {25, 0, -1000, 0, 0}, {26, 0, -1000, 0, 0},
          {27, 0, -1000, 0, 0}, {28, 0, -1000, 0, 0}, {29, 21, 47, 19, 22}, {30, 19, 23, 40, 40}, {31, 0, 0, 52, 34},
          {32, 0, 9, 61, 39}, {33, -2, 9, 52, 40}, {34, 0, 20, 29, 30}, {35, 0, 25, 23, 24},
          {37, 0, -1000, 0, 0}
        },
    };

    /**
     * Special-attack charge. Each landed normal hit adds one, up to maxHits, and while in state 12
     * animate drains one per call.
     */
    int hits;
    /**
     * Charge the 32768 key needs before it is checked.
     */
    int maxHits;
    /**
     * Pixels moved per update while a direction key is held. A vertical and a horizontal key can
     * combine, so a diagonal step moves 6 across and 4 down or up.
     */
    int speedX = 6;
    int speedY = 4;
    /**
     * Counts update calls in state 7. On every tenth call the scene gets player action 1 and the
     * count restarts.
     */
    int counter;
    int spare;

    public Player(BattleScene scene) {
        // Replaced below by nine times gold.score, so 70 does not survive construction.
        maxHits = 70;
        counter = 0;

        renderer = scene;
        // Health and its full value both start from gold.mode. respawn refills offset from score,
        // and a continue refills it from gold.mode again.
        score = offset = renderer.game.gold.mode;
        // Damage per normal hit. The special attack deals ticks*3/2.
        ticks = renderer.game.gold.power;
        maxHits = renderer.game.gold.score * 9;

        // State 14 plays the entry sequence. update ignores input until animate finishes it and
        // switches to idle state 0.
        setState((byte) 14);
    }

    /**
     * Stores the direction mask built by update and converts it to a facing in maxLives. Vertical
     * bits are tested first, so up plus left (mask 10) gives facing 4. Only idle state 0 becomes
     * walking state 1, so a swing already running is not interrupted.
     */
    private void applyInput(byte direction) {
        this.mode = direction;
        // Refilled to 3 on every update. animate counts it down by one per call.
        stage = 3;

        // With no key held, only walking drops back to idle. Facing keeps its last value, so the
        // next attack still points the same way.
        if (this.mode == 0) {
            if (flag == 1) {
                setState((byte) 0);
            }
            return;
        }

        // Bit 2 comes from the up keys and maps to facing 4. Bits 4, 8 and 16 map to 8, 1 and 2
        // below.
        if ((this.mode & 2) == 2) {
            maxLives = 4;
            if (flag == 0) {
                setState((byte) 1);
            }
        } else if ((this.mode & 4) == 4) {
            maxLives = 8;
            if (flag == 0) {
                setState((byte) 1);
            }
        } else if ((this.mode & 8) == 8) {
            maxLives = 1;
            if (flag == 0) {
                setState((byte) 1);
            }
        } else if ((this.mode & 16) == 16) {
            maxLives = 2;
            if (flag == 0) {
                setState((byte) 1);
            }
        } else {
            if (flag == 0) {
                setState((byte) 1);
            }
        }
    }

    /**
     * Starts a state at the first entry of its frame sequence. turn 2 makes animate load that
     * frame on its next call and hold it for two calls. tiles is the combo count read by update:
     * states 2, 3 and 4 raise it, and finishers 5 and 6 clear it. For example, six attack presses
     * from tiles 0 run states 2, 3, 3, 4, 4, then 6, which leaves tiles at 0.
     */
    public final void setState(byte state) {
        flag = state;
        turn = 2;
        level = 0;

        if (flag == 2 || flag == 3 || flag == 4) {
            tiles++;
        } else if (flag == 5 || flag == 6) {
            tiles = 0;
        } else if (flag == 7 || flag == 13 || flag == 14) {
            maxLives = 8;
        }
    }

    /**
     * Runs one tick of player logic. It returns early during the entry state, once offset is zero
     * or below, while lives is above zero, and in state 7. Otherwise it reads keys, moves,
     * resolves obstacles, updates the camera, then resolves hits.
     */
    public final void update() {
        if (flag == 14) {
            return;
        }

        if (offset <= 0) {
            return;
        }

        if (lives > 0) {
            // lives is a freeze counter. Ending states 3 or 4 sets it to 1, ending 5 or 6 sets 3,
            // and ending the special sets 2; each skips that many updates.
            lives--;
            return;
        }

        if (flag == 7) {
            counter++;
            if (counter == 10) {
                counter = 0;
                renderer.setPlayerAction(1);
            }
            return;
        }

        // Up excludes down and left excludes right, with up and left winning when both keys of a
        // pair are held. Each direction accepts either of two key codes.
        int deltaX = 0;
        int deltaY = 0;
        byte directionMask = 0;

        if (renderer.game.checkKey(1024, false) || renderer.game.checkKey(4, false)) {
            deltaY = -speedY;
            directionMask = 2;
        } else if (renderer.game.checkKey(16384, false) || renderer.game.checkKey(256, false)) {
            deltaY = speedY;
            directionMask = 4;
        }

        if (renderer.game.checkKey(2048, false) || renderer.game.checkKey(16, false)) {
            deltaX = -speedX;
            directionMask |= 8;
        } else if (renderer.game.checkKey(8192, false) || renderer.game.checkKey(64, false)) {
            deltaX = speedX;
            directionMask |= 16;
        }

        // Action keys are ignored in state 12 and checked in priority order, so at most one action
        // starts per update. Movement below still runs.
        if (flag != 12) {
            if (renderer.game.checkKey(512, false)) {
                // Attacks start only from idle or walking, so a held key does not restart a swing
                // in progress.
                if (flag == 0 || flag == 1) {
                    // A combo count of 3 or more gives finisher 5, which clears tiles. Below 3
                    // this key gives state 3, which adds one.
                    if (tiles >= 3) {
                        setState((byte) 5);
                        renderer.game.checkKey(512, true);
                    } else {
                        setState((byte) 3);
                    }
                }
            } else if (renderer.game.checkKey(65536, false)) {
                // Opens the menu at entry 0 and copies game.base into game.saved.
                renderer.setMenuOpen(true);
                renderer.game.menu.open = true;
                renderer.game.menuIndex = 0;
                renderer.game.saved = renderer.game.base;
            } else if (renderer.game.checkKey(4096, false) || renderer.game.checkKey(32, false)) {
                if (flag == 0 || flag == 1) {
                    // The combo count picks the swing: 0 gives state 2, 1 or 2 give 3, 3 or 4 give
                    // 4, and 5 or more give finisher 6.
                    if (tiles >= 5) {
                        setState((byte) 6);
                        renderer.game.checkKey(4096, true);
                        renderer.game.checkKey(32, true);
                    } else if (tiles >= 3) {
                        setState((byte) 4);
                    } else if (tiles >= 1) {
                        setState((byte) 3);
                    } else {
                        setState((byte) 2);
                    }
                }
            } else if (hits == maxHits && renderer.game.checkKey(32768, true)) {
                // The && means key 32768 is checked here only once the charge equals maxHits
                // exactly.
                renderer.setPlayerAction(0);
            }
        }

        // Runs every update, even with no key held, so walking stops as soon as the keys are
        // released.
        applyInput(directionMask);

        // Horizontal Movement & Boundaries
        startX += deltaX;
        // Keeps x between 10 and mapWidth-10. The upper clamp runs second, so it wins on a map
        // narrower than 20.
        if (startX < 10) {
            startX = 10;
        }
        if (startX > renderer.mapWidth - 10) {
            startX = renderer.mapWidth - 10;
        }

        // Vertical Movement & Boundaries
        startY += deltaY;
        // The vertical range is 20 to mapHeight-2.
        if (startY < 20) {
            startY = 20;
        }
        if (startY > renderer.mapHeight - 2) {
            startY = renderer.mapHeight - 2;
        }

        // Push the player out of obstacles
        for (int i = 0; i < renderer.items.size(); i++) {
            // The foot box is 20 by 8 around the position. The overlap is resolved along the axis
            // of greater separation, after subtracting 10 from the horizontal distance. At dx 30,
            // dy 5, 20 > 5 moves the player sideways; at dx 12, dy 5, it moves vertically. The
            // player is placed half the item's box plus the foot half-size away, e.g. item x 100,
            // width 40, player on the right gives x 130.
            Enemy item = (Enemy) renderer.items.elementAt(i);
            if (Gfx.intersects(item.selected, new Rect(startX - 10, startY - 4, 20, 8))) {
                if (Math.abs(startX - item.startX) - 10 > Math.abs(startY - item.startY)) {
                    if (startX > item.startX) {
                        startX = item.startX + item.selected.width / 2 + 10;
                    } else {
                        startX = item.startX - item.selected.width / 2 - 10;
                    }
                } else {
                    if (startY > item.startY) {
                        startY = item.startY + item.selected.height / 2 + 4;
                    } else {
                        startY = item.startY - item.selected.height / 2 - 4;
                    }
                }
            }
        }

        // The camera follows the settled position before any step forward from a hit is added.
        renderer.updateCamera();
        boolean isAttacking = false;

        // Combat & Hitbox Evaluation
        for (int i = 0; i < renderer.monsters.size(); i++) {
            // Monsters at zero or below are skipped. A normal hit needs the attack box to overlap
            // the monster's body and the positions to be less than 30 apart vertically. Non-attack
            // frames use a size-0 box with a -1000 y offset, far above the player.
            BattleEnemy monster = (BattleEnemy) renderer.monsters.elementAt(i);
            if (monster.offset <= 0) {
                continue;
            }

            // Special attack hits everything in a wide area around the player
            if (flag == 12) {
                // Integer damage: ticks 10 deals 15, ticks 1 deals 1. The special does not add to
                // hits.
                if (Gfx.intersects(new Rect(startX - 27 - 5, startY - 59, attackBox[0] + 10, attackBox[1] - 30), monster.selected)) {
                    monster.offset -= ticks * 3 / 2;

                    // Knockback is 4 pixels away from the player on each axis, and none on an axis
                    // where the positions are equal.
                    if (monster.startY > startY) {
                        monster.startY += 4;
                    } else if (monster.startY < startY) {
                        monster.startY -= 4;
                    }

                    if (monster.startX > startX) {
                        monster.startX += 4;
                    } else if (monster.startX < startX) {
                        monster.startX -= 4;
                    }

                    if (monster.offset < 0) {
                        monster.offset = 0;
                    }

                    monster.setState((byte) 9);
                    isAttacking = true;
                }
                // The special attack never reaches the normal hit code below.
                continue;
            }

            // Normal attacks use the attack box of the current frame
            if (Math.abs(startY - monster.startY) < 30 && Gfx.intersects(cursor, monster.selected)) {
                // States 2 and 3 push the monster 4 pixels vertically or 6 horizontally, in the
                // facing direction. Each hit takes ticks from the monster and adds one charge.
                if (flag == 2) {
                    monster.offset -= ticks;
                    hits++;

                    if ((maxLives & 4) == 4) {
                        monster.startY -= 4;
                    } else if ((maxLives & 8) == 8) {
                        monster.startY += 4;
                    } else if ((maxLives & 2) == 2) {
                        monster.startX += 6;
                    } else {
                        monster.startX -= 6;
                    }
                } else if (flag == 3) {
                    monster.offset -= ticks;
                    hits++;

                    if ((maxLives & 4) == 4) {
                        monster.startY -= 4;
                    } else if ((maxLives & 8) == 8) {
                        monster.startY += 4;
                    } else if ((maxLives & 2) == 2) {
                        monster.startX += 6;
                    } else {
                        monster.startX -= 6;
                    }
                } else if (flag == 4 || flag == 5 || flag == 6) {
                    // States 4, 5 and 6 push harder, 5 vertically or 7 horizontally.
                    monster.offset -= ticks;
                    hits++;

                    if ((maxLives & 4) == 4) {
                        monster.startY -= 5;
                    } else if ((maxLives & 8) == 8) {
                        monster.startY += 5;
                    } else if ((maxLives & 2) == 2) {
                        monster.startX += 7;
                    } else {
                        monster.startX -= 7;
                    }
                }

                // Turn the monster to face the player
                if ((maxLives & 4) == 4) {
                    // The monster's facing is set opposite to the player's: 4 becomes 8, 8 becomes
                    // 4, 2 becomes 1, and any other value gives 2.
                    monster.maxLives = 8;
                } else if ((maxLives & 8) == 8) {
                    monster.maxLives = 4;
                } else if ((maxLives & 2) == 2) {
                    monster.maxLives = 1;
                } else {
                    monster.maxLives = 2;
                }

                if (monster.offset < 0) {
                    monster.offset = 0;
                }
                // The cap lets the charge sit at exactly maxHits, which the key check in the
                // action step requires.
                if (hits > maxHits) {
                    hits = maxHits;
                }

                // State 9 is set on the monster for every overlap, whether or not its offset
                // reached zero.
                monster.setState((byte) 9);
                isAttacking = true;
            }
        }

        // Step forward after a hit unless an obstacle is in the way
        if (isAttacking) {
            // The step is pushMultiplier pixels vertically or twice that horizontally. That is 2
            // or 4 for states 2 and 3, and 3 or 6 for states 4, 5, 6 and the special.
            int pushMultiplier = 2;
            if (flag == 4 || flag == 5 || flag == 6 || flag == 12) {
                pushMultiplier = 3;
            }

            boolean isBlocked = false;
            for (int i = 0; i < renderer.items.size(); i++) {
                Enemy item = (Enemy) renderer.items.elementAt(i);
                // Uses the same foot box as the obstacle push. Any overlap cancels the step
                // instead of resolving it.
                if (Gfx.intersects(item.selected, new Rect(startX - 10, startY - 4, 20, 8))) {
                    isBlocked = true;
                    break;
                }
            }

            if (!isBlocked) {
                if ((maxLives & 4) == 4) {
                    startY -= 2 * pushMultiplier / 2;
                } else if ((maxLives & 8) == 8) {
                    startY += 2 * pushMultiplier / 2;
                } else if ((maxLives & 2) == 2) {
                    startX += 4 * pushMultiplier / 2;
                } else {
                    startX -= 4 * pushMultiplier / 2;
                }
            }
        }
    }

    /**
     * Does nothing while renderer.phase is not 0. Each sequence entry lasts two calls: at turn 2
     * the frame number is loaded into delay, and the next call moves on. State 14 has 13 entries,
     * so it lasts 26 calls.
     */
    public final void animate() {
        if (renderer.phase != 0) {
            return;
        }

        // When timer runs down to zero, the combo count is cleared, so the next attack starts
        // again from state 2.
        if (timer > 0) {
            timer--;
            if (timer == 0) {
                tiles = 0;
            }
        }

        if (stage > 0) {
            stage--;
        }

        if (turn > 0) {
            if (turn == 2) {
                delay = stateFrames[flag][level];
            }

            turn--;
            // A finished sequence ends or loops its state below.
            if (turn == 0 && level < stateFrames[flag].length - 1) {
                level++;
                turn = 2;
            } else if (turn == 0) {
                // The entry state releases both stateIcons after its last frame, since in this
                // file only render's state 14 branch draws them.
                if (flag == 14) {
                    delay = 0;
                    renderer.stateIcons[1] = renderer.stateIcons[0] = null;
                    System.gc();
                    setState((byte) 0);
                } else if (flag == 2) {
                    delay = 0;
                    setState((byte) 0);
                } else if (flag == 3 || flag == 4) {
                    delay = 0;
                    lives = 1;
                    setState((byte) 0);
                } else if (flag == 5 || flag == 6) {
                    delay = 0;
                    lives = 3;
                    setState((byte) 0);
                } else if (flag == 9) {
                    // At the end of the hit state: with offset left, the player idles. With none
                    // left, a continue refills offset and calls gold.reset(). Without continues,
                    // menu entry 0 is selected.
                    if (offset > 0) {
                        delay = 0;
                        setState((byte) 0);
                    } else if (renderer.game.gold.continues > 0) {
                        renderer.game.gold.continues--;
                        // A continue restores offset and stands the player up again.
                        offset = renderer.game.gold.mode;
                        renderer.game.gold.reset();
                        setState((byte) 0);
                    } else {
                        renderer.game.menu.select(0);
                    }
                } else if (flag != 11 && flag != 10) {
                    // Other states loop from their first entry. States 10 and 11 stop on their
                    // last entry, which is -1, so the player stays hidden.
                    level = 0;
                    turn = 2;
                }
            }
        }

        // Boxes are rebuilt only for a visible frame; delay -1 keeps the previous boxes.
        if (delay >= 0) {
            int group = 0;

            // Direction mask:
            // Bit 1 (value 2) means East (Right).
            // Bit 0 (value 1) means West (Left).
            // Bit 2 (value 4) means North (Up).
            // Bit 3 (value 8) means South (Down).
            if ((maxLives & 2) == 2 || (maxLives & 1) == 1) {
                group = 1; // Left / Right
            } else if ((maxLives & 4) == 4) {
                group = 2; // Up
            }

            // delay indexes the group's frameOffsets table, and its first column picks the
            // frameRects row.
            int[] bounds = frameRects[frameOffsets[group][delay][0]];

            // Facing right mirrors the box around the position: x is startX + anchorX - bodyX -
            // bodyWidth. For row 12 (anchor 8, body x 10, width 15) that gives startX - 17 facing
            // right and startX + 2 otherwise. Both sit at startY - 40 with size 15 by 34.
            if ((maxLives & 2) == 2) {
                selected.set(startX + bounds[4] - bounds[6] - bounds[8], startY - bounds[5] + bounds[7], bounds[8], bounds[9]);
                // The attack box is mirrored the same way, using the frameOffsets x offset and
                // width.
                cursor.set(startX + bounds[4] - frameOffsets[group][delay][1] - frameOffsets[group][delay][3], startY - bounds[5] + frameOffsets[group][delay][2], frameOffsets[group][delay][3], frameOffsets[group][delay][4]);
            } else {
                selected.set(startX - bounds[4] + bounds[6], startY - bounds[5] + bounds[7], bounds[8], bounds[9]);
                cursor.set(startX - bounds[4] + frameOffsets[group][delay][1], startY - bounds[5] + frameOffsets[group][delay][2], frameOffsets[group][delay][3], frameOffsets[group][delay][4]);
            }
        }

        // In state 10, gold counts animate calls. At 19 the scene's difficulty counter drops by
        // one; at 0 the player switches to state 11 with the fail dialog, otherwise it respawns.
        if (flag == 10) {
            gold++;
            if (gold == 19) {
                if (--renderer.difficulty == 0) {
                    // The old dialog image reference is dropped before the fail image is loaded.
                    renderer.defeatTimer = 1;
                    renderer.dialogImage = null;
                    System.gc();
                    setState((byte) 11);
                    try {
                        renderer.dialogImage = nurturanceMID.loadImage("/battle/fail.png");
                    } catch (Exception e) {
                        // A missing image leaves the dialog empty
                    }
                    return;
                } else {
                    respawn();
                }
            }
        } else if (flag == 12 && --hits <= 0) {
            // While in state 12 the charge drains one per call, so a full charge with gold.score 5
            // (45) lasts 45 calls. Afterwards the player idles, and update is frozen for two
            // calls.
            hits = 0;
            setState((byte) 0);
            lives = 2;
            renderer.collectGarbage();
        }
    }

    /**
     * Draws at position minus the frame anchor minus the camera. Nothing is drawn for delay -1.
     */
    public final void render() {
        if (delay < 0) {
            return;
        }

        int group = 0;
        int[] frame = frameRects[frameOffsets[group][delay][0]];

        int shakeX = 0;
        int shakeY = 0;

        // The entry state draws from stateIcons[0] using frame rows 38 to 45. Frame 20 is shown at
        // sequence entries 7 to 12, and on it a 34 by 35 cell from stateIcons[1] is overlaid,
        // moving 34 pixels per entry: entry 7 uses x 0 and entry 12 uses x 170.
        if (flag == 14) {
            if (delay > 12) {
                Gfx.drawRegion(renderer.game.graphics, renderer.stateIcons[0], frame[0], frame[1], startX - frame[4] - renderer.cameraX, startY - frame[5] - renderer.cameraY, frame[2], frame[3]);
                if (delay == 20) {
                    Gfx.drawRegion(renderer.game.graphics, renderer.stateIcons[1], (level - 7) * 34, 0, startX - frame[4] - renderer.cameraX + 24, startY - frame[5] - renderer.cameraY + 3, 34, 35);
                }
            }
            return;
        }

        // Pick the sprite group for the facing direction
        if ((maxLives & 2) == 2 || (maxLives & 1) == 1) {
            group = 1; // Right / Left
            frame = frameRects[frameOffsets[1][delay][0]];
        } else if ((maxLives & 4) == 4) {
            group = 2; // Up
            frame = frameRects[frameOffsets[2][delay][0]];
        }

        // Frame 12 is the single frame of hit state 9. It is drawn with renderer.charSprite
        // instead of charSprites.
        if (delay == 12) {
            group = 3; // Uses the single extra sprite
        }

        // Each axis shakes by 1 pixel. nextInt()%2 is -1 for odd negative values, which also gives
        // +1, so -1 comes only from even numbers.
        if (flag == 9) {
            shakeX = renderer.game.random.nextInt() % 2 == 0 ? -1 : 1;
            shakeY = renderer.game.random.nextInt() % 2 == 0 ? -1 : 1;
        }

        // Facing right uses transform 2 and other facings use 0, matching the mirrored boxes in
        // animate. Sprites are indexed by group and frame number.
        if ((maxLives & 2) == 2) {
            if (group != 3) {
                renderer.charSprites[group][delay].setTransform(2);
                renderer.charSprites[group][delay].setPosition(startX - frame[4] + shakeX - renderer.cameraX, startY - frame[5] + shakeY - renderer.cameraY);
                renderer.charSprites[group][delay].paint(renderer.game.graphics);
            } else {
                renderer.charSprite.setTransform(2);
                renderer.charSprite.setPosition(startX - frame[4] + shakeX - renderer.cameraX, startY - frame[5] + shakeY - renderer.cameraY);
                renderer.charSprite.paint(renderer.game.graphics);
            }
        } else {
            if (group != 3) {
                renderer.charSprites[group][delay].setTransform(0);
                renderer.charSprites[group][delay].setPosition(startX - frame[4] + shakeX - renderer.cameraX, startY - frame[5] + shakeY - renderer.cameraY);
                renderer.charSprites[group][delay].paint(renderer.game.graphics);
            } else {
                renderer.charSprite.setTransform(0);
                renderer.charSprite.setPosition(startX - frame[4] + shakeX - renderer.cameraX, startY - frame[5] + shakeY - renderer.cameraY);
                renderer.charSprite.paint(renderer.game.graphics);
            }
        }
    }

    /**
     * Restores full health from score, clears the charge and the state 10 counter, and idles. The
     * player is placed at cameraX + 70 and y 155.
     */
    private void respawn() {
        offset = score;
        hits = 0;
        gold = 0;
        setState((byte) 0);
        startX = renderer.cameraX + 70;
        startY = 155;
    }
}
