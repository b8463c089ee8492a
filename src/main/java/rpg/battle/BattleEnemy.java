/*
 * Drives one battlefield monster. The constructor sets its hit points (offset) and per-hit damage
 * (ticks) from its type and the hero's level. updateAi moves it through a wander, approach,
 * retreat and rest cycle and applies its hits to the player. updateAnim steps the animation chosen
 * by flag through animSequences, partTable and frameRects and rebuilds its collision boxes. render
 * draws the current frame relative to the camera. maxLives holds facing bits (1, 2, 4, 8) that
 * pick the sprite row and mirroring, and lives counts down a pause during which updateAi does
 * nothing.
 */
package rpg.battle;

import javax.microedition.lcdui.Graphics;

public final class BattleEnemy extends GameState {
   /**
    * Ticks spent in the current AI state; wander and retreat end once it passes a randomized
    * limit, and rest calls setState(0) while it is 0.
    */
   int stepCount;
   /**
    * AI state read by updateAi's switch; it starts at 0, wander.
    */
   byte state;
   /**
    * Drawn above the sprite by render when non-empty, and added to defeatedBosses when a type 1 or
    * 2 enemy dies in battle type 1 or 2.
    */
   String label = "";
   /**
    * Counts attacks started at close range during approach; after one or two the enemy switches to
    * retreat.
    */
   int waitCount;
   /**
    * Counts wander rounds whose roll chose to consider attacking while the player was near;
    * cleared whenever approach is entered or abandoned.
    */
   int attackCount;
   /**
    * Kept for every step of a wander round: 16 adds rows to x, 8 subtracts it, 4 adds cols to y
    * and 2 subtracts it.
    */
   int moveDir;
   /**
    * Indexed by flag. Each value is the partTable column shown for two updates. A value of -1
    * shows nothing, because delay < 0 skips both the box update and the drawing. Flag 10
    * alternates between hidden and entry 10, which render() draws from bossSprites.
    */
   private static final byte[][] animSequences = new byte[][]{
      {0, 1, 2, 3}, {0, 1, 2, 3},
      {4, 5, 6, 7, 8, 9}, {4, 5, 6, 7, 8, 9}, {4, 5, 6, 7, 8, 9},
      new byte[0], new byte[0], new byte[0],
      {0}, {10, 10}, {-1, 10, -1, 10, -1}, {-1}
   };
   /**
    * Per frame: x, y, width and height of the frame in its image strip (x grows by the previous
    * width), the anchor offset from the enemy position to the image's top-left corner, then the
    * body box x, y, width and height relative to that corner. A body box of -1000 places selected
    * about a thousand pixels away, so intersection tests miss it.
    */
   static final int[][] frameRects = new int[][]{
      {0, 0, 48, 30, 16, 28, 12, 4, 24, 24},
      {48, 0, 48, 30, 24, 24, 12, 5, 24, 24},
      {96, 0, 48, 30, 20, 24, 12, 5, 24, 24},
      {144, 0, 48, 30, 24, 24, 12, 4, 24, 24},
      {0, 0, 41, 68, 19, 24, -1000, -1000, -1000, -1000},
      {41, 0, 41, 68, 22, 25, -1000, -1000, -1000, -1000},
      {82, 0, 71, 68, 36, 42, 25, 42, 23, 16},
      {153, 0, 77, 68, 38, 42, 32, 19, 15, 25},
      {230, 0, 69, 68, 30, 42, 28, 20, 15, 25},
      {299, 0, 29, 68, 14, 42, 10, 19, 15, 25},
      {0, 0, 36, 32, 16, 30, 0, 9, 30, 21},
      {36, 0, 36, 32, 18, 22, 0, 10, 30, 21},
      {72, 0, 36, 32, 16, 21, 0, 11, 30, 21},
      {108, 0, 36, 32, 18, 22, 0, 10, 30, 21},
      {0, 0, 68, 42, 12, 28, -1000, -1000, -1000, -1000},
      {68, 0, 68, 42, 12, 26, -1000, -1000, -1000, -1000},
      {136, 0, 68, 42, 42, 42, 0, 15, 17, 27},
      {204, 0, 68, 42, 47, 32, 0, 0, 17, 32},
      {272, 0, 68, 42, 51, 26, 0, 0, 17, 26},
      {340, 0, 68, 42, 20, 24, -1000, -1000, -1000, -1000},
      {0, 0, 42, 29, 17, 27, 9, 4, 24, 23},
      {42, 0, 42, 29, 21, 23, 9, 5, 24, 23},
      {84, 0, 42, 29, 18, 23, 9, 6, 24, 23},
      {126, 0, 42, 29, 21, 23, 9, 5, 24, 23},
      {0, 0, 36, 71, 18, 62, 8, 41, 21, 29},
      {36, 0, 44, 71, 22, 62, 11, 42, 21, 27},
      {80, 0, 74, 71, 37, 62, 27, 38, 21, 29},
      {154, 0, 74, 71, 37, 62, 26, 38, 21, 29},
      {228, 0, 59, 71, 30, 62, 19, 39, 21, 29},
      {287, 0, 38, 71, 19, 62, 12, 38, 21, 29},
      {0, 0, 33, 23, 16, 23, 4, 0, 23, 23},
      {33, 0, 42, 23, 21, 23, 9, 0, 23, 23}
   };
   /**
    * Indexed by facing row (0 for facing 8, 1 for facing 1 or 2, 2 for facing 4) and then by
    * delay. Each entry holds the frameRects index followed by the attack box x, y, width and
    * height relative to the frame's top-left. An attack y of -1000 leaves cursor far off, so the
    * hit test in updateAi fails. Entry 10 points at frames 30 or 31, whose offsets render uses
    * when it draws bossSprites.
    */
   static final int[][][] partTable = new int[][][]{
      {
         {0, 0, -1000, 0, 0}, {1, 0, -1000, 0, 0}, {2, 0, -1000, 0, 0}, {3, 0, -1000, 0, 0},
         {4, 0, 0, 0, 0}, {5, 0, 0, 0, 0}, {6, 5, 38, 63, 19}, {7, 24, 40, 33, 25},
         {8, 23, 41, 27, 27}, {9, 0, 0, 0, 0}, {30, 0, -1000, 0, 0}
      },
      {
         {10, 0, -1000, 0, 0}, {11, 0, -1000, 0, 0}, {12, 0, -1000, 0, 0}, {13, 0, -1000, 0, 0},
         {14, 14, 7, 24, 32}, {15, 14, 7, 24, 32}, {16, 9, 16, 28, 26}, {17, 5, 15, 32, 27},
         {18, 0, 16, 34, 26}, {19, 14, 7, 24, 32}, {30, 0, -1000, 0, 0}
      },
      {
         {20, 0, -1000, 0, 0}, {21, 0, -1000, 0, 0}, {22, 0, -1000, 0, 0}, {23, 0, -1000, 0, 0},
         {24, 14, 7, 24, 32}, {25, 14, 7, 24, 32}, {26, 12, 10, 50, 31}, {27, 22, 5, 28, 33},
         {28, 15, 0, 31, 23}, {29, 14, 7, 24, 32}, {31, 0, -1000, 0, 0}
      }
   };

