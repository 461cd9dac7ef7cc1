package ChickenWarsClass;

/**
 * How the next game is played, set by the mode screen or the Bluetooth connection.
 */
public class GameStatus {
	public static boolean SINGLE; // One player against the bot
	public static boolean MOVE_FIRST; // This phone attacks first and is "P1"
	public static String enemyDeviceName; // Name of the connected phone
}
