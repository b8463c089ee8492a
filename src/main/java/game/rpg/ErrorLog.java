/*
 * Static hook that takes a caught exception and builds its string form.
 */
package game.rpg;

public final class ErrorLog {
    public static void logException(Exception e) {
        e.toString();
    }
}