   /**
    * width selects the enemy type. Type 0 gets 110 plus 15 per hero level hit points and deals 16
    * per hit. Types 1 and 2 scale both values with level; for example, at level 4 type 1 has 450 +
    * 4*30 = 570 points and deals 32 + 4 = 36. score receives the same starting value. Any other
    * width leaves these values at their defaults.
    */
   public BattleEnemy(BattleScene scene, int width, String label, int x, int y) {
      this.renderer = scene;
      this.width = width;
      this.label = label;
      if (this.width == 0) {
         this.score = this.offset = 110 + this.renderer.game.hero.level * 15;
         this.ticks = 16;
      } else if (this.width == 1) {
         this.score = this.offset = 450 + this.renderer.game.hero.level * 30;
         this.ticks = 32 + this.renderer.game.hero.level;
      } else if (this.width == 2) {
         this.score = this.offset = 800 + this.renderer.game.hero.level * 50;
         this.ticks = 42 + this.renderer.game.hero.level * 2;
      }

      // The sprites live in the scene, so they are loaded only while the first slot is still
      // empty.
      if (this.renderer.enemySprites[0][0][0] == null) {
         this.renderer.loadEnemySprites(0);
      }

      this.startX = x;
      this.startY = y;
      this.path.x = this.startX;
      // Starts with facing bit 1, which picks partTable row 1 unmirrored.
      this.maxLives = 1;
      this.path.width = 19;
      this.path.height = 9;
   }

