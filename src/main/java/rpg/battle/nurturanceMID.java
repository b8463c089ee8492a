package rpg.battle;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.rpg.ErrorLog;
import game.rpg.Game;

/**
 * Main MIDlet of the game.
 */
public class nurturanceMID extends MIDlet {

	/** Reference to the game canvas. */
	static Game	canvas;

	/** Main menu screen reference. */
	public MenuScreen			menu;

	/** Indicates if it's the first start. */
	boolean									firstStart	= true;

	/** Indicates if the game is paused. */
	boolean									paused		= false;

	/** The mode passed to {@link #showMenu(int)}. */
	public int						mode		= 0;

	public boolean							busy;

	/** Whether the menu screen is being shown. */
	public boolean							inGame;

	/**
	 * Constructor.
	 */
	public nurturanceMID() {

		// canvas is static, so each new instance replaces the shared canvas.
		this.canvas = new Game(this);

		this.menu = new MenuScreen(this, "YX PACK,30,10038,21", "558899");
	}

	/**
	 * Loads an image from the given filename.
	 * 
	 * @param filename The image filename.
	 * @return The loaded image, or null if loading failed.
	 */
	public static Image loadImage(String filename) {

		// Returns null when the image cannot be read, so callers must handle null.
		Image image = null;

		try {
			image = Image.createImage(filename);

		} catch (IOException ex) {
			ErrorLog.logException(ex);
			ex.printStackTrace();
		}

		return image;
	}

	/**
	 * Applies the menu result and returns to the game canvas.
	 */
	public final void resume() {
		// Menu status 1 or 3 applies the reward chosen by mode, then resets the hero and
		// recomputes stats. Status 2 only changes the hero state, and only in mode 0. Any other
		// status just closes the menu.
		if (menu.status == 3 || menu.status == 1) {
			if (mode == 0) {
				this.canvas.battle.player.hp = this.canvas.saveData.experience;
			} else if (mode == 1) {
				this.canvas.saveData.lastStage += 2;
			} else if (mode == 2) {
				this.canvas.saveData.level = 12;
				this.canvas.battle.player.attackPower = 12;
			}
			this.canvas.battle.player.comboTimer = 0;
			this.canvas.battle.player.setState((byte) 0);
			this.canvas.saveData.save();
		} else if (menu.status == 2) {
			if (mode == 0 ) {
				this.canvas.battle.player.setState((byte) 10);
			}
		}
		// Close the menu and unpause before the canvas is shown again.
		this.menu.close();
		inGame = false;
		this.canvas.setPaused(false);
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	/**
	 * Destroys the MIDlet application.
	 * 
	 * @param unconditional True if unconditional destruction.
	 */
	protected void destroyApp(boolean unconditional) {
		this.canvas.shutdown();
	}

	/**
	 * Exits the application.
	 */
	public final void exit() {
		// Stop the music before teardown. Either reference may still be null if exit comes early.
		if (this.canvas != null && this.canvas.music != null) {
			this.canvas.music.stop();
		}

		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Pauses the application.
	 */
	protected void pauseApp() {
		this.canvas.hideNotify();
	}

	/**
	 * Displays the main menu.
	 * 
	 * @param mode The menu mode.
	 */
	public final void showMenu(int mode) {
		Display display = Display.getDisplay(this);
		// Store mode so resume() applies the matching result. The menu always reopens at page 0.
		this.mode = mode;
		this.inGame = true;
		this.menu.setPage((byte) 0);
		this.menu.init();
		display.setCurrent(this.menu);
	}

	/**
	 * Starts the application.
	 */
	protected void startApp() {

		Display.getDisplay(this).setCurrent(this.canvas);
		this.paused = false;
		// Start the canvas only once. Later calls after a pause resume it through showNotify().
		if (this.firstStart) {
			canvas.start();
			this.firstStart = false;
		}
		else {
			this.canvas.showNotify();
		}
	}
}
