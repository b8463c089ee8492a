/*
 * Runs the game on its own thread at about one frame per 60 ms. Each unpaused frame clears the
 * off-screen buffer and lets the current Updatable draw into it and return a code. The frame then
 * switches among menu, map and battle by that code and draws the soft keys and any dialog on top.
 * Last, it clears the keys released before the frame began and copies the buffer to the screen.
 * Key events arrive on the UI thread and screens read them through checkKey, and both change the
 * key bits only while holding the Game's lock.
 */
package game.rpg;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import rpg.battle.nurturanceMID;

/**
 * The canvas and main loop. Each frame runs the current screen (front menu, map or battle) into an
 * off-screen image, follows its return code to the next screen, then paints the soft key labels
 * and any open dialog over it. Keys are kept as bits: digit n is 1 << n, then UP 1024, LEFT 2048,
 * FIRE 4096, RIGHT 8192, DOWN 16384, '*' 32768, '#' 65536, left soft 131072, right soft 262144.
 */
public class Game extends Canvas implements Runnable {
	// 主程序, 也是援助菜单的入口
	nurturanceMID overlay;
	public SaveData saveData;
	Random random = new Random();
	// 背景音乐
	public Thread music;

	/**
	 * Every screen draws into this image through graphics. paint only copies it, so nothing
	 * reaches the display until run calls repaint.
	 */
	Image buffer;
	Graphics graphics;
	/**
	 * Counts frames that actually ran and stops while paused. Host.frames in the tests waits on
	 * it.
	 */
	long frameCount;
	boolean running;
	/**
	 * While set, run skips the frame but keeps sleeping, so nothing is drawn and no key bits are
	 * cleared.
	 */
	boolean paused;

	// 按住的键, 以及松开的键: 松开的键在按住它跑完一整帧之后才清除, 短按也不会丢
	int keys;
	int releasedKeys;
	int prevKeys;

	/**
	 * run decides how to read a code by comparing this by identity with menu and map; any other
	 * screen is handled as the battle.
	 */
	Updatable screen;
	MenuScreen menu;
	BattleScene map;
	public BattleScreen battle;
	int levelIndex;
	// 战斗之间保留的生命和能量
	int savedHp;
	int savedHits;

	// 地图请求的战斗
	int battleMode;
	int battleTerrain;
	String opponentName = "";

	String leftSoftKey = "";
	String rightSoftKey = "";
	boolean dialogOpen;
	String dialogText = "";
	boolean confirmPending;
	String promptText = "";

	int battleTurn;
	int battleEnergy;
	int battleScore;
	int battleTimer;
	Vector battleEffects = new Vector();
	Vector labels = new Vector();
	int score;
	int killCount;
	int menuIndex;
	int waitTimer;
	int busyTicks;
	int transition;
	boolean battleOnly;

	public Game(nurturanceMID midlet) {
		this.overlay = midlet;
		// The game draws its own soft key labels, and the soft keys reach keyPressed only in full
		// screen mode.
		setFullScreenMode(true);
		// Read after the switch to full screen so the buffer and UiStyle sizes cover the whole
		// display.
		UiStyle.screenWidth = getWidth();
		UiStyle.screenHeight = getHeight();
		this.buffer = Image.createImage(UiStyle.screenWidth, UiStyle.screenHeight);
		this.graphics = this.buffer.getGraphics();
		this.graphics.setFont(UiStyle.font);
		this.saveData = new SaveData(this);
		this.menu = new MenuScreen(this);
		this.screen = this.menu;
	}

	public void start() {
		this.running = true;
		new Thread(this).start();
	}