   /**
    * Records a move direction and turns the enemy toward it: 2 gives facing 4, 4 gives 8, 8 gives
    * 1 and 16 gives 2. The facing is left alone during an attack (flag 2), so the attack boxes
    * keep their side. An idle enemy (flag 0) switches to the walk animation. stage is reset to 3
    * and updateAnim counts it back down. Mode 0 returns a walking enemy to idle.
    */
   private void applyMove(byte dir) {
      this.mode = dir;
      this.stage = 3;
      if (this.mode == 0) {
         if (this.flag == 1) {
            this.setState((byte)0);
         }

      } else {
         if ((this.mode & 2) == 2) {
            if (this.flag != 2) {
               this.maxLives = 4;
            }

            if (this.flag == 0) {
               this.setState((byte)1);
            }

         } else if ((this.mode & 4) == 4) {
            if (this.flag != 2) {
               this.maxLives = 8;
            }

            if (this.flag == 0) {
               this.setState((byte)1);
            }

         } else if ((this.mode & 8) == 8) {
            if (this.flag != 2) {
               this.maxLives = 1;
            }

            if (this.flag == 0) {
               this.setState((byte)1);
            }

         } else if ((this.mode & 16) == 16) {
            if (this.flag != 2) {
               this.maxLives = 2;
            }

            if (this.flag == 0) {
               this.setState((byte)1);
            }

         } else {
            if (this.flag == 0) {
               this.setState((byte)1);
            }

         }
      }
   }

   /**
    * Starts animation newState at its first entry; turn 2 makes updateAnim load that entry into
    * delay on its next call. Going idle turns the enemy toward the player: facing 1 if it stands
    * to the player's right, else 2. Entering animation 9 sets lives to 6, so updateAi skips its
    * next six calls.
    */
   public final void setState(byte newState) {
      this.flag = newState;
      this.turn = 2;
      this.level = 0;
      if (this.flag == 0) {
         this.maxLives = this.startX > this.renderer.player.startX ? 1 : 2;
      } else if (this.flag == 9) {
         this.lives = 6;
      }

   }

