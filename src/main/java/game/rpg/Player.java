/*
 * Runs the player character in a battle screen: it reads keys, moves and clamps the player, starts
 * attacks, and applies damage, knockback and facing to each living enemy in screen.enemies. It
 * also steps the animation, keeps the body area and hitbox rectangles in step with the current
 * frame, and draws the frame image relative to the screen view. update handles input and combat,
 * animate advances frames and timers and picks the follow-up state when a sequence ends, and draw
 * renders the result. setState is the single entry into a new state: it resets the frame counters
 * and, except for state 14, calls animate at once so the first frame and rectangles are ready. The
 * state number indexes animSequences. animFrame indexes frameOffsets, which in turn points into
 * frameTable, and the same frame data drives both the collision rectangles and the drawing.
 */
package game.rpg;

public final class Player extends Sprite
{
    /**
     * Gauge that goes up by one for each enemy hit in states 2 to 6 and is capped at maxHits.
     * While the player is in state 12, animate lowers it by one per call. When it equals maxHits,
     * the 32768 key triggers screen.setPlayerAction(1).
     */
    int hitCount;

    /**
     * The constructor always replaces this starting value with nine times saveData.attack.
     */
    int maxHits = 70;

    /**
     * Pixels added to posX per update while a left or right key is held; a diagonal move applies
     * both this and verticalStep.
     */
    int horizontalStep = 6;

    int verticalStep = 4;

    /**
     * Counts updates spent in state 7; it wraps to 0 at 10.
     */
    int idleCounter = 0;

    int fallSpeed;

