/*
 * Plays the one-player game on Robolectric's main looper, advancing its virtual clock with idle to
 * drive GameMode's timers. The static helpers tap a region by sending one touch at its centre,
 * draw one frame into a bitmap, and rig the bot's grid so that a two-rocket attack must hit;
 * ChooseModeTest reuses them. The tests cover the placing and aiming limits, ready resolving a
 * turn and swapping roles, time-outs filling in missing choices, pause, the win and lose popups,
 * and quitting with the back key. Each test resets the static GameStatus and DefaultHelper fields
 * first, because they outlive any one activity.
 */
package chicken.wars.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ChickenWarsClass.GameStatus;
import Helper.DefaultHelper;

/**
 * The one-player game as ChooseMode starts it: the player attacks first, the bot defends.
 */
@RunWith(RobolectricTestRunner.class)
public class GameModeTest {
	ActivityController<GameMode> controller;
	GameMode game;

	static void tap(View view, Region region) {
		Rect r = region.getBounds();
		// Only an ACTION_UP is sent, with zero times and meta state, so each call counts as one
		// tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	static void tapBoxes(GameMode game, int... boxes) {
		for (int box : boxes)
			tap(game.gView, game.gView.boxRegion[box]);
	}

	static void idle(int seconds) {
		// Runs every task posted on the main looper that falls due within that many seconds of
		// virtual time, with no real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// One frame of the screen; the shield button's region is set while drawing.
	static void draw(GameMode game) {
		game.gView.draw(new Canvas(Bitmap.createBitmap(game.gView.width, game.gView.height, Bitmap.Config.ARGB_8888)));
	}

	// Leaves the bot five boxes for its five chickens and no shield, then fires at boxes 0 and 1.
	static void hitTwice(GameMode game) {
		// The grid is filled with five chickens, the army size checked in
		// readyResolvesTheTurnThenRolesSwap. With boxes 5 to 8 as craters, each of boxes 0 to 4
		// must hold one, so both rockets hit and 5 chickens drop to 3.
		for (int i = 5; i < 9; i++)
			game.enemyStatus.getChickenBox(i).setAvailable(false);
		game.enemyStatus.setChickenProtection(0);
		tapBoxes(game, 0, 1);
		tap(game.gView, game.gView.readyR);
	}

	static String popupText(int id) {
		// Reads a TextView, by id, from the latest popup window the application shadow recorded.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
	}

	@Before
	public void startOnePlayer() {
		// Sets the same flags that ChooseMode's one-player button sets: the player attacks first.
		GameStatus.SINGLE = true;
		GameStatus.MOVE_FIRST = true;
		DefaultHelper.bgmStatus = true;
		controller = Robolectric.buildActivity(GameMode.class).setup();
		game = controller.get();
		// Lets the first second of the game's posted work run before any tap.
		idle(1);
	}
	@Test
	public void defenderPlacesChickensAndShields() {
		tapBoxes(game, 0, 1);
		tap(game.gView, game.gView.readyR);
		// Four seconds take the game past the reveal and the role swap, as traced in
		// readyResolvesTheTurnThenRolesSwap, so the player now defends.
		idle(4);
		assertEquals("Defense", game.myStatus.getPlayerPosition());
		// This frame gives protectR its bounds; without it the shield taps below would miss.
		draw(game);

		game.myStatus.getChickenBox(8).setAvailable(false);
		// The tap on crater box 8 places nothing, and boxes 0 to 4 use up all five chickens.
		tapBoxes(game, 8, 0, 1, 2, 3, 4);
		assertEquals("01234", game.myStatus.getPlacedIndex());
		assertEquals(0, game.getChickenArmy());
		tapBoxes(game, 5);
		// A sixth box with no army left gets -3 from setChickenBox, shown as this toast.
		assertEquals("Out of army", ShadowToast.getTextOfLatestToast());
		tapBoxes(game, 4);
		// Tapping a box that holds a chicken takes the chicken back, so the army goes from 0 to 1.
		assertEquals("0123", game.myStatus.getPlacedIndex());
		assertEquals(1, game.getChickenArmy());

		tap(game.gView, game.gView.protectR);
		// Each tap on the shield button flips the count between 1 and 2. After the third tap,
		// tapping box 0 shields it, keeps its chicken and leaves the count at 1.
		assertEquals(1, game.myStatus.getChickenProtection());
		tap(game.gView, game.gView.protectR);
		assertEquals(2, game.myStatus.getChickenProtection());
		tap(game.gView, game.gView.protectR);
		tapBoxes(game, 0);
		assertEquals("0", game.myStatus.getProtectedIndex());
		assertEquals("0123", game.myStatus.getPlacedIndex());
		assertEquals(1, game.myStatus.getChickenProtection());

		tapBoxes(game, 4);
		tap(game.gView, game.gView.readyR);
		assertTrue(game.meReady && game.enemyReady);
		// The bot's two rockets are already aimed at this grid, so both sides are ready as soon as
		// the player is.
		assertEquals(2, game.myStatus.getTargetedIndex().length());
	}

	@Test
	public void attackerAimsTwoRockets() {
		game.enemyStatus.getChickenBox(8).setAvailable(false);
		tapBoxes(game, 8);
		// Box 8 was made a crater, so it cannot be aimed at.
		assertEquals("The place has been destroyed", ShadowToast.getTextOfLatestToast());
		tapBoxes(game, 0, 1, 2);
		assertEquals("Run out of rockets", ShadowToast.getTextOfLatestToast());
		// With two rockets, the third box is refused and only boxes 0 and 1 stay targeted.
		assertEquals("01", game.enemyStatus.getTargetedIndex());
		tapBoxes(game, 0, 2);
		// Tapping a targeted box frees its rocket, so 0 is dropped and 2 is taken: "01" becomes
		// "12".
		assertEquals("12", game.enemyStatus.getTargetedIndex());
	}

	@Test
	public void readyResolvesTheTurnThenRolesSwap() {
		tap(game.gView, game.gView.readyR);
		// Ready with no rockets aimed is refused with this toast and leaves meReady false.
		assertEquals("Place all the chicken(s)!", ShadowToast.getTextOfLatestToast());
		assertFalse(game.meReady);

		hitTwice(game);
		assertTrue(game.meReady && game.enemyReady);
		assertEquals(3, game.enemyStatus.getChickenLive());
		assertFalse(game.enemyStatus.getChickenBox(0).isAvailable() || game.enemyStatus.getChickenBox(1).isAvailable());
		draw(game);
		assertEquals(2, game.gView.countExplosion);
		// Sound is on in this test, so the explosion sound was played.
		assertTrue(shadowOf(game.gView.sounds).wasResourcePlayed(R.raw.s_explosion));

		// Two seconds after the reveal the roles are unchanged; by four they have swapped, and the
		// player defends again with a refilled army of five.
		idle(2);
		assertEquals("Attack", game.myStatus.getPlayerPosition());
		idle(2);
		assertEquals("Defense", game.myStatus.getPlayerPosition());
		assertEquals("Attack", game.enemyStatus.getPlayerPosition());
		assertSame(game.myStatus, game.playerMove);
		assertEquals(5, game.getChickenArmy());
		assertFalse(game.meReady);
	}

	@Test
	public void timeUpMakesTheRemainingChoices() {
		tapBoxes(game, 0);
		// After 59 seconds of play the turn is still open; by 61 it has closed on its own. The
		// game keeps box 0 and adds the second rocket itself.
		idle(58);
		assertFalse(game.meReady);
		idle(2);
		assertTrue(game.meReady);
		assertEquals(2, game.enemyStatus.getTargetedIndex().length());
		assertTrue(game.enemyStatus.getChickenBox(0).isTargeted());

		idle(4);
		tapBoxes(game, 0, 1);
		// After the swap two chickens are placed by hand; the time-out places the other three.
		idle(61);
		assertTrue(game.meReady);
		assertEquals(5, game.myStatus.getPlacedIndex().length());
	}

	@Test
	public void pauseStopsTheTimerUntilATap() {
		idle(10);
		long left = game.timeCurr;
		tap(game.gView, game.gView.settingR);
		assertTrue(game.flag_pause);
		idle(30);
		// While paused, the turn's time does not move.
		assertEquals(left, game.timeCurr);
		tapBoxes(game, 0);
		assertFalse(game.flag_pause);
		// The tap that ends the pause does not aim at the box it lands on.
		assertEquals("", game.enemyStatus.getTargetedIndex());
		idle(5);
		// Counting resumes: after five more seconds timeCurr is lower, but by less than seven.
		assertTrue(game.timeCurr < left && game.timeCurr > left - 7);

		// Pausing and resuming the activity sets and clears the same pause flag.
		controller.pause();
		assertTrue(game.flag_pause);
		controller.resume();
		assertFalse(game.flag_pause);
	}

	@Test
	public void lastEnemyChickenHitWinsAndYesPlaysAgain() {
		// With boxes 2 to 4 and, through hitTwice, 5 to 8 as craters, the bot's one chicken must
		// be in box 0 or 1, and both are hit.
		game.enemyStatus.setChickenLive(1);
		game.enemyStatus.getChickenBox(2).setAvailable(false);
		game.enemyStatus.getChickenBox(3).setAvailable(false);
		game.enemyStatus.getChickenBox(4).setAvailable(false);
		hitTwice(game);
		draw(game);
		draw(game);
		// Two frames are drawn and countExplosion is still 1.
		assertEquals(1, game.gView.countExplosion);
		idle(4);
		assertEquals("You win!", popupText(R.id.gameStatus));

		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.yesPlayAgain).performClick();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// Yes starts a new game: the popup closes, the bot is back to five chickens and the player
		// attacks again.
		assertEquals(5, game.enemyStatus.getChickenLive());
		assertEquals("Attack", game.myStatus.getPlayerPosition());
		assertFalse(game.isFinishing());
	}