   /**
    * Runs one AI tick, only for an active enemy (phase not 0) with hit points left, and not while
    * the lives pause is counting down. Until started is set, the enemy only waits to come into
    * view. After that it moves by state, is clamped to the map, is pushed out of obstacles and may
    * hit the player.
    */
   public final void updateAi() {
      if (this.phase != 0) {
         if (this.offset > 0) {
            int i;
            if (this.lives > 0) {
               --this.lives;
            } else {
               if (this.started) {
                  // 0: wander, 1: approach and attack the player, 2: retreat, 3: rest
                  switch(this.state) {
                  case 0:
                     if (this.stepCount == 0) {
                        // Math.abs of nextInt() % 100 gives 0..99, so i < 70 is a 70% chance to
                        // head vertically toward the middle of the map height; otherwise it heads
                        // horizontally toward the middle of the screen.
                        i = Math.abs(this.renderer.game.random.nextInt() % 100);
                        if (i < 70) {
                           if (this.startY < this.renderer.mapHeight / 2) {
                              this.moveDir = 4;
                           } else {
                              this.moveDir = 2;
                           }
                        } else if (this.startX < this.renderer.cameraX + Metrics.screenWidth / 2) {
                           this.moveDir = 16;
                        } else {
                           this.moveDir = 8;
                        }
                     }

                     ++this.stepCount;
                     // Called on every step, so an enemy that has just returned to idle, for
                     // example after an attack, restarts its walk animation.
                     this.applyMove((byte)this.moveDir);
                     if (this.moveDir == 16) {
                        this.startX += this.rows;
                        if (this.startX > this.renderer.mapWidth - 10) {
                           this.startX = this.renderer.mapWidth - 10;
                        }
                     } else if (this.moveDir == 8) {
                        this.startX -= this.rows;
                        if (this.startX < 10) {
                           this.startX = 10;
                        }
                     } else if (this.moveDir == 2) {
                        this.startY -= this.cols;
                        if (this.startY < 10) {
                           this.startY = 10;
                        }
                     } else if (this.moveDir == 4) {
                        this.startY += this.cols;
                        if (this.startY > this.renderer.mapHeight - 10) {
                           this.startY = this.renderer.mapHeight - 10;
                        }
                     }

                     // nextInt() % 4 lies in -3..3, so the limit is 4 to 10 and a round lasts 5 to
                     // 11 steps.
                     if (this.stepCount > 7 + this.renderer.game.random.nextInt() % 4) {
                        this.stepCount = 0;
                        i = Math.abs(this.renderer.game.random.nextInt() % 100);
                        // Half of the round ends consider an attack. A player closer than a
                        // Manhattan distance of 80 is approached once attackCount exceeds 3 to 5,
                        // while a distant player resets the counters. Of the other rolls, 38 in
                        // 100 lead to rest and 12 in 100 start an approach at once.
                        if (i < 50) {
                           ++this.attackCount;
                           if (Math.abs(this.startX - this.renderer.player.startX) + Math.abs(this.startY - this.renderer.player.startY) < 80) {
                              if (this.attackCount > 4 + this.renderer.game.random.nextInt() % 2) {
                                 this.attackCount = 0;
                                 this.state = 1;
                              }
                           } else {
                              this.attackCount = 0;
                              this.stepCount = 0;
                              this.state = 0;
                           }
                           break;
                        }

                        if (i < 88) {
                           this.state = 3;
                        } else {
                           this.attackCount = 0;
                           this.state = 1;
                        }
                     }
                     break;
                  case 1:
                     // While the player is in animation 12, the enemy gives up the approach and
                     // wanders again.
                     if (this.renderer.player.flag == 12) {
                        this.attackCount = 0;
                        this.stepCount = 0;
                        this.state = 0;
                        break;
                     }

                     // More than 40 to the player's right: step left and, when more than 4 off
                     // vertically, also step toward the player's y. The last applyMove sets the
                     // facing, so a diagonal step faces vertically.
                     if (this.startX > this.renderer.player.startX + 40) {
                        this.startX -= this.rows;
                        if (this.startY > this.renderer.player.startY + 4) {
                           this.startY -= this.cols;
                           this.applyMove((byte)2);
                        } else if (this.startY < this.renderer.player.startY - 4) {
                           this.startY += this.cols;
                           this.applyMove((byte)4);
                        } else {
                           this.applyMove((byte)8);
                        }
                        break;
                     }

                     // The same on the player's left side, but vertical steps here are one larger
                     // than cols.
                     if (this.startX < this.renderer.player.startX - 40) {
                        this.applyMove((byte)16);
                        this.startX += this.rows;
                        if (this.startY > this.renderer.player.startY + 4) {
                           this.startY -= 1 + this.cols;
                           this.applyMove((byte)2);
                        } else if (this.startY < this.renderer.player.startY - 4) {
                           this.startY += 1 + this.cols;
                           this.applyMove((byte)4);
                        } else {
                           this.applyMove((byte)16);
                        }
                        break;
                     }

                     // Within 40 horizontally, the enemy lines up to within 4 of the player's y
                     // before it attacks.
                     if (this.startY > this.renderer.player.startY + 4) {
                        this.startY -= 1 + this.cols;
                        this.applyMove((byte)2);
                        break;
                     }

                     if (this.startY < this.renderer.player.startY - 4) {
                        this.startY += 1 + this.cols;
                        this.applyMove((byte)4);
                        break;
                     }

                     // Once aligned, it starts the attack animation, unless an attack or hit
                     // animation is still running. waitCount is compared with -1, 0 or 1, so
                     // retreat follows after the first or second attack.
                     if (this.flag != 9 && this.flag != 2) {
                        this.setState((byte)2);
                        // setState(2) keeps the old facing, so the enemy is turned to the player
                        // here; applyMove will not change the facing while flag is 2.
                        this.maxLives = this.startX > this.renderer.player.startX ? 1 : 2;
                        ++this.waitCount;
                        if (this.waitCount > 0 + this.renderer.game.random.nextInt() % 2) {
                           this.waitCount = 0;
                           this.state = 2;
                        }
                        break;
                     }
                     break;
                  // Retreat moves away from the player horizontally on every step, but vertically
                  // only once already more than 30 away. Reaching a map edge switches to rest, and
                  // so does a step count over a limit of 12 to 20.
                  case 2:
                     ++this.stepCount;
                     if (this.startX > this.renderer.player.startX) {
                        this.applyMove((byte)16);
                        this.startX += this.rows;
                        // These edge checks use 0 and the full map size; the clamp after the
                        // switch then brings x and y back inside its margins.
                        if (this.startX > this.renderer.mapWidth) {
                           this.startX = this.renderer.mapWidth;
                           this.attackCount = 0;
                           this.state = 3;
                        }
                     } else {
                        this.applyMove((byte)8);
                        this.startX -= this.rows;
                        if (this.startX < 0) {
                           this.startX = 0;
                           this.attackCount = 0;
                           this.state = 3;
                        }
                     }

                     if (this.startY > this.renderer.player.startY + 30) {
                        this.applyMove((byte)4);
                        this.startY += this.cols;
                        if (this.startY > this.renderer.mapHeight) {
                           this.startY = this.renderer.mapHeight;
                           this.attackCount = 0;
                           this.state = 3;
                        }
                     } else if (this.startY < this.renderer.player.startY - 30) {
                        this.applyMove((byte)2);
                        this.startY -= this.cols;
                        if (this.startY < 0) {
                           this.startY = 0;
                           this.attackCount = 0;
                           this.state = 3;
                        }
                     }

                     if (this.stepCount > 16 + this.renderer.game.random.nextInt() % 5) {
                        this.stepCount = 0;
                        this.state = 3;
                     }
                     break;
                  // Rest goes idle facing the player on entry (stepCount 0). After 17 to 25 ticks
                  // it returns to wander 8 times in 10, or to approach otherwise.
                  case 3:
                     if (this.stepCount == 0) {
                        this.setState((byte)0);
                     }

                     ++this.stepCount;
                     if (this.stepCount > 20 + this.renderer.game.random.nextInt() % 5) {
                        this.stepCount = 0;
                        if (Math.abs(this.renderer.game.random.nextInt() % 10) < 8) {
                           this.state = 0;
                        } else {
                           this.state = 1;
                           this.attackCount = 0;
                        }
                     }
                  }

                  // Whatever the state did, x stays at least 10 from each side of the map and y
                  // stays between 20 and 2 short of the map height.
                  if (this.startX < 10) {
                     this.startX = 10;
                  }

                  if (this.startX > this.renderer.mapWidth - 10) {
                     this.startX = this.renderer.mapWidth - 10;
                  }

                  if (this.startY < 20) {
                     this.startY = 20;
                  }

                  if (this.startY > this.renderer.mapHeight - 2) {
                     this.startY = this.renderer.mapHeight - 2;
                  }

                  // push the enemy out of any obstacle it overlaps
                  for(i = 0; i < this.renderer.items.size(); ++i) {
                     Enemy other;
                     if (Gfx.intersects((other = (Enemy)this.renderer.items.elementAt(i)).selected, new Rect(this.startX - 10, this.startY - 4, 20, 8))) {
                        // The enemy's foot box is 20 by 8 around its position. If the horizontal
                        // gap less 10 exceeds the vertical gap, the enemy is pushed sideways to 10
                        // past the obstacle's edge; otherwise it is pushed vertically to 4 past
                        // it. For an obstacle at x 100 and width 30 with dx 20 and dy 3, 10 > 3,
                        // so x becomes 100 + 15 + 10 = 125.
                        if (Math.abs(this.startX - other.startX) - 10 > Math.abs(this.startY - other.startY)) {
                           if (this.startX > other.startX) {
                              this.startX = other.startX + other.selected.width / 2 + 10;
                           } else {
                              this.startX = other.startX - other.selected.width / 2 - 10;
                           }
                        } else if (this.startY > other.startY) {
                           this.startY = other.startY + other.selected.height / 2 + 4;
                        } else {
                           this.startY = other.startY - other.selected.height / 2 - 4;
                        }
                     }
                  }

                  // A hit needs a living player, a vertical distance under 12, and the enemy's
                  // attack box (cursor, set by updateAnim) overlapping the player's body box.
                  if (this.renderer.player.offset <= 0 || Math.abs(this.startY - this.renderer.player.startY) >= 12 || !Gfx.intersects(this.cursor, this.renderer.player.selected)) {
                     return;
                  }

                  // Damage is dealt only during the attack animation. The player loses ticks hit
                  // points, gains 2 power and is shoved 2 vertically or 4 horizontally along the
                  // enemy's facing, and is turned toward the enemy.
                  if (this.flag == 2) {
                     this.renderer.player.offset -= this.ticks;
                     this.renderer.player.power += 2;
                     if ((this.maxLives & 4) == 4) {
                        this.renderer.player.startY -= 2;
                        this.renderer.player.maxLives = 8;
                     } else if ((this.maxLives & 8) == 8) {
                        this.renderer.player.startY += 2;
                        this.renderer.player.maxLives = 4;
                     } else if ((this.maxLives & 2) == 2) {
                        this.renderer.player.startX += 4;
                        this.renderer.player.maxLives = 1;
                     } else {
                        this.renderer.player.startX -= 4;
                        this.renderer.player.maxLives = 2;
                     }
                  }

                  if (this.renderer.player.offset < 0) {
                     this.renderer.player.offset = 0;
                  }

                  if (this.renderer.player.power > this.renderer.player.maxPower) {
                     this.renderer.player.power = this.renderer.player.maxPower;
                  }

                  // The player enters animation 9 whenever the overlap test above passes.
                  this.renderer.player.setState((byte)9);
                  return;
               }

               // The enemy is activated once its x lies between 20 left of the camera and 15 past
               // the screen's right edge; that tick does nothing else.
               if (this.startX > this.renderer.cameraX - 20 && this.startX < this.renderer.cameraX + Metrics.screenWidth + 15) {
                  this.started = true;
                  return;
               }

               return;
            }

         }
      }
   }