	public void shutdown() {
		this.running = false;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void showNotify() {
		setPaused(false);
		// MicroEmulator hides a canvas that is set current while it is current (startApp after
		// pauseApp) only after showing it again: run on behind that hide while still shown.
		Display.getDisplay(this.overlay).callSerially(new Runnable() {
			public void run() {
				// Runs after events already queued on the UI thread, so a hide that arrives in
				// between leaves the game paused.
				setPaused(!isShown());
			}
		});
	}

	public void hideNotify() {
		setPaused(true);
	}

	public void run() {
		while (this.running) {
			long frameStart = System.currentTimeMillis();
			if (!this.paused) {
				try {
					this.frameCount++;
					this.graphics.setColor(0);
					this.graphics.fillRect(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
					// Taken before update, so a key released while update runs is not cleared this
					// frame. It stays held for the whole next frame and is cleared at that frame's
					// end.
					int released = this.releasedKeys;
					byte code = this.screen.update();
					if (this.screen == this.menu) {
						// Code 3 from the menu opens the chapter's map and seeds savedHp from
						// saveData.experience; code 5 ends the MIDlet.
						if (code == 3) {
							openMap();
							this.savedHp = this.saveData.experience;
						} else if (code == 5) {
							this.overlay.exit();
						}
					} else if (this.screen == this.map) {
						if (code == 8) {
							this.battle = new BattleScreen(this);
							this.screen = this.battle;
						} else if (code == 2 || code == 3 && this.saveData.itemCount >= 5) {
							openMenu();
						} else if (code == 3) {
							openMap();
						}
					} else if (code == 7 || code == 2) {
						this.battle.release();
						this.battle = null;
						if (code == 7) {
							this.screen = this.map;
							this.map.endUnitTurn();
						} else {
							openMenu();
						}
					}
					drawOverlay();
					synchronized (this) {
						// Only the bits captured at the frame start are cleared, both from the
						// held keys and from the release set.
						this.keys &= ~released;
						this.releasedKeys &= ~released;
					}
				} catch (Exception e) {
					ErrorLog.logException(e);
					e.printStackTrace();
				}
				repaint();
				serviceRepaints();
			}
			// Sleeps out the rest of a 60 ms frame: a 45 ms frame sleeps 15, while a 70 ms frame
			// sleeps 1 so the thread still yields.
			long rest = 60 - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	// 打开当前章节的地图
	private void openMap() {
		if (this.map != null) {
			this.map.releaseResources();
		}
		// The chapter to open is saveData.itemCount.
		this.levelIndex = this.saveData.itemCount;
		this.map = new BattleScene(this);
		this.screen = this.map;
	}

	// 回到主菜单
	private void openMenu() {
		if (this.map != null) {
			this.map.releaseResources();
			this.map = null;
		}
		// State 5 is the menu state the tests expect once back on the main menu, and the one
		// Host.onMainMenu waits for.
		this.menu.nextState = 5;
		this.screen = this.menu;
	}

	// 软键标签, 以及对话框或确认框
	private void drawOverlay() {
		this.graphics.setColor(16777215);
		this.graphics.drawString(this.leftSoftKey, 2, UiStyle.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		this.graphics.drawString(this.rightSoftKey, UiStyle.screenWidth - 2, UiStyle.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		// A dialog wins over a pending confirm prompt; with neither, only the soft keys are drawn.
		String text = this.dialogOpen ? this.dialogText : this.confirmPending ? this.promptText : null;
		if (text != null) {
			int width = UiStyle.screenWidth - 20;
			// The height is one font line per wrapped line plus 10, so three lines at a 16 px font
			// give 58. Text wraps 5 px inside a panel that leaves 10 px margins on the screen.
			int height = TextRenderer.wrapText(text, UiStyle.font, width - 10, " ").size() * UiStyle.fontHeight + 10;
			int top = (UiStyle.screenHeight - height) / 2;
			drawPanel(this.graphics, 10, top, width, height);
			TextRenderer.drawWrappedText(this.graphics, text, 15, top + 5, width - 10, Graphics.TOP | Graphics.LEFT, 16777215);
		}
	}

	public void setSoftKeys(String left, String right) {
		this.leftSoftKey = left;
		this.rightSoftKey = right;
	}

	public void drawPanel(Graphics g, int x, int y, int width, int height) {
		g.setColor(UiStyle.colors[0]);
		g.fillRoundRect(x, y, width, height, 8, 8);
		g.setColor(16777215);
		g.drawRoundRect(x, y, width, height, 8, 8);
	}

	public void drawBackdrop(Graphics g, int x, int y, int width, int height) {
		g.setColor(UiStyle.colors[1]);
		g.fillRect(x, y, width, height);
	}

	public void refresh() {
		repaint();
	}

	/**
	 * With consume the bit is cleared at once, so later checks see the key as up until it is
	 * pressed again.
	 */
	public synchronized boolean checkKey(int bit, boolean consume) {
		boolean held = (this.keys & bit) != 0;
		if (consume) {
			this.keys &= ~bit;
		}
		return held;
	}

	protected synchronized void keyPressed(int keyCode) {
		this.keys |= keyBit(keyCode);
		// Cancels a pending release of this key, so a key released and pressed again before the
		// next frame starts stays held.
		this.releasedKeys &= ~keyBit(keyCode);
	}

	/**
	 * Only marks the release; run clears the held bit at the end of the next frame, so a tap
	 * shorter than a frame is still seen.
	 */
	protected synchronized void keyReleased(int keyCode) {
		this.releasedKeys |= keyBit(keyCode);
	}

	/**
	 * Digit codes are tested first, so 2, 4, 6 and 8 give digit bits, not directions; KEY_NUM5
	 * gives 1 << 5 = 32. An unmapped code gives 0, which changes no key state.
	 */
	private int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0);
		} else if (keyCode == KEY_STAR) {
			return 32768;
		} else if (keyCode == KEY_POUND) {
			return 65536;
		} else if (keyCode == -6) {
			return 131072;
		} else if (keyCode == -7) {
			return 262144;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1024;
			case LEFT:
				return 2048;
			case FIRE:
				return 4096;
			case RIGHT:
				return 8192;
			case DOWN:
				return 16384;
		}
		return 0;
	}

	protected void paint(Graphics g) {
		g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}