	@Test
	public void lastOwnChickenHitLosesAndNoCloses() {
		game.myStatus.setChickenLive(1);
		tapBoxes(game, 0, 1);
		tap(game.gView, game.gView.readyR);
		idle(4);
		// After the swap, only boxes 0 and 1 are left on the player's grid, so the bot's two
		// rockets cover the one placed chicken.
		for (int i = 2; i < 9; i++)
			game.myStatus.getChickenBox(i).setAvailable(false);
		tapBoxes(game, 0);
		tap(game.gView, game.gView.readyR);
		idle(4);
		assertEquals("You lose!", popupText(R.id.gameStatus));
		assertEquals("Do you want to play again?", popupText(R.id.gameStatus2));

		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.noPlayAgain).performClick();
		// No on the end-of-game popup closes the screen.
		assertTrue(game.isFinishing());
	}

	@Test
	public void backKeyAsksThenYesQuits() {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A back key press opens a confirmation dialog instead of closing the screen.
		assertFalse(game.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to quit?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		// The screen closes only after Yes and one more second of looper time.
		assertTrue(game.isFinishing());

		// A screen closed within its first second never starts its game loop.
		Robolectric.buildActivity(GameMode.class).setup().pause().stop().destroy();
		// Runs the clock past that first second after the screen is destroyed; if anything it
		// posted throws, the test fails.
		idle(1);
	}
}
