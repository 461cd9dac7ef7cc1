/*
 * Runs one match as an Activity: a defender hides chickens in nine boxes and an attacker fires two
 * rockets, then the roles swap. A Runnable reposted every FRAME_RATE ms redraws GameView, counts
 * down the turn, makes random moves when time runs out, and calls checkAfterTurn once both sides
 * are ready. Touches arrive as button codes from GameView.checkButton. The opponent is either the
 * local bot logic in enemyLogic or a peer whose messages reach mHandler through
 * BluetoothTransferService. meReady, enemyReady, playerMove, timeFlag and executeFlag are shared
 * between the loop, touch handling and incoming messages.
 */
package chicken.wars.main;

import ChickenWarsClass.BluetoothTransferService;
import ChickenWarsClass.ChickenPlayerStatus;
import ChickenWarsClass.GameStatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class GameMode extends Activity implements View.OnTouchListener {

	private static final int FRAME_RATE = 55; // Delay between redraws in milliseconds
	private Handler frame = null;
	/**
	 * myRocket counts targets chosen this turn, from 0 to 2. chickenArmy counts chickens still to
	 * place, taken from the defender's live count.
	 */
	private int myRocket, chickenArmy;
	private boolean protectionActive;

	boolean meReady = false, enemyReady = false, flag_pause = false, run, bgm;
	boolean check = false; // Whether the placed chickens were checked this turn
	boolean playGame = true; // Play Game
	boolean enemySurrender = false; // When enemy press quit

	/**
	 * timeCurr holds the seconds shown for the countdown. pauseTime holds the moment the current
	 * pause began.
	 */
	long timeCurr, pauseTime;
	Handler startHandler = null; // To time the show
	/**
	 * timeFlag marks the start of the 60 s choosing phase, moved forward by pauses. executeFlag
	 * marks the start of the 3 s reveal after both sides commit.
	 */
	long timeFlag = System.currentTimeMillis();
	long executeFlag = System.currentTimeMillis();

	// Layout
	GameView gView;
	View popUpView; // Pop up view
	int width, height;
	
	ChickenPlayerStatus myStatus; // Object status of my player ChickenPlayerStatus
	ChickenPlayerStatus enemyStatus; // Object status of enemy player ChickenPlayerStatus
	/**
	 * This always points at the defending player. It starts as the defender in firstInitialization
	 * and is swapped to the new defender in checkAfterTurn.
	 */
	ChickenPlayerStatus playerMove; // status of the current player
	private PopupWindow popUpEndOfGame; // Pop up window game finish

	public int getChickenArmy() {
		return chickenArmy;
	}

	public void setChickenArmy(int chickenArmy) {
		this.chickenArmy = chickenArmy;
	}

	/**
	 * Game Loop - the handler calls this every FRAME_RATE milliseconds. Invalidates
	 * the GameView.
	 */
	private Runnable frameUpdate = new Runnable() {
		public synchronized void run() {
			// The callback is removed before reposting at the end, so only one pending frame is
			// queued however the Runnable was triggered.
			frame.removeCallbacks(frameUpdate);
			gView.invalidate();
			if (playGame) {
				if (meReady && enemyReady) {
					// In single mode setExecute already ran checkChickenPlaced. In multiplayer it
					// runs here once per turn, guarded by check, after the peer's message has been
					// applied.
					if (check == false && !GameStatus.SINGLE) {
						playerMove.checkChickenPlaced();
						check = true;
					}
					// This shows a 3 s reveal before the roles swap. Integer division floors the
					// elapsed seconds, so 2.5 s elapsed shows 1.
					timeCurr = 3 - ((System.currentTimeMillis() - executeFlag) / 1000);
					if (timeCurr <= 0) {
						checkAfterTurn();
					}
				} else if (!meReady) {
					if (!flag_pause) {
						// When the pause flag is set the displayed value freezes. setGamePause
						// later shifts timeFlag so that the count resumes where it stopped.
						timeCurr = 60 - ((System.currentTimeMillis() - timeFlag) / 1000);
					}

					if (myStatus.getChickenLive() <= 0 || enemyStatus.getChickenLive() <= 0) {
						timeCurr = 0;
					}

					if (myStatus.getChickenLive() > 0 && enemyStatus.getChickenLive() > 0) {
						if (timeCurr <= 0) {
							// Time is up: make the remaining choices randomly
							timeCurr = 0;
							if(myStatus.getPlayerPosition().equalsIgnoreCase("Attack")){
								// If time runs out, the attacker gets random untargeted boxes that
								// are still available until both rockets are used. Each pick goes
								// through boxChoiceAction, which increments myRocket.
								while (myRocket < 2) {
									int random = 0;
									do {
										random = new Random().nextInt(9);
									} while (!enemyStatus.getChickenBox(random).isAvailable() || enemyStatus.getChickenBox(random).isTargeted());
									boxChoiceAction(random);
								}
							} else { // defense mode
								while (chickenArmy > 0) {
									int random = new Random().nextInt(9);
									// A negative return means the placement was refused, so the
									// count is kept and another random box is tried.
									int armyLeft = myStatus.setChickenBox(random, chickenArmy);
									if (armyLeft > -1) {
										chickenArmy = armyLeft;
									}
								}
							}
							// This commits the forced choices exactly as the execute button would.
							setExecute();
						}
					}
				}
			}
			frame.postDelayed(frameUpdate, FRAME_RATE);
		}
	};

	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				run = false;
				// tell the opponent that this player quits
				if (!GameStatus.SINGLE) {
					// Message "4" makes the peer declare this player as surrendered.
					BluetoothTransferService.sendMessage("4");
				}
				finish();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				// No button clicked
				break;
			}
		}
	};

	/**
	 * Call back from public static Handler when enemy sent something
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// connection state changes are ignored
				break;
			case 2:
				byte[] readBuf = (byte[]) msg.obj;
				// The arg1 value is the byte count actually read. Only that prefix of the buffer
				// forms the message.
				String readMessage = new String(readBuf, 0, msg.arg1);

				/**
				 * 1#{targeted indexes} - attack.
				 * 2#{placed indexes}#{protected indexes | false} - defense.
				 * 3 - toggle pause, 4 - enemy quits, 5 - play again, 6 - leave the game.
				 */
				if (readMessage.charAt(0) == '1') {
					receiveAttack(readMessage);
					enemyReady = true;
				} else if (readMessage.charAt(0) == '2') {
					receiveDefense(readMessage);
					enemyReady = true;
				} else if (readMessage.charAt(0) == '3') {
					// Pause toggles on both devices. Each side flips its own flag, so they stay in
					// step only while both start in the same state.
					setGamePause(!flag_pause);
				} else if (readMessage.charAt(0) == '4') {
					// Zero enemy chickens makes gameOver show "You win!" while this player has any
					// left. Clearing popUpView lets a fresh popup be built.
					enemyStatus.setChickenLive(0);
					enemySurrender = true;
					popUpView = null;
					gameOver();
					timeCurr = 0;
				} else if (readMessage.charAt(0) == '5') {
					try{
						dismissDialog(R.layout.gameover_popup);
						popUpEndOfGame.dismiss();
					}  catch (Exception  e){
						popUpEndOfGame.dismiss();
					}
					popUpView = null;
					// This mirrors the local play-again button but sends nothing back, so the
					// restart is not echoed.
					firstInitialization();
					initializedPlayerTurn();
				} else if (readMessage.charAt(0) == '6') {
					run = false;
					popUpEndOfGame.dismiss();
					popUpView = null;
					// "6" is echoed so the side that chose to leave also gets a "6" and closes if
					// its popup handler is still waiting.
					BluetoothTransferService.sendMessage("6");
					finish();
				}
				// Any message restarts the 3 s reveal timer, so the reveal counts from the peer's
				// commit rather than from this player's own.
				executeFlag = System.currentTimeMillis();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_mode);

		run = true; // set to run for restart
		frame = new Handler();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels; // Height of display
		int width = displaymetrics.widthPixels; // Width of display

		firstInitialization();
		initializedPlayerTurn();
		// Both statuses must exist before the view is created and the first turn is set up, so
		// these calls come before new GameView.
		gView = new GameView(this, this, width, height);
		setContentView(gView);
		gView.setOnTouchListener(this);
		startHandler = new Handler();
		// The game loop begins one second after creation instead of immediately.
		startHandler.postDelayed(new Runnable() {
			public void run() {
				initGfx();
			}
		}, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Game Mode", "-- Game Resume --");
		// Only single-player games pause and resume with the Activity. In multiplayer the
		// countdown keeps running while the app is in the background.
		if (flag_pause) {
			if (GameStatus.SINGLE)
				setGamePause(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (GameStatus.SINGLE)
			setGamePause(true);
	}

	protected void onDestroy() {
		Log.i("Game Mode", "-- Game Destroy --");
		// Stopping and clearing the shared connection ends the Bluetooth session with this
		// Activity.
		if (BluetoothTransferService.bluetoothSendService != null) {
			BluetoothTransferService.bluetoothSendService.stop();
			BluetoothTransferService.bluetoothSendService = null;
		}
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		if (startHandler != null)
			startHandler.removeCallbacksAndMessages(null);
		if (frame != null)
			frame.removeCallbacks(frameUpdate);
		if (gView != null) {
			gView.sounds.release();
			// Handlers are emptied and the fields nulled, so no queued frame or delayed start runs
			// against a destroyed view.
			gView.removeCallbacks(null);
		}
		frame = null;
		startHandler = null;
		gView = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	// Start the game
	private void initGfx() {
		frame.postDelayed(frameUpdate, FRAME_RATE);
	}

	public void setGamePause(boolean pause) {
		if (pause == false) {
			flag_pause = false;
			// Shifting the start by the pause length keeps the remaining time. For example, a
			// start at 0 s with a pause from 20 s to 30 s moves timeFlag to 10 s, so at 30 s the
			// display still reads 40.
			timeFlag += System.currentTimeMillis() - pauseTime;
		} else {
			flag_pause = true;
			pauseTime = System.currentTimeMillis();
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		int button = gView.checkButton(event.getX(), event.getY(), event.getAction());
		
		// Any touch during pause resumes the game
		if(flag_pause){
			setGamePause(!flag_pause);
				if (!GameStatus.SINGLE) {
					BluetoothTransferService.sendMessage("3");
				}
		} else {
			// Touches do nothing once both sides have committed, or for code 11.
			if ((meReady && enemyReady) || button == 11) {
				// nothing to do
			} else if (button == 9 && !meReady) { // toggle protection
				// Arming protection spends one charge immediately, and disarming refunds it, up to
				// 2. The next box tap then goes to boxChoiceProtection.
				if (myStatus.getChickenProtection() > 0 && protectionActive == false) {
					myStatus.setChickenProtection(myStatus.getChickenProtection() - 1);
					protectionActive = true;
				} else if (myStatus.getChickenProtection() < 2 && protectionActive == true) {
					myStatus.setChickenProtection(myStatus.getChickenProtection() + 1);
					protectionActive = false;
				} else {
					Toast.makeText(this, "You have no protection left", Toast.LENGTH_SHORT).show();
				}
			} else if (button == 10) { // pause game
				setGamePause(!flag_pause);
				if (!GameStatus.SINGLE) {
					BluetoothTransferService.sendMessage("3");
				}
			} else if (button == 99) {
				setExecute();
			} else if (!meReady) {
				// Other codes are box indices. They target or place normally, or protect a box if
				// protection is armed.
				if (!protectionActive)
					boxChoiceAction(button);
				else
					boxChoiceProtection(button);
			}
		}
		return true;
	}

	// Handle the key
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to quit?").setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
			// For the back key the confirmation dialog decides whether to leave, and false is
			// returned to the caller.
			handled = false;
		}
		return handled;
	}

	/**
	 * Initializes both players' status before a game starts.
	 * GameStatus.MOVE_FIRST decides who attacks first and who is P1.
	 */
	public void firstInitialization() {

		enemyStatus = null;
		myStatus = null;
		/** Ready to get the status and set properties for each players */
		String myCurrentPosition = "", enemyCurrentPosition = "", enemyDeviceName = "";
		// Define My player role
		myCurrentPosition = (GameStatus.MOVE_FIRST) ? "Attack" : "Defense";
		// Define enemy player role - make reverse from me player
		enemyCurrentPosition = (GameStatus.MOVE_FIRST) ? "Defense" : "Attack";
		enemySurrender = false;
		// Define the turn role
		String myTurn = (GameStatus.MOVE_FIRST) ? "P1" : "P2";
		String enemyTurn = (GameStatus.MOVE_FIRST) ? "P2" : "P1";
		/*****************************************************************************
		 * Opponent name: a generated bot name in single mode, otherwise the
		 * connected device name.
		 *****************************************************************************/
		if (GameStatus.SINGLE) // singles
			enemyDeviceName = "BOT-" + new Random().nextInt(50) + "1";
		else {
			enemyDeviceName = GameStatus.enemyDeviceName;
			// Incoming Bluetooth messages are routed to mHandler only in multiplayer.
			BluetoothTransferService.bluetoothSendService.setmHandler(mHandler);
		}
		// Generator the status from their player
		myStatus = new ChickenPlayerStatus("", myCurrentPosition, 5, 2);
		enemyStatus = new ChickenPlayerStatus(enemyDeviceName, enemyCurrentPosition, 5, 2);
		// The defender is stored here: the enemy when this player attacks first, otherwise this
		// player.
		playerMove = (GameStatus.MOVE_FIRST) ? enemyStatus : myStatus;
		myStatus.setPlayerRole(myTurn);
		enemyStatus.setPlayerRole(enemyTurn);
	}

	public void initializedPlayerTurn() {
		myRocket = 0;
		protectionActive = false;
		// The defending player places as many chickens as it has alive
		chickenArmy = playerMove.getChickenLive();
		// This resets the defender's boxes for the new turn before any placement.
		playerMove.setAllChickenBoxPicture();
		// The 60 s countdown restarts, and both ready flags are cleared so that the loop returns
		// to the choosing phase.
		timeFlag = System.currentTimeMillis();
		meReady = false;
		enemyReady = false;
	}

	public void boxChoiceAction(int boxChoice) {
		if (myStatus.getPlayerPosition().equalsIgnoreCase("Attack")) {
			// As attacker, tapping an available enemy box targets it while rockets remain. Tapping
			// a targeted box again untargets it and refunds the rocket.
			if (myRocket < 2 && enemyStatus.getChickenBox(boxChoice).isAvailable() && enemyStatus.getChickenBox(boxChoice).isTargeted() == false) {
				enemyStatus.getChickenBox(boxChoice).setTargeted(true);
				myRocket++;
			} else if (enemyStatus.getChickenBox(boxChoice).isTargeted()) {
				enemyStatus.getChickenBox(boxChoice).setTargeted(false);
				myRocket--;
			} else if (enemyStatus.getChickenBox(boxChoice).isAvailable() == false) {
				Toast.makeText(this, "The place has been destroyed", Toast.LENGTH_SHORT).show();
			} else if (myRocket == 2) {
				Toast.makeText(this, "Run out of rockets", Toast.LENGTH_SHORT).show();
			}
		} else {
			// As defender, setChickenBox returns the chickens left to place. -3 means none remain,
			// and other negative values are rejected silently.
			int armyLeft = myStatus.setChickenBox(boxChoice, chickenArmy);
			if (armyLeft > -1) {
				chickenArmy = armyLeft;
			} else if (armyLeft == -3) {
				Toast.makeText(this, "Out of army", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void boxChoiceProtection(int boxChoice) {
		// The protection goes on the defender's box, which is this player's board during defense.
		playerMove.getChickenBox(boxChoice).setProtection(true);
		protectionActive = false;
	}

	public void setExecute() {
		// The attacker's chickenArmy holds the defender's live count, so only two rockets let it
		// pass. The defender has myRocket 0, so only placing every chicken lets it pass.
		if (chickenArmy != 0 && myRocket != 2) {
			Toast.makeText(this, "Place all the chicken(s)!", Toast.LENGTH_SHORT).show();
		} else {
			// In single mode the bot moves immediately and both sides become ready, which starts
			// the 3 s reveal.
			if (GameStatus.SINGLE) {
				enemyLogic();
				playerMove.checkChickenPlaced();
				meReady = true;
				enemyReady = true;
			} else {
				String protection;
				// An empty protected list is sent as the word "false", which receiveDefense checks
				// for. For example, boxes 1, 4 and 7 with no protection give "2#147#false".
				if (myStatus.getProtectedIndex().equals("")) {
					protection = "false";
				} else {
					protection = myStatus.getProtectedIndex();
				}
				if (myStatus.getPlayerPosition().equalsIgnoreCase("Attack"))
					BluetoothTransferService.sendMessage("1#" + enemyStatus.getTargetedIndex());
				else
					BluetoothTransferService.sendMessage("2#" + myStatus.getPlacedIndex() + "#" + protection);
				meReady = true;
			}
			executeFlag = System.currentTimeMillis();
		}
	}

	public void checkAfterTurn() {
		// The choosing timer and ready flags reset before the outcome is checked, so the next turn
		// or the game-over state starts clean.
		timeFlag = System.currentTimeMillis();
		enemyReady = false;
		meReady = false;
		check = false;
		gView.nullExplosion();
		if (myStatus.getChickenLive() > 0 && enemyStatus.getChickenLive() > 0) {
			if (myStatus.getPlayerPosition().equalsIgnoreCase("Attack")) {
				myStatus.setPlayerPosition("Defense");
				// playerMove was the defender, so it becomes the attacker and this player becomes
				// the new defender, or the other way round.
				playerMove.setPlayerPosition("Attack");
				playerMove = myStatus;
			} else {
				enemyStatus.setPlayerPosition("Defense");
				playerMove.setPlayerPosition("Attack");
				playerMove = enemyStatus;
			}
			initializedPlayerTurn();
		} else {
			gameOver();
			timeCurr = 0;
		}
	}

	public void enemyLogic() {
		int target = 0;
		int random = 0;
		if (myStatus.getPlayerPosition().equalsIgnoreCase("Attack")) {

			// The bot defends by filling distinct empty, available boxes until the count equals
			// its live chickens.
			while (target < enemyStatus.getChickenLive()) {
				random = new Random().nextInt(9);
				if (enemyStatus.getChickenBox(random).isAvailable() && enemyStatus.getChickenBox(random).isEmpty()) {
					enemyStatus.setChickenBox(random, chickenArmy);
					target++;
				}
			}

			// One in three chance to protect an occupied box
			if (enemyStatus.getChickenProtection() != 0) {
				// While protection remains, there is a one-in-three chance that one random
				// occupied box is protected, spending one charge.
				int percent = new Random().nextInt(3);
				if (percent == 0) {
					do {
						random = new Random().nextInt(9);
					} while (enemyStatus.getChickenBox(random).isEmpty());
					enemyStatus.getChickenBox(random).setProtection(true);
					enemyStatus.setChickenProtection(enemyStatus.getChickenProtection() - 1);
				}
			}
		} else {
			do {
				random = new Random().nextInt(9);
				// The bot attacks by targeting exactly two distinct available boxes on this
				// player's board.
				if (myStatus.getChickenBox(random).isAvailable() && !myStatus.getChickenBox(random).isTargeted()) {
					myStatus.getChickenBox(random).setTargeted(true);
					target++;
				}
			} while (target != 2);
		}
	}
	
	public void gameOver() {
		/** Pop Up Message that show who has won */
		if (popUpView == null) {
			popUpView = getLayoutInflater().inflate(R.layout.gameover_popup, null);
			popUpEndOfGame = new PopupWindow(popUpView, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, true);
			popUpEndOfGame.showAtLocation(popUpView, Gravity.CENTER, 0, 0);
			TextView txt = popUpView.findViewById(R.id.gameStatus);
			TextView txt2 = popUpView.findViewById(R.id.gameStatus2);
			// A tie in live chickens counts as a loss.
			if (myStatus.getChickenLive() > enemyStatus.getChickenLive()) {
				txt.setText("You win!");
			} else {
				txt.setText("You lose!");
			}
			Button yesPlayAgain = popUpView.findViewById(R.id.yesPlayAgain);
			Button noPlayAgain = popUpView.findViewById(R.id.noPlayAgain);
			// After a surrender only an OK button remains, and it leaves the game.
			if (enemySurrender) {
				txt2.setText("");
				yesPlayAgain.setVisibility(View.INVISIBLE);
				noPlayAgain.setText("OK");
			}
			yesPlayAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						dismissDialog(R.layout.gameover_popup);
						popUpEndOfGame.dismiss();
					}  catch (Exception  e){
						popUpEndOfGame.dismiss();
					}
					popUpView = null;
					firstInitialization();
					initializedPlayerTurn();
					// The peer is told through "5" to restart its own game too.
					if (!GameStatus.SINGLE)
						BluetoothTransferService.sendMessage("5");
				}
			});
			noPlayAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					run = false;
					popUpEndOfGame.dismiss();
					popUpView = null;
					if (!GameStatus.SINGLE)
						BluetoothTransferService.sendMessage("6");
					finish();
				}
			});
			timeCurr = 0;
		}
	}

	public void receiveAttack(String message) {
		String[] parts = message.split("#");
		for (int i = 0; i < parts[1].length(); i++) {
			// Each character is a digit box index, and subtracting 48 turns the character '0' into
			// 0. For example, "1#36" targets boxes 3 and 6 on this player's board.
			myStatus.getChickenBox(parts[1].charAt(i) - 48).setTargeted(true);
		}
	}
	
	public void sendStatusLater(String message) {
		String[] parts = message.split("#");
		// The expected format is "x#live#indexes". The enemy's live count is set, and each listed
		// box is marked unavailable.
		enemyStatus.setChickenLive(Integer.parseInt(parts[1]));
		for (int i = 0; i < parts[2].length(); i++) {
			enemyStatus.getChickenBox(parts[2].charAt(i) - 48).setAvailable(false);
		}
	}

	public void receiveDefense(String message) {
		String[] parts = message.split("#");
		for (int i = 0; i < parts[1].length(); i++) {
			// Listed boxes are marked as holding enemy chickens. The third field lists protected
			// boxes, or holds the literal "false" when there are none.
			enemyStatus.getChickenBox(parts[1].charAt(i) - 48).setEmpty(false);
		}
		if (!parts[2].equals("false")) {
			for (int i = 0; i < parts[2].length(); i++) {
				enemyStatus.getChickenBox(parts[2].charAt(i) - 48).setProtection(true);
			}
		}
	}

}
