package chicken.wars.main;

import ChickenWarsClass.BluetoothTransferService;
import ChickenWarsClass.GameStatus;
import Helper.DefaultHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: one player, two players over Bluetooth, and the sound toggle.
 */
public class ChooseMode extends Activity implements View.OnTouchListener {

	boolean bgm = DefaultHelper.bgmStatus; // read by ChooseModeView for the sound button
	ChooseModeView cmView;

	/**
	 * Call back from BluetoothTransferService: what 1 tells a connection made or failed.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (msg.arg1 == BluetoothTransferService.STATE_CONNECTED)
					startActivity(new Intent(ChooseMode.this, GameMode.class));
				else
					Toast.makeText(ChooseMode.this, "Unable to connect device", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels; // Height of display
		int width = displaymetrics.widthPixels; // Width of display

		cmView = new ChooseModeView(this, this, width, height);
		setContentView(cmView);
		cmView.setOnTouchListener(this);
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (cmView.checkButton(event.getX(), event.getY(), event.getAction())) {
		case 1: // one player against the bot, who defends first
			GameStatus.SINGLE = true;
			GameStatus.MOVE_FIRST = true;
			startActivity(new Intent(this, GameMode.class));
			break;
		case 2: // two players
			startBluetooth();
			break;
		case 3: // sound
			bgm = !bgm;
			DefaultHelper.bgmStatus = bgm;
			cmView.changeBGMButton(bgm);
			break;
		}
		return true;
	}

	/**
	 * Listens for the other phone and lists the paired devices; picking one connects to it.
	 */
	private void startBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled()) {
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			return;
		}
		if (BluetoothTransferService.bluetoothSendService == null)
			BluetoothTransferService.bluetoothSendService = new BluetoothTransferService(mHandler);
		BluetoothTransferService.bluetoothSendService.start();

		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
		String names[] = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = devices.get(i).getName();
		}
		new AlertDialog.Builder(this).setTitle("Select a device to connect")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BluetoothTransferService.bluetoothSendService.connect(devices.get(which));
					}
				}).show();
	}
}
