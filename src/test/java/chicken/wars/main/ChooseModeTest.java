/*
 * Drives the launcher screen under Robolectric: it starts whatever activity the package's launch
 * intent names, renders ChooseModeView into a bitmap to check the background and button colours,
 * and taps buttons to check the sound toggle and the one-player start. The sound test also builds
 * the GameMode that the one-player button starts and reuses GameModeTest's helpers to fire two
 * hits. This lets it check that explosions are drawn while the explosion sound stays silent.
 */
package chicken.wars.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Region;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ChickenWarsClass.GameStatus;
import Helper.DefaultHelper;

/**
 * Native graphics mode makes drawing on a Canvas produce real pixels, which colourAt reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseModeTest {
	ChooseMode activity;

	// The start command: the launcher activity that the manifest names.
	@Before
	public void launch() throws Exception {
		// The field is static and outlives each activity, and ChooseMode copies it into bgm when
		// it is built, so a test that left the sound off would change the next test's start.
		DefaultHelper.bgmStatus = true;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("chicken.wars.main");
		// The cast fails with ClassCastException unless the manifest's launcher is ChooseMode;
		// setup() takes the activity through create, start and resume.
		activity = (ChooseMode) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
	}

	// The colour drawn at the middle of a region of the mode screen.
	int colourAt(Region region) {
		ChooseModeView view = activity.cmView;
		Bitmap screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// The sample point sits a third of the region's height below its centre: for the 8 by 8
		// corner region that is (4, 4 + 8/3) = (4, 6). The mask drops the alpha byte, so only the
		// RGB value is compared.
		return screen.getPixel(region.getBounds().centerX(), region.getBounds().centerY() + region.getBounds().height() / 3) & 0xffffff;
	}

	@Test
	public void modeScreenShowsBackgroundAndButtons() {
		// A small region in the top-left corner holds no button, so it samples the background.
		assertEquals(0x2e7d32, colourAt(new Region(0, 0, 8, 8)));
		assertEquals(0xef6c00, colourAt(activity.cmView.singleR));
		assertEquals(0x1565c0, colourAt(activity.cmView.multiR));
		assertEquals(0x43a047, colourAt(activity.cmView.soundR));
	}

	@Test
	public void soundButtonTurnsTheGameSoundOffAndOn() {
		GameModeTest.tap(activity.cmView, activity.cmView.soundR);
		// Both the activity's copy and the static setting must be false for this to pass.
		assertFalse(activity.bgm || DefaultHelper.bgmStatus);
		assertEquals(0x757575, colourAt(activity.cmView.soundR));

		GameModeTest.tap(activity.cmView, activity.cmView.singleR);
		// Opens the game from the intent that the one-player button started, so it sees the sound
		// setting just switched off.
		GameMode game = Robolectric.buildActivity(GameMode.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		GameModeTest.hitTwice(game);
		GameModeTest.draw(game);
		assertEquals(2, game.gView.countExplosion);
		// Two explosions were drawn, but with the setting off the explosion sound was never
		// played.
		assertFalse(shadowOf(game.gView.sounds).wasResourcePlayed(R.raw.s_explosion));

		GameModeTest.tap(activity.cmView, activity.cmView.soundR);
		assertTrue(activity.bgm && DefaultHelper.bgmStatus);
		assertEquals(0x43a047, colourAt(activity.cmView.soundR));
	}

	@Test
	public void onePlayerButtonStartsGameAgainstTheBot() {
		// Both flags start false so that the final assertion proves the button set them.
		GameStatus.SINGLE = false;
		GameStatus.MOVE_FIRST = false;
		// A tap on the background starts no activity.
		GameModeTest.tap(activity.cmView, new Region(0, 0, 8, 8));
		assertNull(shadowOf(activity).getNextStartedActivity());
		GameModeTest.tap(activity.cmView, activity.cmView.singleR);
		assertEquals(GameMode.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(GameStatus.SINGLE && GameStatus.MOVE_FIRST);
	}
}
