/*
 * Runs ChooseMode and GameMode against Robolectric's Bluetooth shadows, with one bonded device
 * registered. The test plays the other phone by feeding bytes into the socket's input and reading
 * what the game wrote to its output. One test connects by picking the device, so this phone
 * attacks; the other makes the shadowed server socket accept, so this phone defends. The messages
 * seen here are "1#" with the aimed boxes, and "2#" with the placed boxes, "#" and the shielded
 * boxes or "false". Single digits mark pause and quit, and the play-again and no answers at the
 * end of a game.
 */
package chicken.wars.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import ChickenWarsClass.BluetoothTransferService;
import ChickenWarsClass.GameStatus;

/**
 * Two phones over Bluetooth: Robolectric's shadows stand in for the radio and the other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayerTest {
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * The shadow creates a device for this address without any radio.
	 */
	BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
	ChooseMode choose;
	BluetoothSocket socket; // the other phone's end
	GameMode game;

	@Before
	public void start() {
		shadowOf(other).setName("Other phone");
		// This is the only bonded device, so it is item 0 in ChooseMode's picker.
		shadowOf(adapter).setBondedDevices(Collections.singleton(other));
		choose = Robolectric.setupActivity(ChooseMode.class);
	}

	@After
	public void stop() {
		// The service is a static singleton. Stopping it closes its sockets, which ends its
		// threads, and clearing it makes the next test's ChooseMode build a fresh one with its own
		// handler.
		if (BluetoothTransferService.bluetoothSendService != null)
			BluetoothTransferService.bluetoothSendService.stop();
		BluetoothTransferService.bluetoothSendService = null;
	}

	// Waits for the connection's threads, then opens the game that ChooseMode starts.
	void openGame() throws Exception {
		Intent started = null;
		// The connection is made on the service's own threads, and the handler message reaches the
		// main looper later. The loop retries for up to 200 times 10 ms, about two seconds, until
		// ChooseMode has started GameMode.
		for (int i = 0; i < 200 && started == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(choose).getNextStartedActivity();
		}
		game = Robolectric.buildActivity(GameMode.class, started).setup().get();
		GameModeTest.idle(1);
	}

	// The other phone's bytes, handed on by the service's reading thread.
	void receive(String message) throws Exception {
		// The bytes go to the service's reading thread, which posts them to the handler.
		shadowOf(socket).getInputStreamFeeder().write(message.getBytes());
		shadowOf(socket).getInputStreamFeeder().flush();
		// Waits up to about two seconds for that message to reach the main looper, then runs it.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	String sent() throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// Reads everything written since the last call, so each call returns only the newest
		// message.
		byte[] buffer = new byte[sink.available()];
		sink.read(buffer);
		return new String(buffer);
	}

	@Test
	public void pickedDeviceConnectsAndATurnGoesEachWay() throws Exception {
		shadowOf(adapter).setEnabled(true);
		GameModeTest.tap(choose.cmView, choose.cmView.multiR);
		AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Other phone", shadowOf(devices).getItems()[0]);
		// Picking the device makes the service connect, so this phone attacks first.
		shadowOf(devices).clickOnItem(0);
		openGame();
		// Gets the socket on the shadowed device whose streams the rest of this test feeds and
		// reads.
		socket = other.createRfcommSocketToServiceRecord(UUID.randomUUID());
		assertFalse(GameStatus.SINGLE);
		assertEquals("Attack", game.myStatus.getPlayerPosition());
		assertEquals("Other phone", GameStatus.enemyDeviceName);

		GameModeTest.tapBoxes(game, 0, 4);
		GameModeTest.tap(game.gView, game.gView.readyR);
		assertEquals("1#04", sent());
		// The other phone placed chickens in boxes 4 and 8 and shielded box 4. Box 0 held nothing
		// and becomes a crater, and shielded box 4 survives, so all five chickens live.
		receive("2#48#4");
		GameModeTest.idle(1);
		assertFalse(game.enemyStatus.getChickenBox(0).isAvailable());
		assertTrue(game.enemyStatus.getChickenBox(4).isAvailable());
		assertEquals(5, game.enemyStatus.getChickenLive());

		// The roles swap. The other phone aims at boxes 1 and 2, and all five chickens are placed
		// with no shield, so two die: 5 becomes 3.
		GameModeTest.idle(4);
		receive("1#12");
		GameModeTest.tapBoxes(game, 0, 1, 2, 3, 4);
		GameModeTest.tap(game.gView, game.gView.readyR);
		assertEquals("2#01234#false", sent());
		GameModeTest.idle(1);
		assertEquals(3, game.myStatus.getChickenLive());
		assertFalse(game.myStatus.getChickenBox(1).isAvailable() || game.myStatus.getChickenBox(2).isAvailable());

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Quitting with the back key sends "4" to the other phone before the screen closes.
		assertEquals("4", sent());
		assertTrue(game.isFinishing());
	}

	@Test
	public void acceptedConnectionStartsTheGameAsDefender() throws Exception {
		shadowOf(adapter).setEnabled(true);
		GameModeTest.tap(choose.cmView, choose.cmView.multiR);
		// The field is package-private in another package, so it is read by reflection.
		// deviceConnected makes the pending accept return, so this phone takes the defending side,
		// and it hands back the other phone's end.
		Field server = BluetoothTransferService.class.getDeclaredField("serverSocket");
		server.setAccessible(true);
		socket = shadowOf((BluetoothServerSocket) server.get(BluetoothTransferService.bluetoothSendService)).deviceConnected(other);
		openGame();
		assertEquals("Defense", game.myStatus.getPlayerPosition());

		receive("3");
		// A received "3" pauses the game; the tap that resumes it sends "3" back.
		assertTrue(game.flag_pause);
		GameModeTest.tapBoxes(game, 0);
		assertEquals("3", sent());
		receive("4");
		// A received "4" shows the win popup.
		assertEquals("You win!", GameModeTest.popupText(R.id.gameStatus));
		receive("5");
		// A received "5" closes the popup and starts a new game.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertFalse(game.enemySurrender);
		receive("4");
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.noPlayAgain).performClick();
		// After another "4", answering No sends "6" and closes the screen.
		assertEquals("6", sent());
		assertTrue(game.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToTurnItOn() {
		shadowOf(adapter).setEnabled(false);
		GameModeTest.tap(choose.cmView, choose.cmView.multiR);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(choose).getNextStartedActivity().getAction());
		// With Bluetooth off, the enable request is started and no service is created.
		assertNull(BluetoothTransferService.bluetoothSendService);
	}
}
