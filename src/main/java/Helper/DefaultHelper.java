package Helper;

/**
 * Settings shared by the screens.
 */
public class DefaultHelper {
	// Sound on or off; GameView plays the explosion sound only when it is on.
	public static boolean bgmStatus = true;
}