   /**
    * Advances the animation once per call. Each entry of animSequences[flag] is shown for two
    * calls, with turn counting down and level stepping through the entries. At the end, an attack
    * returns to idle with a 6-tick AI pause, and a hit returns to idle or, with no hit points
    * left, starts dying (10). Animations 10 and 11 hold their last entry and every other one
    * loops.
    */
   public final void updateAnim() {
      if (this.stage > 0) {
         --this.stage;
      }

      if (this.turn > 0) {
         if (this.turn == 2) {
            // delay is loaded only on an entry's first call, so it keeps the last entry after a
            // held animation ends; for flag 10 that entry is -1, which hides the enemy.
            this.delay = animSequences[this.flag][this.level];
         }

         --this.turn;
         if (this.turn == 0 && this.level < animSequences[this.flag].length - 1) {
            ++this.level;
            this.turn = 2;
         } else if (this.turn == 0) {
            if (this.flag == 2) {
               this.lives = 6;
               this.setState((byte)0);
            } else if (this.flag == 9) {
               this.setState((byte)(this.offset > 0 ? 0 : 10));
            } else if (this.flag != 11 && this.flag != 10) {
               this.level = 0;
               this.turn = 2;
            }
         }
      }

      int i;
      if (this.delay >= 0) {
         int row = 0;
         // Facing 1 or 2 uses row 1, facing 4 uses row 2 and facing 8 uses row 0.
         if ((this.maxLives & 2) == 2 || (this.maxLives & 1) == 1) {
            row = 1;
         } else if ((this.maxLives & 4) == 4) {
            row = 2;
         }

         int[] rect = frameRects[partTable[row][this.delay][0]];
         // Facing 2 draws the frame mirrored, so both boxes are mirrored about the enemy's x. With
         // frame 10 (anchor x 16, box x 0, width 30), the unmirrored body spans startX-16 to
         // startX+14 and the mirrored one spans startX-14 to startX+16.
         if ((this.maxLives & 2) == 2) {
            this.selected.set(this.startX + rect[4] - rect[6] - rect[8], this.startY - rect[5] + rect[7], rect[8], rect[9]);
            this.cursor.set(this.startX + rect[4] - partTable[row][this.delay][1] - partTable[row][this.delay][3], this.startY - rect[5] + partTable[row][this.delay][2], partTable[row][this.delay][3], partTable[row][this.delay][4]);
         } else {
            this.selected.set(this.startX - rect[4] + rect[6], this.startY - rect[5] + rect[7], rect[8], rect[9]);
            this.cursor.set(this.startX - rect[4] + partTable[row][this.delay][1], this.startY - rect[5] + partTable[row][this.delay][2], partTable[row][this.delay][3], partTable[row][this.delay][4]);
         }
      }

      // gold counts calls spent in the dying animation; when it reaches 16, the enemy is
      // deactivated and the kill is counted.
      if (this.flag == 10) {
         ++this.gold;
         if (this.gold >= 16) {
            this.phase = 0;
            ++this.renderer.game.killCount;
            // enemyHp is a total held by the scene; each kill removes 5 from it, floored at 0.
            this.renderer.enemyHp -= 5;
            if (this.renderer.enemyHp <= 0) {
               this.renderer.enemyHp = 0;
            }

            boolean victory = false;
            // In battle types 1 and 2, the fight is won only by killing a type 1 or 2 enemy, whose
            // label is recorded; in other battle types it is won when the scene's total runs out.
            if (this.renderer.game.battleType != 1 && this.renderer.game.battleType != 2) {
               if (this.renderer.enemyHp <= 0) {
                  victory = true;
               }
            } else if (this.width == 1 || this.width == 2) {
               victory = true;
               this.renderer.game.defeatedBosses.addElement(this.label);
            }

            // Battle type 1 spawns one helper of type 1 named bossName when the total falls to a
            // threshold of 43 to 57 or below; helpShown prevents a second one. Its position is
            // random, at least 10 from each map edge.
            if (this.renderer.game.battleType == 1 && this.renderer.enemyHp <= 50 + this.renderer.game.random.nextInt() % 8 && !this.renderer.helpShown) {
               this.renderer.helpShown = true;
               this.renderer.monsters.addElement(new BattleEnemy(this.renderer, this.renderer.game.battleType, this.renderer.game.bossName, Math.abs(this.renderer.game.random.nextInt() % (this.renderer.mapWidth - 20)) + 10, Math.abs(this.renderer.game.random.nextInt() % (this.renderer.mapHeight - 20)) + 10));
            }

            // On victory, the old dialog image is dropped and gc runs so that image can be
            // collected before the victory image loads. A load failure is reported and leaves
            // dialogImage null.
            if (victory) {
               this.renderer.enemyHp = 0;
               this.renderer.victoryTimer = 1;
               this.renderer.dialogImage = null;

               // Every enemy with hit points left goes idle, and the player then enters animation
               // 13.
               for(i = 0; i < this.renderer.monsters.size(); ++i) {
                  if (((BattleEnemy)this.renderer.monsters.elementAt(i)).offset > 0) {
                     ((BattleEnemy)this.renderer.monsters.elementAt(i)).setState((byte)0);
                  }
               }

               this.renderer.player.setState((byte)13);
               System.gc();

               try {
                  this.renderer.dialogImage = nurturanceMID.loadImage("/battle/vict.png");
               } catch (Exception e) {
                  ErrorLog.report(e);
               }
            }

            // cameraMargin rises by 4 per kill, capped at maxPlayerHp.
            this.renderer.cameraMargin += 4;
            if (this.renderer.cameraMargin > this.renderer.maxPlayerHp) {
               this.renderer.cameraMargin = this.renderer.maxPlayerHp;
            }

            // Experience gained is 10 for type 0, 30 for type 1 and 50 for type 2.
            this.renderer.game.experience += 10 * (2 * this.width + 1);
         }
      }

   }

