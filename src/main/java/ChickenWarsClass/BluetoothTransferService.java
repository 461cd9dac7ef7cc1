package ChickenWarsClass;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Connects this phone to the other one over Bluetooth RFCOMM and carries the game's messages.
 * The Handler gets what 1 with arg1 STATE_CONNECTED or STATE_FAILED when the connection is made,
 * fails or is lost, and what 2 for each read (arg1 the byte count, obj the bytes).
 */
public class BluetoothTransferService {
	public static final int STATE_FAILED = 0, STATE_CONNECTED = 1;
	private static final UUID MY_UUID = UUID.fromString("5a1d7c3e-2b64-4f0e-9c1a-63c8e0b4d2f7");

	public static BluetoothTransferService bluetoothSendService; // the one service in use

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private volatile Handler mHandler;
	BluetoothServerSocket serverSocket;
	private BluetoothSocket socket;
	private OutputStream out;

	public BluetoothTransferService(Handler handler) {
		mHandler = handler;
	}

	public void setmHandler(Handler handler) {
		mHandler = handler;
	}

	// Listens for the other phone; the one that accepts defends first.
	public synchronized void start() {
		stop();
		try {
			serverSocket = adapter.listenUsingRfcommWithServiceRecord("chicken.wars.main", MY_UUID);
		} catch (IOException e) {
			tell(STATE_FAILED);
			return;
		}
		final BluetoothServerSocket server = serverSocket;
		new Thread() {
			public void run() {
				try {
					BluetoothSocket s = server.accept();
					connected(s, s.getRemoteDevice(), false);
				} catch (IOException e) {
					// closed by stop() or by a connection made the other way
				}
			}
		}.start();
	}

	// Connects to a picked paired device; the phone that picks attacks first.
	public void connect(final BluetoothDevice device) {
		new Thread() {
			public void run() {
				try {
					BluetoothSocket s = device.createRfcommSocketToServiceRecord(MY_UUID);
					s.connect();
					connected(s, device, true);
				} catch (IOException e) {
					tell(STATE_FAILED);
				}
			}
		}.start();
	}

	private synchronized void connected(BluetoothSocket s, BluetoothDevice device, boolean moveFirst) throws IOException {
		if (serverSocket != null)
			serverSocket.close();
		serverSocket = null;
		socket = s;
		out = s.getOutputStream();
		final InputStream in = s.getInputStream();
		GameStatus.SINGLE = false;
		GameStatus.enemyDeviceName = device.getName();
		GameStatus.MOVE_FIRST = moveFirst;
		new Thread() {
			public void run() {
				try {
					while (true) {
						byte[] buffer = new byte[1024];
						int bytes = in.read(buffer);
						if (bytes < 0)
							break;
						mHandler.obtainMessage(2, bytes, -1, buffer).sendToTarget();
					}
				} catch (IOException e) {
					// the connection was lost or closed
				}
				tell(STATE_FAILED);
			}
		}.start();
		tell(STATE_CONNECTED);
	}

	private void tell(int state) {
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	// Writes the text to the connected phone.
	public static void sendMessage(String message) {
		try {
			bluetoothSendService.out.write(message.getBytes());
		} catch (IOException e) {
			bluetoothSendService.tell(STATE_FAILED);
		}
	}

	// Closes the sockets, which ends the threads.
	public synchronized void stop() {
		try {
			if (serverSocket != null)
				serverSocket.close();
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// already closed
		}
		serverSocket = null;
		socket = null;
	}
}
