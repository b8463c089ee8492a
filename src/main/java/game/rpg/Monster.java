/*
 * Drives one enemy on a BattleScreen. think() runs a four-state behaviour machine (wander, attack,
 * retreat, rest) that moves the monster, turns it through setDirection and hurts the player when
 * frameRect overlaps the player's area during an attack. animate() steps the frame sequence for
 * the current action and rebuilds screenRect and frameRect from the frame tables. After the dying
 * sequence it updates kills, score and enemy totals, and may spawn another Monster or end the
 * battle. draw() uses the same frame and facing to pick and blit an image. think's hit test reads
 * whatever frameRect the latest animate call left.
 */
package game.rpg;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Sprite {
	
	/**
	 * Frame numbers per [kind / 2][action][seqPos]; animate reads one every two calls. Action 0
	 * idles, 1 walks, 2 attacks and 9 is hurt (frame 10 twice). Action 10 is dying and alternates
	 * -1 with frame 10 so the body blinks, and 11 stays hidden. A -1 frame skips both the rect
	 * update and drawing, and the last entry of actions 10 and 11 is held, so a dead monster ends
	 * invisible.
	 */
	private static final byte moveFrameList[][][] = {
		{
			{0, 1, 2, 3}, {0, 1, 2, 3}, {4, 5, 6, 7, 8, 9}, {4, 5, 6, 7, 8, 9}, {4, 5, 6, 7, 8, 9}, {}, {}, {} ,
			{0}, {10, 10}, {-1, 10, -1, 10, -1}, {-1}
		},
		{
			{0}, {1, 2, 3, 4}, {5, 6, 7, 8, 9}, {5, 6, 7, 8, 9}, {5, 6, 7, 8, 9}, {}, {}, {} ,
			{0}, {10, 10}, {-1, 10, -1, 10, -1}, {-1}
		}
	};
	
	/**
	 * Per [kind / 2][sheet][frame]: framerects index, then hit box x offset, y offset, width
	 * and height. A y offset of -1000 puts frameRect far above the sprite, so that frame cannot
	 * hit the player.
	 */
	static final int movePosition[][][][] = 
	{  
	    {
		    {// 0
				{0, 0 , -1000, 0, 0},
			    {1, 0, -1000, 0, 0},
			    {2, 0 , -1000, 0, 0},
			    {3, 0, -1000, 0, 0},
			    {4, 0, 0, 0, 0},
			    {5, 0, 0, 0, 0},
				{6, 5, 38, 63, 19},
			    {7, 24, 40, 33, 25},
			    {8, 23, 41, 27, 27},
				{9, 0, 0, 0, 0},
			    {30, 0, -1000, 0, 0}			// 10. Death
			},
	 	    {// 1
			    {10, 0, -1000, 0, 0},
			    {11, 0, -1000, 0, 0},
			    {12, 0, -1000, 0, 0},
			    {13, 0, -1000, 0, 0},
			    {14, 14, 7, 24, 32},
			    {15, 14, 7, 24, 32},
				{16, 9, 16, 28, 26},
				{17, 5, 15, 32, 27},
				{18, 0, 16, 34, 26},
				{19, 14, 7, 24, 32},
				{30, 0, -1000, 0, 0}			// 10. Death
			},
		    {// 2
				{20, 0, -1000, 0, 0},
			    {21, 0, -1000, 0, 0},
			    {22, 0, -1000, 0, 0},
			    {23, 0, -1000, 0, 0},
			    {24, 14, 7, 24, 32},
			    {25, 14, 7, 24, 32},
				{26, 12, 10, 50, 31},
				{27, 22, 5, 28, 33},
				{28, 15, 0, 31, 23},
				{29, 14, 7, 24, 32},
				{31, 0, -1000, 0, 0}			// 10. Death		
		    },
	    },
	    {
		    {// 0
		    	{0, 0, -1000, 0, 0},
			    {1, 0, -1000, 0, 0},
			    {2, 0, -1000, 0, 0},
			    {3, 0, -1000, 0, 0},
			    {4, 0, -1000, 0, 0},
			    {5, 14, 31, 12, 23},
				{6, 0, -1000, 0, 0},
			    {7, 14, 33, 10, 23},
			    {8, 0, -1000, 0, 0},
			    {9, 14, 33, 10, 23},
			    {30, 0, -1000, 0, 0}			// 10. Death
			},
	
	 	    {// 1
			    {10, 0, -1000, 0, 0},
			    {11, 0, -1000, 0, 0},
			    {12, 0, -1000, 0, 0},
			    {13, 0, -1000, 0, 0},
			    {14, 0, -1000, 0, 0},
			    {15, 4, 11, 23, 13},
				{16, 0, -1000, 0, 0},
				{17, 0, 10, 26, 12},
				{18, 0, -1000, 0, 0},
				{19, 0, 10, 26, 12},
				{30, 0, -1000, 0, 0}			// 10. Death
			},			
		
		    {// 2
				{20, 0, -1000, 0, 0},
			    {21, 0, -1000, 0, 0},
			    {22, 0, -1000, 0, 0},
			    {23, 0, -1000, 0, 0},
			    {24, 0, -1000, 0, 0},
			    {25, 15, 9, 9, 24},
				{26, 0, -1000, 0, 0},
				{27, 14, 0, 10, 32},
				{28, 0, -1000, 0, 0},
				{29, 14, 0, 10, 32},
				{31, 0, -1000, 0, 0}			// 10. Death		
		    }
	    }		
	};
	
	/**
	 * Placement data per [kind / 2][rect index], where the index comes from column 0 of
	 * movePosition. Elements 0 and 1 are the clip origin in the image and 2 and 3 the clip size.
	 * Elements 4 and 5 are the anchor offset subtracted from posX/posY when drawing, and 6 to 9
	 * the offset and size of screenRect. Indexes 30 and 31 are the death rects.
	 */
	static final int framerects[][][] = {
		{
				/* frames 0 - 9 */ 
				{0, 0, 26, 24, 20, 20, 0, 9, 30, 21}, {0, 0, 26, 24, 20, 20, 0, 9, 30, 21}, {0, 0, 26, 24, 20, 20, 0, 9, 30, 21}, {0, 0, 26, 24, 20, 20, 0, 9, 30, 21},
				{0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27},
				/* frames 10 - 19 */ 
				{0, 0, 26, 24, 20, 20, 0, 9, 30, 21}, {0, 0, 26, 24, 20, 20, 0, 9, 30, 21}, {0, 0, 26, 24, 20, 20, 0, 9, 30, 21}, {0, 0, 26, 24, 20, 20, 0, 9, 30, 21},
				{0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27},
				/* frames 20 - 29 */ 
				{0, 0, 26, 24, 20, 20, 0, 9, 30, 21}, {0, 0, 26, 24, 20, 20, 0, 9, 30, 21}, {0, 0, 26, 24, 20, 20, 0, 9, 30, 21}, {0, 0, 26, 24, 20, 20, 0, 9, 30, 21},
				{0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27}, {0, 0, 42, 30, 40, 30, 39, 11, 30, 27},
				/* die */ 
				{0, 0, 40, 25, 16, 23, 4, 0, 23, 23}, {0, 0, 40, 25, 16, 23, 4, 0, 23, 23}
		},
		{},
	};
	
	static {
		int points[][] = {{192, 144, 168, 75, 333, 408, 325}, {110, 205, 115, 52, 205, 295, 205}};
	}
	
	/**
	 * Used for displaying name of monster over its head
	 */
	String label = "";
	
	/**
	 * Index of the image set used for this monster
	 */
	int kind = 0;
	
	/**
	 * Kind of moves used for behaviour 
	 * 0 = wander
	 * 1 = toward player
	 * 2 = move away from player
	 * 3 = rest
	 */
	byte behaviour;
	/**
	 * Attacks started in the current attack mode; after one or two of them the monster switches to
	 * retreat.
	 */
	int tries;
	/**
	 * Counts fight rolls made while wandering; enough of them near the player switch to attack
	 * mode.
	 */
	int idleTicks;
	/**
	 * Calls spent in the current behaviour; wander, retreat and rest each end once it passes a
	 * random threshold.
	 */
	int tick;
	/**
	 * Uses the same bits as setDirection: 2 up, 4 down, 8 left, 16 right.
	 */
	int moveDir; /* current movement direction */
	
	/**
	 * Construct a new Monster
	 * @param screen battlescreen to show on
	 * @param type type of monster to construct
	 * @param name name shown over the monster
	 * @param posX start x position
	 * @param posY start y position
	 */
	public Monster(BattleScreen screen, int type, String name, int posX, int posY) {
		this.screen = screen;
		this.type = type;
		this.label= name;
		// Types 0/3, 1/4 and 2/5 share stats that grow with difficulty, e.g. type 1 at difficulty
		// 2 gets hp 450 + 60 = 510 and damage 34; any other type leaves hp, maxHp and damage as
		// they were.
		switch (this.type) {
			case 0:
			case 3:
				hp = 110 + screen.gameContext.saveData.difficulty * 15;
				maxHp = hp;
				damage = 16;
				break;
			case 1:
			case 4:
				hp = 450 + screen.gameContext.saveData.difficulty * 30;
				maxHp = hp;
				damage = 32 + screen.gameContext.saveData.difficulty;
				break;
			case 2:
			case 5:
				hp = 800 + screen.gameContext.saveData.difficulty * 50;
				maxHp = hp;
				damage = 42 + screen.gameContext.saveData.difficulty * 2;
				break;
		}
		// kind is always 0, so every monster uses the first frame tables and image set; images
		// load only while that set's first slot is empty, so later monsters reuse them.
		kind = 0;
		if (this.screen.enemyFrameSet1[kind][0] == null) {
			this.screen.loadEnemyImages(kind);
		}
		this.posX = posX;
		this.posY = posY;
		this.boundRect.x = this.posX;
		// Starts looking left (1), the same value setAction uses for a monster to the right of the
		// player.
		facing = 1;
		boundRect.width = 19;
		boundRect.height = 9;
	}
	
	/**
	 * Stores the direction bits and sets cooldown to 3, which animate counts down. Bits are tested
	 * up, down, left, right in that order and the first match sets facing (4, 8, 1, 2); facing is
	 * left alone while attacking (action 2). Only an idle monster is switched to walking, so hurt,
	 * attack and dying actions run on, and direction 0 turns walking back to idle.
	 */
	private void setDirection(byte newDirection) {
		direction = newDirection;
		cooldown = 3;
		if (direction == 0) {
			if (action == 1) {
				setAction((byte) 0);
			}
			return;
		}
		if ((direction & 2) == 2) {
			// up
			if (action != 2) facing = 4;
			if (action == 0) {
				setAction((byte) 1);
			}
			return;
		}
		if ((direction & 4) == 4) {
			// down
			if (action != 2) facing = 8;
			if (action == 0) {
				setAction((byte) 1);
			}
			return;
		}
		if ((direction & 8) == 8) {
			// left
			if (action != 2) facing = 1;
			if (action == 0) {
				setAction((byte) 1);
			}
			return;
		}
		if ((direction & 16) == 16) {
			// right
			if (action != 2) facing = 2;
			if (action == 0) {
				setAction((byte) 1);
			}
			return;
		}
		// Non-zero bits outside the four tested ones still start walking without changing facing.
		if (action == 0) {
			setAction((byte) 1);
		}
	}
	
	public final void setAction(byte newAction) {
		action = newAction;
		// Restarts the sequence; frameDelay 2 makes the next animate call read seqPos 0.
		seqPos = 0;
		frameDelay = 2;
		// Going idle turns the monster toward the player: left (1) when it is to the player's
		// right, else right (2).
		if (action == 0) {
			if (this.posX > screen.player.posX) {
				facing = 1;
			} else {
				facing = 2;
			}
		} else if (action == 9) {
			// Being hurt (9) freezes think for the next 6 calls via pauseTimer.
			pauseTimer = 6;
		}
	}
	
	/**
	 * Main think module for each monster
	 */
	public final void think() {
		// Inactive or dead monsters do nothing; a paused one only counts down pauseTimer.
		if (active == 0 || hp <= 0) {
			return;
		}
		if (pauseTimer > 0) {
			pauseTimer--;
			return;
		}
	
		// Until activated the monster stays put and only waits to come into view.
		if (activated) {
			switch (behaviour) {
				case 0:
					/* wander behaviour */
					if (tick == 0) {
						// A new leg starts: roll is 0..99. Below 70 the monster heads vertically
						// toward the map's middle row, otherwise horizontally toward the centre of
						// the view. E.g. mapHeight 200 and posY 60 give moveDir 4 (down).
						int roll = Math.abs(screen.gameContext.random.nextInt() % 100);
						if (roll < 70) {
							// move vertically
							if (this.posY < screen.mapHeight / 2) {
								moveDir = 4; // down
							} else {
								moveDir = 2; // up
							}							
						} else {
							// move horizontally toward the middle of the view
							if (this.posX < screen.viewX + UiStyle.screenWidth / 2) { // right
								moveDir = 16;
							} else {	// left
								moveDir = 8;
							}
						}
					}
					tick++;
					/* move in the same direction */
					setDirection((byte) moveDir);
					// Each call takes one step in moveDir, clamped 10 px inside the map edges.
					if (moveDir == 16) { // right
						this.posX += horizontalStep;
						if (this.posX > screen.mapWidth - 10) {
							this.posX = screen.mapWidth - 10;
						}
					} else if (moveDir == 8) { // left
						this.posX -= horizontalStep;
						if (this.posX < 10) {
							this.posX = 10;
						}
					} else if (moveDir == 2) { // up
						this.posY -= verticalStep;
						if (this.posY < 10) {
							this.posY = 10;
						}
					} else if (moveDir == 4) { // down
						this.posY += verticalStep;
						if (this.posY > screen.mapHeight - 10) {
							this.posY = screen.mapHeight - 10;
						}
					}
					/* after a while, change behaviour */
					if (tick > (7 + (screen.gameContext.random.nextInt() % 4))) {
						// nextInt() % 4 can be negative, so the threshold is 4..10 and a leg lasts
						// 5 to 11 calls before the next choice.
						tick = 0;
						int roll = Math.abs(screen.gameContext.random.nextInt() % 100);
						// Below 50: within 80 px Manhattan distance of the player, attack once
						// idleTicks passes 3..5; farther away, reset and keep wandering. A roll of
						// 50..87 rests and 88..99 attacks at once.
						if (roll < 50) { // fight
							idleTicks++;
							if (Math.abs(this.posX - screen.player.posX) + Math.abs(this.posY - screen.player.posY) < 80) {
								if (idleTicks > (4 + (screen.gameContext.random.nextInt() % 2))) {
									idleTicks = 0;
									behaviour = 1; // behaviour = attack mode
								}
							 } else {
								idleTicks = 0;
								tick = 0;
								behaviour = 0;
							}
						} else if (roll < 88) { // rest
							behaviour = 3;
						} else { // attack
							idleTicks = 0;
							behaviour = 1;
						}
					}
					break;
				case 1:
					/* attack mode */
					if (screen.player.state == 12) {
						// Player state 12 ends the attack and returns to wandering.
						idleTicks = 0;
						tick = 0;
						behaviour = 0;
						break;
					}
					// Closes the x gap to within 40 px while matching y to within 4 px; the last
					// setDirection call in each branch decides facing, so a vertical move
					// overrides the horizontal one.
					if (this.posX > screen.player.posX + 40) {
						this.posX -= horizontalStep;
						
						if (this.posY > screen.player.posY + 4) {
							this.posY -= verticalStep;
							setDirection((byte) 2);
						} else if (this.posY < screen.player.posY - 4) {
							this.posY += verticalStep;
							setDirection((byte) 4);
						} else {
							setDirection((byte) 8);
						}
					} else if (this.posX < screen.player.posX - 40) {
						setDirection((byte) 16);
						this.posX += horizontalStep;

						if (this.posY > screen.player.posY + 4) {
							this.posY -= verticalStep + 1;
							setDirection((byte) 2);
						} else if (this.posY < screen.player.posY - 4) {
							this.posY += verticalStep + 1;
							setDirection((byte) 4);
						} else {
							setDirection((byte) 16);
						}
					} else {
						/* close in x position... */
						if (this.posY > screen.player.posY + 4) {
							this.posY -= verticalStep + 1;
							setDirection((byte) 2);
						} else if (this.posY < screen.player.posY - 4) {
							this.posY += verticalStep + 1;
							setDirection((byte) 4);
						} else {
							/* on the same level.. */
							if (action != 9 && action != 2) {
								// In range: start one attack unless already hurt or attacking. The
								// retreat threshold is -1, 0 or 1, so the switch comes after the
								// first or second attack.
								setAction((byte) 2); // attack
		                        facing = (this.posX > screen.player.posX) ? 1 : 2; // face the player
								tries++;
								if (tries > (0 + (screen.gameContext.random.nextInt() % 2))) {
									tries = 0;
									behaviour = 2; // behaviour: move away
								}
							}
						}
					}
					break;
				case 2:
					// Retreat steps away from the player horizontally, and vertically only once
					// already more than 30 px away in y. Reaching a map edge, or tick passing
					// 12..20, switches to rest.
					tick++;
					if (this.posX > screen.player.posX) {
						setDirection((byte) 16);
						this.posX += horizontalStep;
						if (this.posX > screen.mapWidth) {
							this.posX = screen.mapWidth;
							idleTicks = 0;
							behaviour = 3;
						}
					} else {
						setDirection((byte) 8);
						this.posX -= horizontalStep;
						if (this.posX < 0) {
							this.posX = 0;
							idleTicks = 0;
							behaviour = 3;
						}
					}
					if (this.posY > screen.player.posY + 30) {
						setDirection((byte) 4);
						this.posY += verticalStep;
						if (this.posY > screen.mapHeight) {
							this.posY = screen.mapHeight;
							idleTicks = 0;
							behaviour = 3;
						}
					} else if (this.posY < screen.player.posY - 30) {
						setDirection((byte) 2);
						this.posY -= verticalStep;
						if (this.posY < 0) {
							this.posY = 0;
							idleTicks = 0;
							behaviour = 3;
						}
					}
					if (tick > 16 + (screen.gameContext.random.nextInt() % 5)) {
						tick = 0;
						behaviour = 3;
					}
					break;
				case 3:
					// Rest goes idle on its first call, which faces the player. After tick passes
					// 16..24 it picks wander 8 times in 10, else attack.
					if(tick == 0)  {
						setAction((byte) 0);
					}
					tick++;
					if (tick > 20 + (screen.gameContext.random.nextInt() % 5)) {
						tick = 0;
						if (Math.abs(screen.gameContext.random.nextInt() % 10) < 8) {
							behaviour = 0;
						} else {
							behaviour = 1; // attack player mode
							idleTicks = 0;
						}
					}
					break;
			}
			// Final clamp for all behaviours: x within 10..mapWidth-10 and y within
			// 20..mapHeight-2, tighter than retreat's own 0..map limits.
			if (this.posX < 10) {
				this.posX = 10;
			}
			if (this.posX > screen.mapWidth - 10) {
				this.posX = screen.mapWidth - 10;
			}
			if (this.posY < 20) {
				this.posY = 20;
			}
			if (this.posY > screen.mapHeight - 2) {
				this.posY = screen.mapHeight - 2;
			}
			
			// Overlap needs the player alive, within 12 px vertically and intersecting frameRect;
			// frames whose hit box has a -1000 y offset cannot reach.
			if (screen.player.hp > 0 && Math.abs(this.posY - screen.player.posY) < 12 && TextRenderer.intersects(frameRect, screen.player.area)) {
				// Only an attack deals damage and knockback: the player is pushed 2 px vertically
				// or 4 px horizontally along the monster's facing and turned to face it.
				if (this.action == 2) {
					screen.player.hp -= this.damage;
					screen.player.hitCount += 2;
					if ((this.facing & 4) == 4) {
						screen.player.posY -= 2;
						screen.player.facing = 8;
					} else if ((this.facing & 8) == 8) {
						screen.player.posY += 2;
						screen.player.facing = 4;
					} else if ((this.facing & 2) == 2) {
						screen.player.posX += 4;
						screen.player.facing = 1;
					} else {
						screen.player.posX -= 4;
						screen.player.facing = 2;
					}
				}
				// hp is floored at 0 and hitCount capped at maxHits; the player is set to state 9
				// on any overlap, attacking or not. E.g. damage 34 against hp 20 leaves 0.
				if (screen.player.hp < 0) {
					screen.player.hp = 0;
				}
				if (screen.player.hitCount > screen.player.maxHits) {
					screen.player.hitCount = screen.player.maxHits;
				}
				screen.player.setState((byte) 9);
			}
		} else { 	/* if not active */
			// With screenWidth still 0 this window is viewX - 20 to viewX + 15.
			if (this.posX > screen.viewX - 20 && this.posX < screen.viewX + UiStyle.screenWidth + 15) {
				activated = true;
			}
		}
	}
	
	/**
	 * Update the position and animation of the sprite
	 */
	public final void animate() {
		// cooldown, set to 3 by setDirection, only counts down here.
		if (cooldown > 0) cooldown--;
		
		// Each frame shows for two calls: the frame is read when frameDelay is 2, and seqPos
		// advances when frameDelay reaches 0. E.g. the 4-frame walk loops every 8 calls and the
		// 6-frame attack ends after 12.
		if (frameDelay > 0) {
			if (frameDelay == 2) {
				frame = moveFrameList[kind / 2] [action] [seqPos];
			}
			frameDelay--;
			if (frameDelay == 0 && seqPos < moveFrameList[kind / 2][action].length - 1) {
				seqPos++;
				frameDelay = 2;
			} else if (frameDelay == 0) {
				if (action == 2) {
					pauseTimer = 6;
					setAction((byte) 0);
				} else if (action == 9) {
					setAction((byte) ((hp > 0) ? 0 : 10));
				} else if (action == 11 || action == 10) {
					/* stay at end frame */
				} else {
					seqPos = 0;
					frameDelay = 2;
				}
			}
		}
		if (frame >= 0) {
			// Left or right facing uses sheet 1, up uses sheet 2, anything else sheet 0.
			int sheet = 0;
			if ((facing & 2) == 2 || (facing & 1) == 1) {
				sheet = 1;
			} else if ((facing & 4) == 4) {
				sheet = 2;
			}
			int[] rects = framerects[kind / 2][movePosition[kind / 2] [sheet] [frame] [0]];
			// Facing right mirrors the rects about posX. For frame 0 on sheet 1 (rect 10: element
			// 4 = 20, 6 = 0, 8 = 30), screenRect x is posX - 10 facing right and posX - 20
			// otherwise, spanning posX-10..posX+20 versus posX-20..posX+10.
			if ((facing & 2) == 2) {
				screenRect.setBounds(posX + rects[4] - rects[6] -
						rects[8], posY - rects[5] + rects[7],
						rects[8], rects[9]);
				frameRect.setBounds(posX + rects[4] - movePosition[kind / 2] [sheet] [frame] [1] - movePosition[kind / 2] [sheet] [frame] [3], posY - rects[5] + movePosition[kind / 2] [sheet] [frame] [2], movePosition[kind / 2] [sheet] [frame] [3], movePosition[kind / 2] [sheet] [frame] [4]);
			} else {
				screenRect.setBounds(posX - rects[4] + rects[6],
						posY - rects[5] + rects[7],
						rects[8], rects[9]);
				frameRect.setBounds(posX - rects[4] + movePosition[kind / 2] [sheet] [frame] [1], posY - rects[5] + movePosition[kind / 2] [sheet] [frame] [2], movePosition[kind / 2] [sheet] [frame] [3], movePosition[kind / 2] [sheet] [frame] [4]);
			}
		}
		
		if (action == 10) { ///dying
			// deathTimer counts calls spent dying; after 16 the monster goes inactive and the
			// battle totals update.
			deathTimer++;
			if (deathTimer >= 16) {
				active = 0;
				screen.gameContext.killCount++;
				// Each kill lowers the enemy pool by 5, floored at 0.
				screen.enemyHp -= 5;
				if (screen.enemyHp <= 0) {
					screen.enemyHp = 0;
				}
				boolean winner = false;
				// In battle modes 1, 2, 4 and 5, killing a type 1, 2, 4 or 5 monster wins and
				// records its label; in other modes the battle is won once enemyHp reaches 0.
				if (screen.gameContext.battleMode == 1 || screen.gameContext.battleMode == 2 || screen.gameContext.battleMode == 4 || screen.gameContext.battleMode == 5) {
					if (type == 1 || type == 2 || type == 4 || type == 5) {
						winner = true;
						screen.gameContext.labels.addElement(label);
					}
				} else {
					if (screen.enemyHp <= 0) {
						winner = true;
					}
				}
				// Modes 1 and 4 add one extra monster, once per screen via specialEvent, when
				// enemyHp falls to 43..57 (50 plus -7..7). Its type equals battleMode and it is
				// placed within 10..mapWidth-11 and 10..mapHeight-11, e.g. mapWidth 240 gives x
				// 10..229.
				if ((screen.gameContext.battleMode == 1 || screen.gameContext.battleMode == 4) && screen.enemyHp <= 50 + (screen.gameContext.random.nextInt() % 8)) {
					if (screen.specialEvent == false) {
						screen.specialEvent = true;
						screen.enemies.addElement(new Monster(screen, screen.gameContext.battleMode, screen.gameContext.opponentName, Math.abs(screen.gameContext.random.nextInt() % (screen.mapWidth - 20)) + 10, Math.abs(screen.gameContext.random.nextInt() % (screen.mapHeight - 20)) + 10));
					}
				}
				// Winning zeroes the pool, starts winTimer, sets every living monster idle and
				// puts the player into state 13.
				if (winner == true) {
					screen.enemyHp = 0;
					screen.winTimer = 1;
					for (int idx = 0; idx < screen.enemies.size(); idx++) {
						if ( ((Monster)screen.enemies.elementAt(idx)).hp > 0) {
							((Monster)screen.enemies.elementAt(idx)).setAction((byte) 0);
						}
					}
					screen.player.setState((byte) 13);
					System.gc();
				}
				// spawnMargin grows by 4 per kill, up to enemyMaxHpBase.
				screen.spawnMargin += 4;
				if (screen.spawnMargin > screen.enemyMaxHpBase) {
					screen.spawnMargin = screen.enemyMaxHpBase;
				}
				// Adds 10 * (2 * type + 1): 10 for type 0, 30 for type 1, 110 for type 5.
				screen.gameContext.score += (10 * (2 * this.type + 1));
			}
		}
	}
	
	/**
	 * draw the monster onto the screen
	 */
	public final void draw() {
		// Nothing is drawn while the player is in state 14, when inactive, or when frame is -1
		// (the death blink).
		if (screen.player.state == 14) {
			return;
		}
		if (active == 0) {
			return;
		}
		if (frame >= 0) {
			// rects default to sheet 0 and are replaced for left/right (sheet 1) or up (sheet 2)
			// facing; frame 10 then switches to image slot 3 but keeps the rect chosen by facing.
			int[] rects = framerects[kind / 2][movePosition[kind / 2] [0] [frame] [0]];
			int sheet = 0;
			if ((facing & 2) == 2 || (facing & 1) == 1) {
				rects = framerects[kind / 2][movePosition[kind / 2] [1] [frame] [0]];
				sheet = 1;
			} else if ((facing & 4) == 4) {
				rects = framerects[kind / 2][movePosition[kind / 2] [2] [frame] [0]];
				sheet = 2;
			}
			if (frame == 10) {
				sheet = 3;
			}
			int shakeX = 0, shakeY = 0;
			// A hurt monster jitters 1 px each way at random: nextInt() % 2 is -1, 0 or 1, and
			// only 0 gives -1.
			if (action == 9) { // hurt
				shakeX = (screen.gameContext.random.nextInt() % 2) == 0 ? -1 : 1;
				shakeY = (screen.gameContext.random.nextInt() % 2) == 0 ? -1 : 1;
			}
			// Right facing draws from enemyFrameSet2 shifted 10 px right, and other facings use
			// enemyFrameSet1. Attack frames come from slot sheet + 4, except the death image in
			// slot 3.
			if ((facing & 2) == 2) {
				if (action == 2 && sheet != 3) {
					TextRenderer.drawImageClipped(screen.gameContext.graphics, screen.enemyFrameSet2[0][sheet + 4], rects[0], rects[1], posX - rects[4] + shakeX - screen.viewX + 10, posY - rects[5] + shakeY - screen.viewY, rects[2], rects[3]);
				} else {
					TextRenderer.drawImageClipped(screen.gameContext.graphics, screen.enemyFrameSet2[0][sheet], rects[0], rects[1], posX - rects[4] + shakeX - screen.viewX + 10, posY - rects[5] + shakeY - screen.viewY, rects[2], rects[3]);
				}
			} else {
				if (action == 2 && sheet != 3) {
					TextRenderer.drawImageClipped(screen.gameContext.graphics, screen.enemyFrameSet1[0][sheet + 4], rects[0], rects[1], posX - rects[4] + shakeX - screen.viewX,
							posY - rects[5] + shakeY - screen.viewY, rects[2], rects[3]);
				} else {
					if (screen.enemyFrameSet1[0][sheet] == null) {
						System.out.println(sheet);
					}
					TextRenderer.drawImageClipped(screen.gameContext.graphics, screen.enemyFrameSet1[0][sheet], rects[0], rects[1], posX - rects[4] + shakeX - screen.viewX,
							                posY - rects[5] + shakeY - screen.viewY, rects[2], rects[3]);				
				}
			}
			// A non-empty label is drawn bottom-centred at posX, rects[3] - 15 px above posY, in
			// the two colours passed to drawOutlinedString.
			if (!label.equals("")) {
				TextRenderer.drawOutlinedString(screen.gameContext.graphics, 0xFF0000, 0xF98354, label, posX - screen.viewX, posY - screen.viewY - rects[3] + 15, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}
}
