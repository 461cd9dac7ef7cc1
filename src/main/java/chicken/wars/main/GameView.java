/*
 * Draws a 3x3 board for a two-player chicken game and turns touches on it into action codes. The
 * constructor loads every bitmap and scales it from the screen width and height, and it builds the
 * fixed hit regions for the tiles, pause and ready buttons. Each onDraw reads live state from the
 * parent GameMode and paints the background, tiles, counters, hearts, timer, explosions, ready
 * button and pause overlay. drawTile picks what each tile shows from the readiness of both players
 * and the local player's position, and it starts explosions as a side effect. checkButton
 * hit-tests ACTION_UP touches against the same regions that drawing uses.
 */
package chicken.wars.main;

import Helper.DefaultHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Region;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ViewConstructor")
public class GameView extends View {
	
	/**
	 * A single Paint is shared by onDraw and drawTile. Stroke width, style, colour, text size and
	 * alignment set in one call persist into the next, so code that changes alignment or stroke
	 * width must restore it.
	 */
	Paint p;
	int width, height;
	int protectTop;
	/**
	 * Tile hit regions in row-major order: index row * 3 + column. Both drawing and hit-testing
	 * read them.
	 */
	Region []boxRegion = new Region[9];
	Region protectR, settingR, readyR;
	Bitmap background, tile, bomb, health, ayam, ayamKotak, protectBtn, myAyam, hisAyam,
				unknown, crater, settingBtn, bgpause, readyButton;
	Canvas canvas;
	SoundPool sounds;
	
	GameMode parent;
	/**
	 * Per-tile toggle flags, 0 or 1, flipped by checkButton on each tap of a tile.
	 */
	int tileStatus[] = new int[9];
	
	//explosion
	Explosion explosion[] = new Explosion[2];
	/**
	 * Number of filled explosion slots. It only grows, up to 2, until nullExplosion resets it.
	 */
	int countExplosion = 0;
	int sExplosion;
	
