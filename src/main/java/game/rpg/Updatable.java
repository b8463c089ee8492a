/*
 * One method is the whole contract between Game's loop and its screens.
 */
package game.rpg;

/**
 * A screen that Game runs: update() draws one frame and returns 1 to stay, or a code that tells
 * Game where to go next.
 */
public interface Updatable {
	byte update();
}
