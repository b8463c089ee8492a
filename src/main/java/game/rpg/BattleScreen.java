/*
 * Runs one battle: each update() call first handles a pending stage reload behind a wipe
 * transition, then draws the scene, then, unless a wait timer or transition is running, advances
 * input and simulation through processTurn, whose byte result (1, 2 or 7) is passed back to the
 * caller. The constructor loads the player frames, restores player hp and hit count from the Game
 * object and fills the enemy list through loadStage. Menu, quit dialog, win and fail timers live
 * in fields read by processTurn, drawScene and toggleMenu, and release() nulls the images and
 * writes hp and hit count back to the Game object.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗画面: 管理关卡动画(角色和怪物位图数组), 地图, 任务结果, 以及战斗状态等数据.
public final class BattleScreen implements Updatable {
	// 过场状态(0:无 / 1:遮盖画面 / 2:揭开画面).
	byte transitionState;
	// 过场偏移
	static int transitionOffset = 0;
	/**
	 * When set, update() starts the covering transition and, once the screen is fully covered,
	 * loads pendingStage and clears this flag.
	 */
	boolean restorePending = false;

	// 地图移动位置
	int viewX;
	/**
	 * Set by updateCamera; drawBackground subtracts viewX and viewY from each tile position, so
	 * they are the map point shown at the screen's top-left corner.
	 */
	int viewY;

	// 怪物表
	Vector enemies;
	// 当前敌人血量
	int enemyHp;
	// 信息计时器
	int winTimer;
	/**
	 * Both timers stay 0 until set elsewhere; once positive, processTurn increments them each call
	 * and ends the battle when one reaches 50, and drawScene shows the matching result text
	 * meanwhile.
	 */
	int failTimer;

	// 地图背景.
	Image background;
	// 怪物动画1
	Image[][] enemyFrameSet1;
	// 怪物动画2
	Image[][] enemyFrameSet2;
	// 额外动画帧.
	Image[] extraFrames;
	// 主角动画帧.
	Image[] playerFrames;
	// 主角另一方向的动画帧.
	Image[] playerFramesB;

	// 为true时跳过一次菜单确认
	boolean inputLocked = false;

	/**
	 * Set by loadStage when battleMode is 2 or 5; nothing in this class resets it.
	 */
	boolean specialEvent;
	// 当前地图高度
	int mapHeight;
	// 当前地图宽度
	int mapWidth;
	// 当前关卡
	int stage = 0;

	// 敌人最大血量
	int enemyMaxHp;
	// 默认血量
	int enemyMaxHpBase;

	// 菜单项(继续,退出).
	String[] menuItems;
	// 滚动速度
	int menuScrollSpeed;
	// 生成边界
	int spawnMargin;
	// 闪屏效果
	boolean flashEnabled;
	// 待载入的关卡
	int pendingStage;
	// 主角
	public Player player;
	// 游戏框架.
	Game gameContext;
	// 菜单是否开启状态
	boolean menuOpen;
	// 面板高度
	int menuHeight;
	// 面板宽度
	int panelWidth;
	// 横向位置
	int menuX;
	int lives;
	// 菜单光标
	byte menuCursor;
	// 附加效果
	Vector effects;

	// 构造方法
	public BattleScreen(Game game) {
		winTimer = 0;
		failTimer = 0;
		flashEnabled = false;
		restorePending = false;
		inputLocked = false;
		enemyMaxHp = 100;
		enemyHp = 100;
		enemyMaxHpBase = 100;
		spawnMargin = 20;
		enemies = new Vector();
		enemyFrameSet1 = new Image[4][7];
		enemyFrameSet2 = new Image[4][7];
		effects = new Vector();
		specialEvent = false;
		menuOpen = false;
		menuItems = new String[] { "继续", "退出" };
		playerFrames = new Image[7];
		playerFramesB = new Image[7];
		lives = 1;
		try {
			background = Image.createImage("/battle/battlebg.png");
			Image idleFront = Image.createImage("/battle/people/char_mov2.png");
			// Slots 0, 1 and 3 share the front idle image and slot 2 takes the back one; in
			// playerFramesB only slots 1, 3 and 5 are filled, so its other slots stay null.
			playerFrames[3] = playerFrames[1] = playerFrames[0] = idleFront;

			Image idleBack = Image.createImage("/battle/people/char_mov4.png");
			playerFramesB[3] = playerFrames[2] = playerFramesB[1] = idleBack;

			Image attackFront = Image.createImage("/battle/people/char_attack2.png");
			playerFrames[5] = playerFrames[4] = attackFront;
			playerFrames[6] = playerFramesB[5] = Image
					.createImage("/battle/people/char_attack4.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Width covers the label's text plus UiStyle.sizes[2], sizes[3] and 8 px; height is one
		// font line per menu item plus sizes[0] and sizes[1].
		panelWidth = UiStyle.font.stringWidth("状态") + UiStyle.sizes[2]
				+ UiStyle.sizes[3] + 8;
		menuHeight = menuItems.length * UiStyle.fontHeight + UiStyle.sizes[0]
				+ UiStyle.sizes[1];
		// The panel starts just off the right edge, so opening with a slide moves it in from
		// there.
		menuX = UiStyle.screenWidth;
		gameContext = game;

		// hp and hitCount come from the values release() stored on the Game object, carrying them
		// from one battle to the next; the start position is set after loadStage, which does not
		// touch the player.
		player = new Player(this);
		player.hp = gameContext.savedHp;
		player.hitCount = gameContext.savedHits;
		loadStage(game.battleTerrain);
		player.posX = 90;
		player.posY = 90;
	}

	// 释放额外图片资源.
	private void clearExtraFrames() {
		// Nulls each slot and the array so the images can be collected, then requests a GC; does
		// nothing when the array is already null.
		if (extraFrames != null) {
			for (int i = 0; i < extraFrames.length; i++) {
				extraFrames[i] = null;
			}
			extraFrames = null;
			System.gc();
		}
	}

	// 更新地图界面，跟随主角移动.
	public final void updateCamera() {
		// The camera centres on the player and is clamped to the map. For mapWidth 400 and posX
		// 380 with screenWidth 176: 292 is clamped to 224. A map narrower than the screen ends with
		// a negative view, because the second clamp wins.
		viewX = player.posX - UiStyle.screenWidth / 2;
		if (viewX < 0)
			viewX = 0;
		if (viewX + UiStyle.screenWidth > mapWidth)
			viewX = mapWidth - UiStyle.screenWidth;
		viewY = player.posY - UiStyle.screenHeight / 2 - 26;
		if (viewY < 0)
			viewY = 0;
		if (viewY + UiStyle.screenHeight > mapHeight)
			viewY = mapHeight - UiStyle.screenHeight;
	}

	// 载入当前地图.
	private void loadStage(int newStage) {
		// Spawn positions are Math.abs(nextInt() % (size - 20)) + 10, so with mapWidth 400 x falls
		// in 10..389; a size of exactly 20 would make the remainder divide by zero. Once
		// saveData.itemCount is 2 or more, each spawn type is raised by 3. Previous enemies and
		// effects are cleared before spawning.
		stage = newStage;
		mapWidth = LevelData.sizes[stage][0];
		mapHeight = LevelData.sizes[stage][1];
		clearExtraFrames();
		enemies.removeAllElements();
		effects.removeAllElements();
		System.gc();
		for (int i = 0; i < LevelData.spawns[stage].length; i++) {
			if (gameContext.saveData.itemCount < 2) {
				enemies.addElement(new Monster(this,
						LevelData.spawns[stage][i][0], "",
						Math.abs(gameContext.random.nextInt() % (mapWidth - 20))
								+ 10,
						Math.abs(gameContext.random.nextInt()
								% (mapHeight - 20))
								+ 10));
			} else {
				enemies.addElement(new Monster(this,
						LevelData.spawns[stage][i][0] + 3, "",
						Math.abs(gameContext.random.nextInt() % (mapWidth - 20))
								+ 10,
						Math.abs(gameContext.random.nextInt()
								% (mapHeight - 20))
								+ 10));
			}
		}
		// Modes 2 and 5 add one extra Monster whose type is the mode number and whose name is
		// opponentName.
		if (gameContext.battleMode == 2 || gameContext.battleMode == 5) {
			specialEvent = true;
			enemies.addElement(new Monster(this, gameContext.battleMode,
					gameContext.opponentName,
					Math.abs(gameContext.random.nextInt() % (mapWidth - 20))
							+ 10,
					Math.abs(gameContext.random.nextInt() % (mapHeight - 20))
							+ 10));
		}
	}

	// 释放资源.
	public final void release() {
		// Images are dropped and a GC requested before hp and hitCount are copied back, so the
		// next BattleScreen constructor can restore them; the frame arrays themselves are kept
		// with null slots.
		clearExtraFrames();
		for (int i = 0; i < playerFrames.length; i++) {
			playerFrames[i] = null;
		}
		for (int i = 0; i < playerFramesB.length; i++) {
			playerFramesB[i] = null;
		}
		for (int i = 0; i < enemyFrameSet1.length; i++) {
			for (int j = 0; j < enemyFrameSet1[i].length; j++) {
				enemyFrameSet1[i][j] = null;
			}
		}
		for (int i = 0; i < enemyFrameSet2.length; i++) {
			for (int j = 0; j < enemyFrameSet2[i].length; j++) {
				enemyFrameSet2[i][j] = null;
			}
		}
		enemies.removeAllElements();
		System.gc();
		gameContext.savedHp = player.hp;
		gameContext.savedHits = player.hitCount;
	}

	// 作战动作(驱动主角和怪物/AI), 怪物少于4个时补充生成.
	private byte processTurn() {
		// Checks in priority order: a running fail timer, then a running win timer, then an open
		// dialog, then the menu, then normal play. Returns 2 when quit is confirmed or the fail
		// timer hits 50, 7 when the win timer hits 50, otherwise 1.
		if (failTimer <= 0) {
			if (winTimer <= 0) {
				if (gameContext.dialogOpen) {
					// The dialog counts as the quit prompt only while the menu is open with the
					// cursor on the last item; a key from 131072, 4096 or 32 then returns 2, and
					// 262144 closes the prompt and restores the menu soft keys. Any other dialog
					// just closes on the first key group, with soft keys that match whether the
					// menu is open.
					if (menuOpen && menuCursor == menuItems.length - 1) {
						if (gameContext.checkKey(131072, true)
								|| gameContext.checkKey(4096, true)
								|| gameContext.checkKey(32, true)) {
							gameContext.dialogOpen = false;
							gameContext.setSoftKeys("", "");
							return 2;
						} else if (gameContext.checkKey(262144, true)) {
							gameContext.dialogOpen = false;
							gameContext.setSoftKeys("确认", "返回");
						}
					} else if (gameContext.checkKey(131072, true)
							|| gameContext.checkKey(4096, true)
							|| gameContext.checkKey(32, true)) {
						gameContext.setSoftKeys(menuOpen ? "确认" : "", menuOpen ? "返回" : "");
						gameContext.dialogOpen = false;
					}
				} else if (menuOpen
						|| !gameContext.checkKey(262144, true)) {
					if (menuOpen) {
						if (gameContext.checkKey(131072, true)
								|| gameContext.checkKey(4096, true)
								|| gameContext.checkKey(32, true)) {
							if (gameContext.dialogOpen) {
								gameContext.dialogOpen = false;
								gameContext.setSoftKeys("确认", "返回");
							} else if (!inputLocked) {
								switch (menuCursor) {
								case 0:
									toggleMenu(false);
									break;
								case 1:
									gameContext.dialogOpen = true;
									gameContext.dialogText = "您确认要退出?";
									gameContext.setSoftKeys("是", "否");
									break;
								default:
									return 1;
								}
							} else {
								inputLocked = false;
							}
						} else if (gameContext
								.checkKey(16384, true)
								|| gameContext.checkKey(256, true)) {
							// The cursor wraps both ways: with 2 items, down from 1 gives 0, and
							// up adds menuItems.length first so 0 gives 1 instead of a negative
							// remainder. Landing on any item but 1 clears inputLocked.
							menuCursor = (byte) (++menuCursor % menuItems.length);
							if (menuCursor != 1) {
								inputLocked = false;
							}
						} else if (gameContext.checkKey(1024, true)
								|| gameContext.checkKey(4, true)) {
							menuCursor = (byte) ((menuItems.length + menuCursor - 1) % menuItems.length);
							if (menuCursor != 1) {
								inputLocked = false;
							}
						} else if (gameContext.checkKey(262144, true)) {
							toggleMenu(false);
						}
					} else {
						// In state 7 only the player animates and updates; enemies freeze.
						if (player.state != 7) {
							player.animate();
							// Monsters whose active is not 1 are removed during this animate pass,
							// before the player update and the think pass.
							for (int i = 0; i < enemies.size(); i++) {
								if (((Monster) enemies.elementAt(i)).active == 1) {
									((Monster) enemies.elementAt(i)).animate();
								} else {
									// Step back after removing, so the element that shifts into
									// slot i is not skipped.
									enemies.removeElementAt(i);
									i--;
								}
							}
							player.update();
							// While the player is in state 14, enemies still animate but do not
							// think.
							if (player.state != 14) {
								for (int i = 0; i < enemies.size(); i++) {
									if (((Monster) enemies.elementAt(i)).active == 1) {
										((Monster) enemies.elementAt(i)).think();
									}
								}
							}
							// Below 4 enemies, 6 more are added from the first 6 spawn entries of
							// the stage, typed and placed as in loadStage, so the count jumps to
							// between 6 and 9.
							if (enemies.size() < 4) {
								for (int i = 0; i < 6; i++) {
									if (gameContext.saveData.itemCount < 2) {
										enemies.addElement(new Monster(
												this,
												LevelData.spawns[stage][i][0],
												"",
												Math.abs(gameContext.random.nextInt()
														% (mapWidth - 20))
														+ 10,
												Math.abs(gameContext.random.nextInt()
														% (mapHeight - 20))
														+ 10));
									} else {
										enemies.addElement(new Monster(
												this,
												LevelData.spawns[stage][i][0] + 3,
												"",
												Math.abs(gameContext.random.nextInt()
														% (mapWidth - 20))
														+ 10,
												Math.abs(gameContext.random.nextInt()
														% (mapHeight - 20))
														+ 10));
									}
								}
								return 1;
							}
						} else {// 状态7时只更新主角
							player.animate();
							player.update();
						}
						return 1;
					}
				} else {
					toggleMenu(false);
				}
			} else {
				// At 50, skillA and skillB take the column and row of map.allies[0] and the save
				// is written before returning 7.
				winTimer++;
				if (winTimer >= 50) {
					gameContext.saveData.skillA = gameContext.map.allies[0].col;
					gameContext.saveData.skillB = gameContext.map.allies[0].row;
					gameContext.saveData.save();
					return 7;
				}
			}
		} else {
			// While failing, the player animates without updating and active enemies keep
			// animating and thinking unless the player is in state 14; inactive monsters are not
			// removed here.
			failTimer++;
			if (failTimer >= 50) {
				return 2;
			}
			player.animate();
			if (player.state != 14) {
				for (int i = 0; i < enemies.size(); i++) {
					if (((Monster) enemies.elementAt(i)).active == 1) {
						((Monster) enemies.elementAt(i)).animate();
					}
				}
				for (int i = 0; i < enemies.size(); i++) {
					if (((Monster) enemies.elementAt(i)).active == 1) {
						((Monster) enemies.elementAt(i)).think();
					}
				}
			}
		}
		return 1;
	}

	// 底层HUD.
	private void drawHud() {
		// Bars scale linearly with truncating division: enemyHp 50 of 100 gives 19 of 38 px, hp is
		// drawn over 53 px and hitCount over 60 px; enemyMaxHp, maxHp and maxHits must be
		// non-zero.
		gameContext.graphics.setColor(176, 210, 20);
		gameContext.graphics.drawString("敌", (UiStyle.screenWidth - 40) - 15, 5,
				Graphics.TOP | Graphics.LEFT);
		drawBar(2, UiStyle.screenWidth - 40, 7, (enemyHp * 38) / enemyMaxHp);

		gameContext.graphics.setColor(255, 0, 0);
		gameContext.graphics.drawString("生命", 0, 100, Graphics.TOP | Graphics.LEFT);

		gameContext.graphics.setColor(0, 0, 255);
		gameContext.graphics.drawString("能量", 0, 113, Graphics.TOP | Graphics.LEFT);
		drawBar(0, 24, 105, (player.hp * 53) / player.maxHp);

		gameContext.graphics.setColor(16315957);
		// Shows saveData.lastStage plus one.
		gameContext.graphics.drawString(
				("×" + (gameContext.saveData.lastStage + 1)), 92, 100, Graphics.TOP | Graphics.LEFT);

		// A full hit count blinks, skipping the bar and the hint on frames where frameCount % 3 is
		// 0; the skill hint shows when full, and otherwise the assist hint shows only when
		// overlay.inGame is false.
		if (player.hitCount != player.maxHits
				|| gameContext.frameCount % 3 != 0) {
			drawBar(1, 24, 118, (player.hitCount * 60) / player.maxHits);
			if (player.hitCount == player.maxHits) {
				gameContext.graphics.setColor(16315957);
				gameContext.graphics.drawString("按*技能", 1, 1, Graphics.TOP | Graphics.LEFT);
			} else if (!gameContext.overlay.inGame) {
				gameContext.graphics.setColor(16315957);
				gameContext.graphics.drawString("按#援助", 1, 1, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// 绘制地图背景(或闪屏).
	private void drawBackground() {
		// Fills the whole screen with one colour on odd fallSpeed values while flashEnabled, or on
		// odd idleCounter values below 5 in player state 7; otherwise state 7 clears to black and
		// skips the tiles.
		if (flashEnabled && player.fallSpeed % 2 == 1) {
			gameContext.graphics.setColor(16777215);
			gameContext.graphics.fillRect(0, 0, UiStyle.screenWidth,
					UiStyle.screenHeight);
		} else if (player.state == 7 && player.idleCounter < 5
				&& player.idleCounter % 2 == 1) {
			gameContext.graphics.setColor(16777215);
			gameContext.graphics.fillRect(0, 0, UiStyle.screenWidth,
					UiStyle.screenHeight);
		} else {
			if (player.state == 7) {
				gameContext.graphics.setColor(0);
				gameContext.graphics.fillRect(0, 0, UiStyle.screenWidth,
						UiStyle.screenHeight);
				return;
			}
			// Only background tiles that intersect the view are drawn. For a 64 px tile, viewX 100
			// and screenWidth 176, tiles 1..4 are drawn, the first at x = -36.
			for (int i = 0; i * background.getWidth() < viewX + UiStyle.screenWidth; i += 1) {
				if ((i + 1) * background.getWidth() > viewX) {
					for (int j = 0; j * background.getHeight() < viewY
							+ UiStyle.screenHeight; j += 1) {
						if ((j + 1) * background.getHeight() > viewY) {
							gameContext.graphics.drawImage(background, (i
									* background.getWidth() - viewX), (j
									* background.getHeight() - viewY), Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
	}

	// 动作值设置
	public final void setPlayerAction(int action) {
		// Action 0 sets player state 7 and any other value sets 12; a failure in setState is
		// logged and not rethrown.
		try {
			if (action == 0) {
				player.setState((byte) 7);
			} else {
				player.setState((byte) 12);
			}
		} catch (Exception e) {
			ErrorLog.logException(e);
		}
	}

	// 加载怪物图片.
	public final void loadEnemyImages(int kind) {
		// Only kind 0 loads images, filling row 0 of both sets with the same slot-sharing pattern
		// as the player frames; any other kind, or a failed load, leaves the remaining slots
		// unchanged and reports nothing.
		try {
			if (kind == 0) {
				enemyFrameSet1[0][3] = enemyFrameSet1[0][1] = enemyFrameSet1[0][0] = Image
						.createImage("/battle/enemy1/enm_mov1_2.png");
				enemyFrameSet2[0][3] = enemyFrameSet1[0][2] = enemyFrameSet2[0][1] = Image
						.createImage("/battle/enemy1/enm_mov1_4.png");
				enemyFrameSet1[0][4] = enemyFrameSet1[0][5] = Image
						.createImage("/battle/enemy1/enm_attack1_2.png");
				enemyFrameSet1[0][6] = enemyFrameSet2[0][5] = Image
						.createImage("/battle/enemy1/enm_attack1_4.png");
			}
		} catch (Exception ignored) {
		}
	}

	// 画过场图效果.
	private void drawTransition() {
		int offsetStepX = 0;// 偏移格x
		int screenWidth = UiStyle.screenWidth;// 屏宽
		gameContext.graphics.setColor(0);
		switch (transitionState) {
		case 1:
			// 遮盖画面
			for (int i = 0; i < 8; i++) {
				// Each of the 8 strips grows 2 px per frame, strip i starting i frames late. Width
				// is capped at screenWidth / 8, plus 2 px when screenWidth is not a multiple of 8 so the
				// remainder gap is covered. For screenWidth 180: cap 22, then 24.
				if ((offsetStepX = (transitionOffset - i) * 2) < 0) {
					offsetStepX = 0;
				}
				if (offsetStepX > screenWidth / 8
						&& (offsetStepX = screenWidth / 8) * 8 < screenWidth)
					offsetStepX += 2;
				gameContext.graphics.fillRect(i * screenWidth / 8, 0, offsetStepX,
						UiStyle.screenHeight);
			}
			// The last strip reaches its cap once (offset - 8) * 16 exceeds screenWidth, so the screen
			// is fully covered when the state flips to 2.
			if ((transitionOffset - 8) * 2 * 8 > screenWidth) {

				// The reveal starts at screenWidth / 16, which makes every strip full width on its first
				// frame. update() then loads the stage under a fully black screen.
				transitionOffset = screenWidth / 16;
				transitionState = 2;
				gameContext.graphics.setColor(16777215);
				gameContext.graphics.drawString("正在加载......",
						UiStyle.screenWidth / 2, UiStyle.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			}
			transitionOffset += 1;
			break;
		case 2:
			// 揭开画面
			for (int i = 0; i < 8; i++) {
				// Each strip is anchored at the right edge of its eighth, and since its width is
				// (offset + i) * 2 with the offset counting down, strip 0 opens first; all widths
				// reach 0 by offset -7. transitionOffset is static, so every instance shares it.
				if ((offsetStepX = (transitionOffset + i) * 2) < 0) {
					offsetStepX = 0;
				}
				if (offsetStepX > screenWidth / 8
						&& (offsetStepX = screenWidth / 8) * 8 < screenWidth) {
					offsetStepX += 2;
				}
				gameContext.graphics.fillRect((i + 1) * screenWidth / 8 - offsetStepX,
						0, offsetStepX, UiStyle.screenHeight);
			}
			if (transitionOffset + 8 < 0) {
				transitionOffset = 0;
				transitionState = 0;
			}
			transitionOffset -= 1;
			break;
		}
	}

	// Z轴排序渲染背景，角色，怪物和游戏HUD，游戏菜单
	private void drawScene() {
		drawBackground();
		Sprite[] spriteArr = new Sprite[1 + enemies.size() + effects.size()];
		if (player.state == 7 && (player.idleCounter >= 5
				|| player.idleCounter % 2 != 1)) {
			spriteArr = new Sprite[1 + enemies.size()];
			spriteArr[0] = player;
			for (int i = 0; i < enemies.size(); i++) {
				spriteArr[1 + i] = (Monster) enemies.elementAt(i);
			}
		} else {
			spriteArr[0] = player;
			for (int i = 0; i < enemies.size(); i++) {
				spriteArr[1 + i] = (Monster) enemies.elementAt(i);
			}
		}
		// An exchange sort on posY puts higher sprites first, so sprites nearer the bottom draw
		// later and overlap those behind them.
		for (int i = 0; i < spriteArr.length - 1; i++) {
			for (int j = i + 1; j < spriteArr.length; j++) {
				if (spriteArr[j].posY < spriteArr[i].posY) {
					Sprite sprite = spriteArr[i];
					spriteArr[i] = spriteArr[j];
					spriteArr[j] = sprite;
				}
			}
		}
		for (int i = 0; i < spriteArr.length; i++) {
			spriteArr[i].draw();
		}
		drawHud();
		if (menuOpen) {
			if (menuScrollSpeed == 0) {
				menuX = (UiStyle.screenWidth - 2) - panelWidth;
			} else {
				// A positive speed slides the panel left into place, and a negative speed slides
				// it out to the right. Past screenWidth, the menu closes and the cursor resets.
				menuX -= menuScrollSpeed;//x轴偏移
				// With screenWidth 176 and panelWidth 60, sliding in from 176 by 10 per frame
				// reaches 106, is snapped to 113, and the next frame's speed-0 branch sets the
				// rest position 114.
				if (menuX < (UiStyle.screenWidth - 2) - panelWidth) {
					menuX = ((UiStyle.screenWidth - 2) - panelWidth) - 1;
					menuScrollSpeed = 0;
				} else if (menuX > UiStyle.screenWidth) {
					menuScrollSpeed = 0;
					menuCursor = 0;
					menuOpen = false;
					gameContext.setSoftKeys("", "");
				}
			}
			gameContext.drawPanel(gameContext.graphics, menuX, 2, panelWidth,
					menuHeight);
			gameContext.graphics.setColor(16777215);
			for (int i = 0; i < menuItems.length; i++) {
				TextRenderer.drawOutlinedString(gameContext.graphics, 16777215, 0,
						menuItems[i],
						menuX + (panelWidth / 2) + 10,
						2 + UiStyle.sizes[0]
								+ i * (UiStyle.fontHeight + 2), Graphics.TOP | Graphics.HCENTER);
			}
			// The cursor dot is drawn only once the panel has stopped, at fixed x 73 and y =
			// (fontHeight + 3) * menuCursor + 14.
			if (menuOpen && menuScrollSpeed == 0) {
				gameContext.graphics.setColor(255, 0, 0);
				gameContext.graphics.fillRoundRect(73,
						(UiStyle.fontHeight + 3) * menuCursor - 4 + 18, 10, 10,
						8, 8);
			}
		}
		// The fail text returns early, so the win text is never drawn over it.
		if (failTimer > 0) {
			gameContext.graphics.setColor(19, 43, 227);
			gameContext.graphics.drawString("任务失败", 64 - (UiStyle.fontHeight * 2),
					64 - UiStyle.fontHeight, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (winTimer > 0) {
			gameContext.graphics.setColor(19, 43, 227);
			gameContext.graphics.drawString("任务胜利", 64 - (UiStyle.fontHeight * 2),
					64 - UiStyle.fontHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	// 绘制进度条.
	private void drawBar(int type, int x, int y, int barWidth) {
		// Draws barWidth one-pixel columns 3 px tall in the colour for type 0, 1 or 2; a width of
		// 0 or less, or any other type, draws nothing.
		for (int i = 0; i < barWidth; i++) {
			if (type == 0) {
				gameContext.graphics.setColor(255, 0, 0);
				gameContext.graphics.fillRect(x + i, y, 1, 3);
			}
			if (type == 1) {
				gameContext.graphics.setColor(0, 0, 255);
				gameContext.graphics.fillRect(x + i, y, 1, 3);
			}
			if (type == 2) {
				gameContext.graphics.setColor(248, 240, 120);
				gameContext.graphics.fillRect(x + i, y, 1, 3);
			}
		}
	}

	// 打开或收起菜单
	public final void toggleMenu(boolean immediate) {
		// immediate opens at the rest position with no slide and the cursor on 0. Otherwise an
		// open, settled menu starts sliding out at -10 and drawScene closes it past the right
		// edge; a call during a slide changes nothing; a closed menu opens sliding in at 10.
		if (immediate) {
			menuOpen = true;
			gameContext.setSoftKeys("确认", "返回");
			menuX = (UiStyle.screenWidth - 2) - panelWidth;
			menuScrollSpeed = 0;
			menuCursor = 0;
		} else if (menuOpen) {
			if (menuScrollSpeed == 0) {
				menuScrollSpeed = -10;
			}
		} else {
			menuOpen = true;
			gameContext.setSoftKeys("确认", "返回");
			menuCursor = 0;
			menuScrollSpeed = 10;
		}
	}

	// 每帧更新并绘制.
	public final byte update() {
		// The reload waits for state 2, which drawTransition sets only once the screen is fully
		// covered, so loadStage runs behind black strips; drawScene still runs every call and the
		// transition is painted over it. While waitTimer is positive or a transition runs,
		// processTurn is skipped and 1 is returned.
		if (restorePending && transitionState == 0) {
			transitionState = 1;
			player.frameIndex = 0;
		} else if (restorePending && transitionState == 2) {
			loadStage(pendingStage);
			restorePending = false;
		}
		drawScene(); // 绘制渲染画面
		if (gameContext.waitTimer > 0) {
			return 1;
		}
		if (transitionState > 0) { // 过场动画.
			drawTransition();
			return 1;
		}
		return processTurn(); // 处理游戏状态机
	}

	// 垃圾回收
	public final void collectGarbage() {
		System.gc();
	}
}