	// constructor
	public GameView(Context context, GameMode parent, int w, int h) {
		super(context);
		this.parent = parent;
		width = w;
		height = h;
		
		p = new Paint();
		background = BitmapFactory.decodeResource(getResources(), R.drawable.background_2);
		background = Bitmap.createScaledBitmap(background, width, height, false);
		bgpause = BitmapFactory.decodeResource(getResources(), R.drawable.bg_pause);
		bgpause = Bitmap.createScaledBitmap(bgpause, width, height, false);
		
		//set up tile box
		tile = BitmapFactory.decodeResource(getResources(), R.drawable.tile);
		// The left margin is 9/80 of the width, tiles are width/4 and gaps are tile/20. For
		// example, at width 800 this gives margin 90, tile 200 and gap 10, so the rows span 90 to
		// 710 with equal 90-pixel margins on both sides.
		int leftTile = width * 9 / 80;
		int topTile = height / 4;
		// Tiles are square, scaled to width/4 on both axes, so tile height equals tile width
		// everywhere below.
		tile = Bitmap.createScaledBitmap(tile, width / 4, width / 4, false);
		
		// These loop bounds and step sizes must match the tile loop in onDraw, or touches will not
		// line up with the drawn tiles.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				boxRegion[i * 3  + j] = new Region(leftTile, topTile, leftTile + tile.getWidth(), topTile + tile.getHeight());
				leftTile += tile.getWidth() + tile.getHeight() / 20;
			}
			leftTile = width * 9 / 80;
			topTile += tile.getHeight() + tile.getHeight() / 20;
		}
		
		bomb = BitmapFactory.decodeResource(getResources(), R.drawable.bomb);
		// The bomb is 10 pixels smaller than a tile and is drawn at +5, +5, which leaves a 5-pixel
		// border on every side.
		bomb = Bitmap.createScaledBitmap(bomb, tile.getWidth() - 10, tile.getWidth() - 10, false);
		
		health = BitmapFactory.decodeResource(getResources(), R.drawable.health);
		health = Bitmap.createScaledBitmap(health, width / 20, width / 20, false);
		
		//initiate ayamkotak, myAyam, hisAyam
		ayam = BitmapFactory.decodeResource(getResources(), R.drawable.chic_b2);
		ayam = Bitmap.createScaledBitmap(ayam, tile.getWidth(), tile.getWidth(), false);
		
		ayamKotak = BitmapFactory.decodeResource(getResources(), R.drawable.chic_b2);
		// ayamKotak is only read for its height, three quarters of a tile. drawTile uses
		// (tileHeight - that) / 2 to centre chickens vertically, which is an offset of tile/8.
		ayamKotak = Bitmap.createScaledBitmap(ayamKotak, tile.getWidth(), tile.getHeight() * 3 / 4, false);
		
		// The player whose role is "P1" gets the chic_b2 image, and every other role gets chic_w2.
		// The same rule is applied to the enemy below.
		if (parent.myStatus.getPlayerRole().equals("P1")) myAyam = BitmapFactory.decodeResource(getResources(), R.drawable.chic_b2);
		else myAyam = BitmapFactory.decodeResource(getResources(), R.drawable.chic_w2);
		myAyam = Bitmap.createScaledBitmap(myAyam, tile.getWidth(), tile.getHeight() * 3 / 4, false);
		
		if (parent.enemyStatus.getPlayerRole().equals("P1")) hisAyam = BitmapFactory.decodeResource(getResources(), R.drawable.chic_b2);
		else hisAyam = BitmapFactory.decodeResource(getResources(), R.drawable.chic_w2);
		hisAyam = Bitmap.createScaledBitmap(hisAyam, tile.getWidth(), tile.getHeight() * 3 / 4, false);
		
		//initiate protect button
		protectBtn = BitmapFactory.decodeResource(getResources(), R.drawable.shield_w);
		protectBtn = Bitmap.createScaledBitmap(protectBtn, tile.getWidth() / 2, tile.getWidth() / 3, false);
		// protectR starts empty and is positioned only in onDraw, so before the first draw
		// checkButton can never return 9.
		protectR = new Region();
		
		//initiate button
		settingBtn = BitmapFactory.decodeResource(getResources(), R.drawable.pause);
		settingBtn = Bitmap.createScaledBitmap(settingBtn, width * 3 / 20, width * 3 / 20, false);
		// These bounds repeat the pause button's draw position in onDraw: a quarter button-width
		// from the left and half a heart-height from the top.
		settingR = new Region(settingBtn.getWidth() / 4, health.getHeight() / 2, settingBtn.getWidth() / 4 + settingBtn.getWidth(), health.getHeight() / 2+ settingBtn.getHeight());
	
		for (int i = 0 ; i < 9; i++) {
			tileStatus[i] = 0;
		}
		
		unknown = BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
		unknown = Bitmap.createScaledBitmap(unknown, tile.getWidth() / 2, tile.getWidth() * 3 / 4, false);
		
		crater = BitmapFactory.decodeResource(getResources(), R.drawable.crater);
		crater = Bitmap.createScaledBitmap(crater, tile.getWidth(), tile.getHeight(), false);
		
		//ready button
		readyButton = BitmapFactory.decodeResource(getResources(), R.drawable.ready);
		readyButton = Bitmap.createScaledBitmap(readyButton, width * 5 / 20, width* 3 /20, false);
		// The ready button is centred horizontally with its top at 17/20 of the height, the same
		// position onDraw draws it at.
		readyR = new Region(width / 2 - readyButton.getWidth() / 2, height * 17 / 20, 
							width / 2 + readyButton.getWidth() / 2 , height * 17 / 20 + readyButton.getHeight());
		
		//explosion
		nullExplosion();
		
		//sounds
		sounds = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
		// The sound id returned here is played by drawTile each time a new explosion is created.
		sExplosion = sounds.load(context, R.raw.s_explosion, 1);
	}
	
	// override onDraw
	@Override
	protected void onDraw(final Canvas canvas) {
		// The canvas is kept in a field, but the drawing below and drawTile use the parameter.
		this.canvas = canvas;
		
		//initiate position
		int leftTile = width * 9 / 80;
		int topTile = height / 4;
		
		super.onDraw(canvas);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		p.setFilterBitmap(true);

		// draw background
		canvas.drawBitmap(background, 0, 0, null);

		// draw tile
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				canvas.drawBitmap(tile, leftTile, topTile, p);
				leftTile += tile.getWidth() + tile.getHeight() / 20;
			}
			leftTile = width * 9 / 80;
			topTile += tile.getHeight() + tile.getHeight() / 20;
		}
		
		//update our protect pos
		protectTop = topTile;
		protectR.set(width * 9 / 80, protectTop, width * 9 / 80 + protectBtn.getWidth(), topTile + protectBtn.getHeight());
		
		//draw our btn
		if (!parent.myStatus.getPlayerPosition().equalsIgnoreCase("Attack"))
			canvas.drawBitmap(protectBtn, width * 9 / 80, topTile, p);
	
		//draw pause button
		canvas.drawBitmap(settingBtn, settingBtn.getWidth() / 4, health.getHeight() / 2, p);
	 
	 	//set up position ayam
		int y = width - health.getWidth() * 2;
	
		// An attacker sees the enemy's chicken icon beside the army count, and a defender sees
		// their own. The icon is rescaled each frame to half a tile wide and a third of a tile
		// high, replacing the constructor's ayam.
		if (parent.myStatus.getPlayerPosition().equalsIgnoreCase("Attack")) ayam = hisAyam;
		else ayam = myAyam;
		ayam = Bitmap.createScaledBitmap(ayam, tile.getWidth() / 2, tile.getWidth() / 3, false);
		
		//draw ayam
		canvas.drawBitmap(ayam, width * 9 / 80, height / 4 - ayam.getHeight() * 3 / 2, p);
		
		//draw army
		p.setColor(Color.BLACK);
		p.setTextSize(24);
	    p.setAntiAlias(true);
	    // The army count is drawn just right of the small chicken icon, above the board.
	    canvas.drawText("x" + parent.getChickenArmy(), width * 9 / 80 + ayam.getWidth() + 7, 
	    							height / 4 - ayam.getHeight() / 2 - 12, p);
		
		//draw protect armoryyyyy
	    if (!parent.myStatus.getPlayerPosition().equalsIgnoreCase("Attack"))
	    canvas.drawText("x" + parent.playerMove.getChickenProtection(), width * 9 / 80 + protectBtn.getWidth(), 
	    							protectBtn.getHeight() / 2 + topTile + 12, p);
	    
		//draw health ayam
		for (int i = 0 ; i < parent.playerMove.getChickenLive(); i++) {
			canvas.drawBitmap(health, y, health.getHeight(), p);
			y -= health.getWidth();
		}
		
	    //draw timer
		canvas.drawText("" + parent.timeCurr, tile.getWidth() * 5 / 2 + leftTile, protectBtn.getHeight() / 2 + topTile + 12, p);
			
		//draw tiles
		drawTile(canvas);
		
		//draw explosion
		for (int i = 0; i < countExplosion; i++) {
			// When an explosion reports it is on its last frame (current + 1 equals the frame
			// count), the crater is drawn on its tile instead. The explosion is then neither drawn
			// nor updated again, so the crater stays.
			if (explosion[i] != null) {
				if (explosion[i].getCurrentFrame() + 1 == explosion[i].getFrameNr()) 
					canvas.drawBitmap(crater, boxRegion[explosion[i].getIndex()].getBounds().left, boxRegion[explosion[i].getIndex()].getBounds().top, p);
				else {
					explosion[i].draw(canvas);
					explosion[i].update(System.currentTimeMillis());
				}
			}
		}
		
		//draw ready button
		if (!parent.meReady) canvas.drawBitmap(readyButton, width / 2 - readyButton.getWidth() / 2, height * 17 / 20, p);
		
		//for pause
		if (parent.flag_pause) {
			// The overlay covers the whole scene. Touches are ignored while paused because
			// checkButton returns 11.
			canvas.drawBitmap(bgpause, 0, 0, null);
			int xPos = (canvas.getWidth() / 2);
			p.setTextSize(height / 20);
			// Subtracting the mean of descent and ascent centres the text's glyph box on the
			// canvas middle rather than its baseline.
			int yPos = (int) ((canvas.getHeight() / 2) - ((p.descent() + p.ascent()) / 2));
			
			p.setAntiAlias(true);
			p.setTextAlign(Align.CENTER);
			p.setColor(Color.WHITE);
			canvas.drawText("Game Paused", xPos, yPos,p);
			p.setTextSize(height / 30);
			canvas.drawText("tap screen to continue", xPos, yPos + 50, p);
			// The alignment is put back to LEFT because all other drawText calls position text
			// from its left edge.
			p.setTextAlign(Align.LEFT);
		}
	}
	
	public void createCrater(Canvas canvas, int index) {
		// Draws a crater on the given canvas at the top-left of tile index, which must be 0 to 8.
		canvas.drawBitmap(crater, boxRegion[index].getBounds().left, boxRegion[index].getBounds().top, p);
	}
	
	public void createExplosion (int index) {
		
		// The explosion is twice the tile size and shifted a quarter tile up and left of the tile.
		// The explosion bitmap is decoded on every call. Callers must ensure countExplosion < 2,
		// or the array store fails.
		explosion[countExplosion] = new Explosion (BitmapFactory.decodeResource(getResources(), R.drawable.explosion),
		   		boxRegion[index].getBounds().left - tile.getWidth() / 4, boxRegion[index].getBounds().top - tile.getHeight() / 4,
		   		tile.getWidth() * 2, tile.getHeight() * 2, 15, 5);
		// The tile index is stored so onDraw can draw the crater there and drawTile can avoid a
		// second explosion on the same tile.
		explosion[countExplosion].setIndex(index);
		countExplosion++;
	}
	
	public void nullExplosion() {
		// Clearing both slots and the counter lets drawTile create up to two new explosions again.
		for (int i = 0; i < 2; i++) {
			explosion[i] = null;
		}
		countExplosion = 0;
	}

	public void drawTile(Canvas canvas) {
		
		// The thick stroke is for the blue protection outlines. It is reset to 2 at the end.
		p.setStrokeWidth(7);
		for (int i = 0; i < 9; i++) {
			// Once both players are ready, chickens are revealed. Before that, the attacker sees
			// only unknown markers.
			if (parent.meReady && parent.enemyReady) {
				boolean isChic = false, isTargetted = false;
				
				canvas.drawBitmap(tile, boxRegion[i].getBounds().left, boxRegion[i].getBounds().top, p);
												
				//enemy statys
				if (parent.myStatus.getPlayerPosition().equalsIgnoreCase("Attack")) {
						 
					if (!parent.enemyStatus.getChickenBox(i).isAvailable()) 
						canvas.drawBitmap(crater, boxRegion[i].getBounds().left, boxRegion[i].getBounds().top, p);
											
					if (!parent.enemyStatus.getChickenBox(i).isEmpty()) {
						
						// A targeted chicken is not drawn, so the bomb and then the explosion or
						// crater show in its place.
						if(!parent.enemyStatus.getChickenBox(i).isTargeted())
								canvas.drawBitmap(hisAyam, boxRegion[i].getBounds().left, 
										boxRegion[i].getBounds().top + ((tile.getHeight() - ayamKotak.getHeight()) / 2), p);
						isChic = true;
					}
						
					if (parent.enemyStatus.getChickenBox(i).isTargeted()) {
						
						p.setColor(Color.RED); p.setStyle(Paint.Style.STROKE);
						canvas.drawBitmap(bomb, boxRegion[i].getBounds().left + 5, 
													 boxRegion[i].getBounds().top + 5 , p);
						isTargetted = true;
												
					}
					
					if (parent.enemyStatus.getChickenBox(i).isProtection()) {
						
						p.setColor(Color.BLUE); p.setStyle(Paint.Style.STROKE);
						canvas.drawRect(boxRegion[i].getBounds().left, boxRegion[i].getBounds().top, 
							   boxRegion[i].getBounds().left + tile.getWidth(), boxRegion[i].getBounds().top + tile.getHeight(), p);
						// Protection clears isTargetted, so a protected tile never starts an
						// explosion even when it holds a targeted chicken.
						isTargetted = false;
					}
				
				} else {
					
					//my chicken (my position)
					if (!parent.myStatus.getChickenBox(i).isEmpty()) {
						
						if(!parent.myStatus.getChickenBox(i).isTargeted())
								canvas.drawBitmap(myAyam, boxRegion[i].getBounds().left, 
										boxRegion[i].getBounds().top + ((tile.getHeight() - ayamKotak.getHeight()) / 2), p);
						isChic = true;
					}
												
					if (!parent.myStatus.getChickenBox(i).isAvailable()) 
						canvas.drawBitmap(crater, boxRegion[i].getBounds().left, boxRegion[i].getBounds().top, p);
						
					if (parent.myStatus.getChickenBox(i).isTargeted()) {
						
						p.setColor(Color.RED); p.setStyle(Paint.Style.STROKE);
						canvas.drawBitmap(bomb, boxRegion[i].getBounds().left + 5, 
													 boxRegion[i].getBounds().top + 5 , p);
						isTargetted = true;
												
					}
					
					if (parent.myStatus.getChickenBox(i).isProtection()) {
						p.setColor(Color.BLUE); p.setStyle(Paint.Style.STROKE);
						canvas.drawRect(boxRegion[i].getBounds().left, boxRegion[i].getBounds().top, 
								boxRegion[i].getBounds().left + tile.getWidth(), boxRegion[i].getBounds().top + tile.getHeight(), p);
						isTargetted = false;
					}
					
				}
				//create explosion
				if (countExplosion < 2 && isChic && isTargetted && explosion[countExplosion] == null
						&& (countExplosion == 0 || explosion[0].getIndex() != i)) {
					// The guard above allows at most two explosions, needs the next slot to be
					// empty and skips the first explosion's tile. Because drawTile runs every
					// frame, that last check keeps the same targeted chicken from exploding twice.
					createExplosion(i);
					// The explosion sound plays only when DefaultHelper.bgmStatus is true, with
					// 1.5 as the playback rate.
					if (DefaultHelper.bgmStatus)
						sounds.play(sExplosion, 1, 1, 0, 0, 1.5f);	
				}
			} else {
				
				// Before both players are ready, an attacker sees enemy tiles as either craters or
				// a centred unknown marker, plus any bombs already placed.
				if (parent.myStatus.getPlayerPosition().equalsIgnoreCase("Attack")) {
					
					canvas.drawBitmap(tile, boxRegion[i].getBounds().left, boxRegion[i].getBounds().top, p);
							
					if (!parent.enemyStatus.getChickenBox(i).isAvailable()) 
						canvas.drawBitmap(crater, boxRegion[i].getBounds().left, boxRegion[i].getBounds().top, p);
					else canvas.drawBitmap(unknown, boxRegion[i].getBounds().left + tile.getWidth() / 2 - unknown.getWidth() / 2, 
								boxRegion[i].getBounds().top + (tile.getHeight() - unknown.getHeight()) / 2, p);
						
					if (parent.enemyStatus.getChickenBox(i).isTargeted()) {
						
						p.setColor(Color.RED); p.setStyle(Paint.Style.STROKE);
						canvas.drawBitmap(bomb, boxRegion[i].getBounds().left + 5, 
													 boxRegion[i].getBounds().top + 5 , p);
						
					}
					
				} else {
					// Before both players are ready, a defender sees their own chickens, craters
					// and protection outlines, but no bombs.
					canvas.drawBitmap(tile, boxRegion[i].getBounds().left, boxRegion[i].getBounds().top, p);
				
					if (!parent.myStatus.getChickenBox(i).isEmpty())		
						canvas.drawBitmap(myAyam, boxRegion[i].getBounds().left, 
												boxRegion[i].getBounds().top + ((tile.getHeight() - ayamKotak.getHeight()) / 2), p);
					
					if (!parent.myStatus.getChickenBox(i).isAvailable()) 
						canvas.drawBitmap(crater, boxRegion[i].getBounds().left, boxRegion[i].getBounds().top, p);
				
					//chicken immune form bomb
					if (parent.myStatus.getChickenBox(i).isProtection()) {
						p.setColor(Color.BLUE); p.setStyle(Paint.Style.STROKE);
						canvas.drawRect(boxRegion[i].getBounds().left, boxRegion[i].getBounds().top, 
								boxRegion[i].getBounds().left + tile.getWidth(), boxRegion[i].getBounds().top + tile.getHeight(), p);
					}
					
				}
			
			}
		}
		p.setStrokeWidth(2);
		
	}

	/**
	 * Return codes: 0-8 means a tile index, 9 the protect button, 10 pause, 99 ready, and 11 means
	 * nothing was hit or the game is paused. Tiles are checked first, so they win on any overlap.
	 * Only MotionEvent.ACTION_UP is handled.
	 */
	public int checkButton (float X, float Y, int action) {
		// Coordinates are truncated to int before region tests.
		int x = (int) X;
		int y = (int) Y;
		
		if (action == MotionEvent.ACTION_UP) {
			if (!parent.flag_pause) {
			//tile box
				for (int i = 0; i < 9; i++) {
					if (boxRegion[i].contains(x, y)) {
						// Each tap flips the tile's flag between 0 and 1, and the index is
						// returned in both cases. Callers get no flag value back, so any toggle
						// state they need lives in tileStatus.
						if (tileStatus[i] == 0) {
							tileStatus[i] = 1;
							return i;
						}
						else {
							tileStatus[i] = 0;
							return i;
						}
					}
				}
		
				//power box
				if (protectR.contains(x, y)) return 9;
			
				//setting btn
				if (settingR.contains(x, y)) return 10;
			
				//ready button
				if (readyR.contains(x, y)) return 99;
				// The touch is on no region while not paused.
				return 11;
	
			}
			// The game is paused, so any tap reports nothing hit.
			return 11;
		}
		// Any action other than ACTION_UP is ignored.
		return 11;		
	}
	
}