   /**
    * Draws nothing while the player is in animation 14, while the enemy is inactive or while the
    * current entry is -1. The image comes from enemySprites by facing row and delay, or from
    * bossSprites[0] for entry 10 and during the hit animation. Facing 2 mirrors it with transform
    * 2. Positions are world coordinates minus the camera, shifted by the frame's anchor.
    */
   public final void render() {
      if (this.renderer.player.flag != 14) {
         if (this.phase != 0) {
            if (this.delay >= 0) {
               int[] rect = frameRects[partTable[0][this.delay][0]];
               int row = 0;
               if ((this.maxLives & 2) == 2 || (this.maxLives & 1) == 1) {
                  rect = frameRects[partTable[1][this.delay][0]];
                  row = 1;
               } else if ((this.maxLives & 4) == 4) {
                  rect = frameRects[partTable[2][this.delay][0]];
                  row = 2;
               }

               // Entry 10 has its own image, which row 3 marks.
               if (this.delay == 10) {
                  row = 3;
               }

               // jitter the sprite while it is being hit
               int shakeX = 0;
               int shakeY = 0;
               if (this.flag == 9) {
                  shakeX = this.renderer.game.random.nextInt() % 2 == 0 ? -1 : 1;
                  shakeY = this.renderer.game.random.nextInt() % 2 == 0 ? -1 : 1;
               }

               // The hit flash shows frame 2 - turn, which runs 0 to 2 across an entry. For facing
               // 4 it is drawn before the sprite, so it lies behind it; otherwise it is drawn
               // after.
               if (this.flag == 9 && (this.maxLives & 4) == 4) {
                  this.renderer.swordFlash.setFrame(2 - this.turn);
                  this.renderer.swordFlash.setPosition(this.startX - this.renderer.cameraX - 19, this.startY - this.renderer.cameraY - 30);
                  this.renderer.swordFlash.paint(this.renderer.game.graphics);
               }

               if ((this.maxLives & 2) == 2) {
                  if (this.flag != 9 && row != 3) {
                     this.renderer.enemySprites[0][row][this.delay].setTransform(2);
                     this.renderer.enemySprites[0][row][this.delay].setPosition(this.startX - rect[4] + shakeX - this.renderer.cameraX, this.startY - rect[5] + shakeY - this.renderer.cameraY);
                     this.renderer.enemySprites[0][row][this.delay].paint(this.renderer.game.graphics);
                  } else {
                     this.renderer.bossSprites[0].setTransform(2);
                     this.renderer.bossSprites[0].setPosition(this.startX - rect[4] + shakeX - this.renderer.cameraX, this.startY - rect[5] + shakeY - this.renderer.cameraY);
                     this.renderer.bossSprites[0].paint(this.renderer.game.graphics);
                  }
               } else if (this.flag != 9 && row != 3) {
                  this.renderer.enemySprites[0][row][this.delay].setTransform(0);
                  this.renderer.enemySprites[0][row][this.delay].setPosition(this.startX - rect[4] + shakeX - this.renderer.cameraX, this.startY - rect[5] + shakeY - this.renderer.cameraY);
                  this.renderer.enemySprites[0][row][this.delay].paint(this.renderer.game.graphics);
               } else {
                  this.renderer.bossSprites[0].setTransform(0);
                  this.renderer.bossSprites[0].setPosition(this.startX - rect[4] + shakeX - this.renderer.cameraX, this.startY - rect[5] + shakeY - this.renderer.cameraY);
                  this.renderer.bossSprites[0].paint(this.renderer.game.graphics);
               }

               if (this.flag == 9 && (this.maxLives & 4) != 4) {
                  this.renderer.swordFlash.setFrame(2 - this.turn);
                  this.renderer.swordFlash.setPosition(this.startX - this.renderer.cameraX - 19, this.startY - this.renderer.cameraY - 30);
                  this.renderer.swordFlash.paint(this.renderer.game.graphics);
               }

               // The label is placed above the frame: the frame height is subtracted and 15 added,
               // and the text is anchored at its bottom centre.
               if (!this.label.equals("")) {
                  Gfx.drawBorderedString(this.renderer.game.graphics, 16711680, 16352084, this.label, this.startX - this.renderer.cameraX, this.startY - this.renderer.cameraY - rect[3] + 15, Graphics.BOTTOM | Graphics.HCENTER);
                  return;
               }

            }
         }
      }
   }
}