    /**
     * Each row gives the image arguments for drawImageClipped in [0] to [3], the anchor in [4] and
     * [5] (subtracted from posX and posY), the offset of the body area from the anchor in [6] and
     * [7], and the area's width and height in [8] and [9].
     */
    static final int[][] frameTable = {
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 16, 33, 16, 33, 6, 9, 13, 28},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 39, 34, 35, 34, 22, 38, 31, 30},
        {0, 0, 16, 33, 5, 33, 4, 8, 13, 30},
        {0, 0, 16, 33, 5, 33, 4, 8, 13, 30},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70},
        {0, 0, 64, 70, 31, 53, 0, 0, 64, 70}
    };

    /**
     * Indexed by sheet (0 for facing down, 1 for left or right, 2 for up), then by animFrame. Each
     * entry holds a frameTable row, the hitbox x and y offsets, and the hitbox width and height.
     * Only sheet 0 has 31 entries, so it alone covers animFrames 13 to 30. A y offset of -1000
     * moves the hitbox 1000 pixels up, away from the body.
     */
    static final int[][][] frameOffsets = {
        {
            {0, 0, -1000, 0, 0},
            {1, 0, -1000, 0, 0},
            {2, 0, -1000, 0, 0},
            {3, 0, -1000, 0, 0},
            {4, 0, -1000, 0, 0},
            {5, 0, 16, 19, 18},
            {6, 0, 18, 40, 43},
            {7, 0, 46, 69, 33},
            {8, 25, 0, 32, 70},
            {9, 22, 0, 34, 31},
            {10, 19, 0, 28, 23},
            {11, 20, 0, 23, 23},
            {36, 0, -1000, 0, 0},
            {38, 0, -1000, 0, 0},
            {39, 0, -1000, 0, 0},
            {40, 0, -1000, 0, 0},
            {41, 0, -1000, 0, 0},
            {42, 0, -1000, 0, 0},
            {43, 0, -1000, 0, 0},
            {44, 0, -1000, 0, 0},
            {45, 0, -1000, 0, 0},
            {46, 0, -1000, 0, 0},
            {47, 0, -1000, 0, 0},
            {48, 0, -1000, 0, 0},
            {49, 0, -1000, 0, 0},
            {50, 0, -1000, 0, 0},
            {51, 0, -1000, 0, 0},
            {52, 0, -1000, 0, 0},
            {53, 0, -1000, 0, 0},
            {54, 0, -1000, 0, 0},
            {55, 0, -1000, 0, 0}
        },
        {
            {12, 0, -1000, 0, 0},
            {13, 0, -1000, 0, 0},
            {14, 0, -1000, 0, 0},
            {15, 0, -1000, 0, 0},
            {16, 0, -1000, 0, 0},
            {17, 19, 52, 14, 12},
            {18, 23, 50, 14, 12},
            {19, 19, 49, 12, 19},
            {20, 0, 16, 24, 52},
            {21, 10, 0, 60, 29},
            {22, 45, 11, 24, 25},
            {23, 46, 10, 18, 26},
            {36, 0, -1000, 0, 0}
        },
        {
            {24, 0, -1000, 0, 0},
            {25, 0, -1000, 0, 0},
            {26, 0, -1000, 0, 0},
            {27, 0, -1000, 0, 0},
            {28, 0, -1000, 0, 0},
            {29, 21, 47, 19, 22},
            {30, 19, 23, 40, 40},
            {31, 0, 0, 52, 34},
            {32, 0, 9, 61, 39},
            {33, -2, 9, 52, 40},
            {34, 0, 20, 29, 30},
            {35, 0, 25, 23, 24},
            {37, 0, -1000, 0, 0}
        }
    };

    /**
     * Indexed by state; each entry is an animFrame value shown for two animate calls. A value of
     * -1 makes animFrame negative, which skips both the rectangle update and drawing, so state 10
     * blinks and state 11 stays hidden.
     */
    private static final byte[][] animSequences = {
        {
            0
        },
        {
            1,
            2,
            3,
            4
        },
        {
            5,
            6,
            7,
            8,
            9,
            10,
            11
        },
        {
            5,
            6,
            7,
            8,
            9,
            10,
            11
        },
        {
            5,
            6,
            7,
            8,
            9,
            10,
            11
        },
        {
            5,
            6,
            7,
            8,
            9,
            10,
            11
        },
        {
            5,
            6,
            7,
            8,
            9,
            10,
            11
        },
        {
            5,
            5,
            5
        },
        {
            0
        },
        {
            12,
            12
        },
        {
            -1,
            12,
            -1,
            12,
            -1
        },
        {
            -1
        },
        {
            5,
            6,
            7,
            8,
            9,
            10,
            11
        },
        {
            5,
            5
        },
        {
            13,
            14,
            15,
            16,
            17,
            18,
            19,
            20,
            21,
            22,
            23,
            24,
            25,
            26,
            27,
            28,
            29,
            30,
            30,
            30,
            30,
            30,
            30
        }
    };

    /**
     * Base size of the state 12 slash box; update widens it by 10 and shortens it by 30.
     */
    static final int[] bodySize = new int[]{
        64,
        101
    };

    public Player(BattleScreen screen)
    {
        super();
        this.idleCounter = 0;
        // screen must be set before setState, because setState calls animate, which reads
        // screen.transitionState.
        this.screen = screen;
        maxHp = hp = screen.gameContext.saveData.experience;
        attackPower = screen.gameContext.saveData.level;
        maxHits = screen.gameContext.saveData.attack * 9;
        setState((byte) 0);
    }

    private void applyInput(byte input)
    {
        // cooldown is refreshed to 3 on every call; animate counts it down.
        inputFlags = input;
        cooldown = 3;
        // With no direction held, only walking (state 1) falls back to idle. An attack in progress
        // keeps running.
        if(inputFlags == 0)
        {
            if(state == 1)
            {
                setState((byte) 0);
            }
            return;
        }
        // Vertical bits are tested first, so a diagonal such as 2|16 = 18 sets facing 4, not 2.
        // Facing values are 4 up, 8 down, 1 left and 2 right.
        if((inputFlags & 2) == 2)
        {
            facing = 4;
            if(state == 0)
            {
                setState((byte) 1);
            }
            return;
        }
        if((inputFlags & 4) == 4)
        {
            facing = 8;
            if(state == 0)
            {
                setState((byte) 1);
            }
            return;
        }
        if((inputFlags & 8) == 8)
        {
            facing = 1;
            if(state == 0)
            {
                setState((byte) 1);
            }
            return;
        }
        if((inputFlags & 16) == 16)
        {
            facing = 2;
            if(state == 0)
            {
                setState((byte) 1);
            }
            return;
        }
        if(state == 0)
        {
            setState((byte) 1);
        }
    }

    public final void setState(byte newState)
    {
        this.state = newState;
        // frameTicks 2 makes the next animate call load entry 0 of the new sequence.
        this.frameTicks = 2;
        this.frameIndex = 0;
        // State 14 skips the immediate animate, so its first frame appears on the next external
        // animate call.
        if(state != 14)
        {
            animate();
        }
        // Starting state 2, 3 or 4 builds the combo that update reads to choose a stronger attack.
        // The special attacks 5 and 6 spend it.
        if(state == 2 || state == 3 || state == 4)
        {
            comboCount++;
            return;
        }
        if(state == 5 || state == 6)
        {
            comboCount = 0;
            return;
        }
        // Facing 8 makes animate and draw use sheet 0, the only sheet whose rows reach the
        // animFrames 13 to 30 that state 14 plays.
        if(state == 7 || state == 13 || state == 14)
        {
            facing = 8;
            return;
        }
    }

    public final void update()
    {
        // Neither state 14 nor a player with no hp reads input or fights. Animation is left to
        // animate.
        if(state == 14)
        {
            return;
        }
        if(this.hp <= 0)
        {
            return;
        }
        // pauseTicks is set by animate when an attack ends, which freezes input and movement for 1
        // to 3 updates.
        if(pauseTicks > 0)
        {
            pauseTicks--;
            return;
        }
        if(state == 7)
        {
            idleCounter += 1;
            if(idleCounter == 10)
            {
                idleCounter = 0;
                screen.setPlayerAction(1);
            }
            return;
        }
        int dx = 0;
        int dy = 0;
        byte dirBits = 0;
        // Each direction accepts two key codes. Up wins over down and left wins over right, but a
        // vertical key and a horizontal key together give a diagonal step.
        if(screen.gameContext.checkKey(1024, false) || screen.gameContext.checkKey(4, false))
        {
            // Move player up
            dy = -verticalStep;
            dirBits |= 2;
        }
        else if(screen.gameContext.checkKey(16384, false) || screen.gameContext.checkKey(256, false))
        {
            // Move player down
            dy = verticalStep;
            dirBits |= 4;
        }
        if(screen.gameContext.checkKey(2048, false) || screen.gameContext.checkKey(16, false))
        {
            // Move player left
            dx = -horizontalStep;
            dirBits |= 8;
        }
        else if(screen.gameContext.checkKey(8192, false) || screen.gameContext.checkKey(64, false))
        {
            // Move player right
            dx = horizontalStep;
            dirBits |= 16;
        }
        // In state 12 the attack, menu and 32768 keys are ignored, but movement below still
        // applies.
        if(state != 12)
        {
            // This else-if chain allows one action per update, in this order: key 512, menu, key
            // 4096 or 32, then key 32768. Attacks start only from idle or walking.
            if(screen.gameContext.checkKey(512, false))
            {
                if(state == 0 || state == 1)
                {
                    // With comboCount 3 or more, key 512 fires special state 5, which resets the
                    // combo. Otherwise it gives a state 3 attack.
                    if(comboCount >= 3)
                    {
                        this.setState((byte) 5);
                        screen.gameContext.checkKey(512, true);
                    }
                    else
                    {
                        this.setState((byte) 3);
                    }
                }
            }
            else if(screen.gameContext.checkKey(65536, false))
            {
                // prevKeys is copied from keys when the menu opens.
                screen.toggleMenu(true);
                screen.gameContext.overlay.inGame = true;
                screen.gameContext.menuIndex = 0;
                screen.gameContext.prevKeys = screen.gameContext.keys;
            }
            else if(screen.gameContext.checkKey(4096, false) || screen.gameContext.checkKey(32, false))
            {
                if(state == 0 || state == 1)
                {
                    // Trace from comboCount 0: presses give states 2, 3, 3, 4, 4, then 6. setState
                    // raises the count to 1, 2, 3, 4 and 5 along the way, and state 6 resets it to
                    // 0.
                    if(comboCount >= 5)
                    {
                        setState((byte) 6);
                        screen.gameContext.checkKey(4096, true);
                        screen.gameContext.checkKey(32, true);
                    }
                    else if(comboCount >= 3)
                    {
                        this.setState((byte) 4);
                    }
                    else if(comboCount >= 1)
                    {
                        this.setState((byte) 3);
                    }
                    else
                    {
                        this.setState((byte) 2);
                    }
                }
            }
            else if(hitCount == maxHits && screen.gameContext.checkKey(32768, true))
            {
                screen.setPlayerAction(1);
            }
        }
        // applyInput runs on every update, including during attacks, so facing follows the keys
        // mid-swing. Only the switch between idle and walking is limited to states 0 and 1.
        applyInput(dirBits);
        // posX is held within [10, mapWidth - 10] and posY within [20, mapHeight - 2].
        posX += dx;
        if(posX < 10)
        {
            posX = 10;
        }
        if(posX > screen.mapWidth - 10)
        {
            posX = screen.mapWidth - 10;
        }
        posY += dy;
        if(posY < 20)
        {
            posY = 20;
        }
        if(posY > screen.mapHeight - 2)
        {
            posY = screen.mapHeight - 2;
        }
        // The camera follows the position after clamping.
        screen.updateCamera();
        boolean hitConnected = false;
        for (int i = 0; i < screen.enemies.size(); i++)
        {
            Monster enemy = (Monster) screen.enemies.elementAt(i);
            // Enemies with no hp are neither hit nor pushed.
            if(enemy.hp <= 0)
            {
                continue;
            }
            // State 12 hits every living enemy inside a fixed box around the player, with no
            // vertical-distance test and no change to hitCount.
            if(state == 12)
            {
                // The box spans x from posX - 32 to posX + 42 (width 74) and y from posY - 59 to
                // posY + 12 (height 71).
                Rect slashBox = new Rect(posX - 27 - 5, posY - 59, bodySize[0] + 10, bodySize[1] - 30);
                if(TextRenderer.intersects(slashBox, enemy.screenRect))
                {
                    // Damage is applied on every update the boxes overlap. For example,
                    // attackPower 5 deals 15 / 2 = 7 per update.
                    enemy.hp -= 3 * attackPower / 2;
                    // The enemy is pushed 4 pixels away from the player on each axis; on an axis
                    // where their positions are equal, it does not move.
                    if(enemy.posY > posY)
                    {
                        enemy.posY += 4;
                    }
                    else
                    {
                        if(enemy.posY < posY)
                        {
                            enemy.posY -= 4;
                        }
                    }
                    if(enemy.posX > posX)
                    {
                        enemy.posX += 4;
                    }
                    else
                    {
                        if(enemy.posX < posX)
                        {
                            enemy.posX -= 4;
                        }
                    }
                    if(enemy.hp < 0)
                    {
                        enemy.hp = 0;
                    }
                    enemy.setAction((byte) 9);
                    hitConnected = true;
                }
            }
            else if(Math.abs(posY - enemy.posY) < 30 && TextRenderer.intersects(hitbox, enemy.screenRect))
            {
                // States 2 and 3 knock the enemy 4 pixels vertically or 6 horizontally in the
                // player's facing direction. Any facing other than up, down or right counts as
                // left.
                if(state == 2)
                {
                    enemy.hp -= attackPower;
                    hitCount++;
                    if((facing & 4) == 4)
                    {
                        enemy.posY -= 4;
                    }
                    else if((facing & 8) == 8)
                    {
                        enemy.posY += 4;
                    }
                    else if((facing & 2) == 2)
                    {
                        enemy.posX += 6;
                    }
                    else
                    {
                        enemy.posX -= 6;
                    }
                }
                else if(state == 3)
                {
                    enemy.hp -= attackPower;
                    hitCount++;
                    if((facing & 4) == 4)
                    {
                        enemy.posY -= 4;
                    }
                    else if((facing & 8) == 8)
                    {
                        enemy.posY += 4;
                    }
                    else if((facing & 2) == 2)
                    {
                        enemy.posX += 6;
                    }
                    else
                    {
                        enemy.posX -= 6;
                    }
                }
                else if(state == 4 || state == 5 || state == 6)
                {
                    enemy.hp -= attackPower;
                    hitCount++;
                    if((facing & 4) == 4)
                    {
                        enemy.posY -= 5;
                    }
                    else if((facing & 8) == 8)
                    {
                        enemy.posY += 5;
                    }
                    else if((facing & 2) == 2)
                    {
                        enemy.posX += 7;
                    }
                    else
                    {
                        enemy.posX -= 7;
                    }
                }
                // States outside 2 to 6 deal no damage here, yet still reach this point. The enemy
                // turns to face the player: up becomes down, down becomes up, and right becomes
                // left.
                if((facing & 4) == 4)
                {
                    enemy.facing = 8;
                }
                else if((facing & 8) == 8)
                {
                    enemy.facing = 4;
                }
                else if((facing & 2) == 2)
                {
                    enemy.facing = 1;
                }
                else
                {
                    enemy.facing = 2;
                }
                if(enemy.hp < 0)
                {
                    enemy.hp = 0;
                }
                // Several enemies hit in one update each add one, so the cap is checked after
                // every hit.
                if(hitCount > maxHits)
                {
                    hitCount = maxHits;
                }
                enemy.setAction((byte) 9);
                hitConnected = true;
            }
        }
        // After any hit, the player moves along its own facing: 2 pixels vertically or 4
        // horizontally, or 3 and 6 for heavy states and state 12, since 2 * 3 / 2 = 3 and 4 * 3 /
        // 2 = 6.
        if(hitConnected)
        {
            int pushback = 2;
            if(state == 4 || state == 5 || state == 6 || state == 12)
            {
                pushback = 3;
            }
            if((facing & 4) == 4)
            {
                posY -= 2 * pushback / 2;
            }
            else if((facing & 8) == 8)
            {
                posY += 2 * pushback / 2;
            }
            else if((facing & 2) == 2)
            {
                posX += 4 * pushback / 2;
            }
            else
            {
                posX -= 4 * pushback / 2;
            }
        }
    }

    public final void animate()
    {
        // While the screen transition runs, frames, timers and rectangles all stay frozen.
        if(screen.transitionState != 0)
        {
            return;
        }
        // When comboTimer runs out, the combo that update uses to pick attacks is cleared.
        if(comboTimer > 0)
        {
            comboTimer--;
            if(comboTimer == 0)
            {
                comboCount = 0;
            }
        }
        if(cooldown > 0)
        {
            cooldown--;
        }
        // Each sequence entry lasts two calls: it is loaded when frameTicks is 2, and the index
        // moves on when frameTicks reaches 0. For example, state 1's four entries take eight calls
        // per loop.
        if(frameTicks > 0)
        {
            if(frameTicks == 2)
            {
                animFrame = animSequences[state][frameIndex];
            }
            frameTicks--;
            if(frameTicks == 0 && frameIndex < animSequences[state].length - 1)
            {
                frameIndex = (byte) (frameIndex + 1);
                frameTicks = 2;
            }
            else
            {
                // This branch runs once when the last entry of the sequence has finished.
                if(frameTicks == 0)
                {
                    if(state == 14)
                    {
                        animFrame = 0;
                        setState((byte) 0);
                    }
                    else if(state == 2)
                    {
                        animFrame = 0;
                        setState((byte) 0);
                    }
                    else if(state == 3 || state == 4)
                    {
                        // States 3 and 4 end with a 1-update input freeze, and states 5 and 6 with
                        // a 3-update freeze. pauseTicks is set before setState, which leaves it
                        // untouched.
                        animFrame = 0;
                        pauseTicks = 1;
                        setState((byte) 0);
                    }
                    else if(state == 5 || state == 6)
                    {
                        animFrame = 0;
                        pauseTicks = 3;
                        setState((byte) 0);
                    }
                    else
                    {
                        // At the end of the hit animation, the player stands again if hp is left.
                        // Otherwise one lastStage is spent to refill hp from saveData.experience,
                        // save and stand again, and if none remain the overlay opens.
                        if(state == 9)
                        {
                            if(hp > 0)
                            {
                                animFrame = 0;
                                setState((byte) 0);
                            }
                            else
                            {
                                if(screen.gameContext.saveData.lastStage > 0)
                                {
                                    screen.gameContext.saveData.lastStage--;
                                    hp = screen.gameContext.saveData.experience;
                                    screen.gameContext.saveData.save();
                                    setState((byte) 0);
                                }
                                else
                                {
                                    // The player stays in state 9 with frameTicks 0, so this
                                    // end-of-sequence block, and the showMenu call, are not
                                    // reached again.
                                    screen.gameContext.overlay.showMenu(0);
                                }
                            }
                        }
                        else
                        {
                            // States 10 and 11 hold their last frame; all others loop
                            if(state != 11 && state != 10)
                            {
                                // Looping states restart at entry 0 on the next call. States 10
                                // and 11 keep frameTicks at 0 and stop there.
                                frameIndex = 0;
                                frameTicks = 2;
                            }
                        }
                    }
                }
            }
        }
        if(animFrame >= 0)
        {
            int sheet = 0;
            // Left and right share sheet 1, up uses sheet 2, and down or any other facing uses
            // sheet 0.
            if((facing & 2) == 2 || (facing & 1) == 1)
            {
                sheet = 1;
            }
            else if((facing & 4) == 4)
            {
                sheet = 2;
            }
            int[] frame = frameTable[frameOffsets[sheet][animFrame][0]];
            // Facing right mirrors the area around posX. Example, animFrame 0 on sheet 1 (row 12):
            // facing right, x = posX + 16 - 6 - 13 = posX - 3 with width 13; the unmirrored x is
            // posX - 16 + 6 = posX - 10. The spans posX - 3 to posX + 10 and posX - 10 to posX + 3
            // mirror each other.
            if((facing & 2) == 2)
            {
                area.setBounds(posX + frame[4] - frame[6] - frame[8], posY - frame[5] + frame[7], frame[8], frame[9]);
                hitbox.setBounds(posX + frame[4] - frameOffsets[sheet][animFrame][1] - frameOffsets[sheet][animFrame][3], posY - frame[5] + frameOffsets[sheet][animFrame][2], frameOffsets[sheet][animFrame][3], frameOffsets[sheet][animFrame][4]);
            }
            else
            {
                area.setBounds(posX - frame[4] + frame[6], posY - frame[5] + frame[7], frame[8], frame[9]);
                hitbox.setBounds(posX - frame[4] + frameOffsets[sheet][animFrame][1], posY - frame[5] + frameOffsets[sheet][animFrame][2], frameOffsets[sheet][animFrame][3], frameOffsets[sheet][animFrame][4]);
            }
        }
        // exitTicks counts animate calls in state 10. At 19 one life is spent: at 0 the
        // player stays hidden in state 11, and otherwise it respawns.
        if(state == 10)
        {
            // The return below means state 12 draining never runs in state 10.
            exitTicks++;
            if(exitTicks == 19)
            {
                screen.lives--;
                if(screen.lives == 0)
                {
                    // Setting state 11 leaves the player hidden, because its sequence holds -1.
                    screen.failTimer = 1;
                    System.gc();
                    setState((byte) 11);
                }
                else
                {
                    reset();
                }
            }
            return;
        }
        else
        {
            if(state == 12)
            {
                // State 12 lasts one animate call per point in hitCount. For example, a gauge of
                // 45 gives 45 calls before the player returns to idle with a 2-update pause.
                hitCount--;
                if(hitCount <= 0)
                {
                    hitCount = 0;
                    setState((byte) 0);
                    pauseTicks = 2;
                    screen.collectGarbage();
                }
            }
        }
    }

    public final void draw()
    {
        if(animFrame >= 0)
        {
            // This sheet 0 row is the default; it is replaced below when facing selects sheet 1 or
            // 2.
            int[] frame = frameTable[frameOffsets[0][animFrame][0]];
            int sheet = 0;
            int offX = 0;
            int offY = 0;
            if(state == 14)
            {
                return;
            }
            if(state != 14)
            {
                if((facing & 2) == 2 || (facing & 1) == 1)
                {
                    sheet = 1;
                    frame = frameTable[frameOffsets[1][animFrame][0]];
                }
                else if((facing & 4) == 4)
                {
                    sheet = 2;
                    frame = frameTable[frameOffsets[2][animFrame][0]];
                }
                // animFrame 12 is drawn from image index 3 on every facing, while the frame row
                // still comes from the facing's sheet.
                if(animFrame == 12)
                {
                    sheet = 3;
                }
                if(state == 9)
                {
                    // nextInt() % 2 can be -1, 0 or 1. A result of 0 gives -1, and the others give
                    // 1, so a hit player shakes by one pixel each draw.
                    offX = screen.gameContext.random.nextInt() % 2 == 0
                           ? -1
                           : 1;
                    offY = screen.gameContext.random.nextInt() % 2 == 0
                           ? -1
                           : 1;
                }
                // Facing right draws from playerFramesB, and every other facing from playerFrames.
                if((facing & 2) == 2)
                {
                    // Attack and special states use image index sheet + 4, except for animFrame
                    // 12. Right-facing attack images are shifted 20 pixels right and 8 down, and
                    // the other images 5 pixels right.
                    if(state == 2 || state == 3 || state == 4 || state == 5 || state == 6 || state == 7 || state == 12 || state == 13)
                    {
                        if(sheet != 3)
                        {
                            // World coordinates become screen coordinates by subtracting the view
                            // origin.
                            TextRenderer.drawImageClipped(screen.gameContext.graphics, screen.playerFramesB[sheet + 4], frame[0], frame[1], posX - frame[4] + offX - screen.viewX + 20, posY - frame[5] + offY - screen.viewY + 8, frame[2], frame[3]);
                            return;
                        }
                    }
                    TextRenderer.drawImageClipped(screen.gameContext.graphics, screen.playerFramesB[sheet], frame[0], frame[1], posX - frame[4] + offX - screen.viewX + 5, posY - frame[5] + offY - screen.viewY, frame[2], frame[3]);
                    return;
                }
                else
                {
                    if(state == 2 || state == 3 || state == 4 || state == 5 || state == 6 || state == 7 || state == 12 || state == 13)
                    {
                        if(sheet != 3)
                        {
                            TextRenderer.drawImageClipped(screen.gameContext.graphics, screen.playerFrames[sheet + 4], frame[0], frame[1], posX - frame[4] + offX - screen.viewX, posY - frame[5] + offY - screen.viewY, frame[2], frame[3]);
                            return;
                        }
                    }
                    TextRenderer.drawImageClipped(screen.gameContext.graphics, screen.playerFrames[sheet], frame[0], frame[1], posX - frame[4] + offX - screen.viewX + 5, posY - frame[5] + offY - screen.viewY, frame[2], frame[3]);
                }
            }
        }
    }

    private void reset()
    {
        // exitTicks must be cleared so that the next state 10 counts to 19 again.
        hp = maxHp;
        hitCount = 0;
        exitTicks = 0;
        setState((byte) 0);
        // The respawn x is relative to the current view, while y is fixed at 155.
        posX = screen.viewX + 70;
        posY = 155;
    }
}
