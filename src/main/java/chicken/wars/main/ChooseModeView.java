/*
 * Shows the mode-selection screen and maps touches on it to button codes. The constructor decodes
 * and scales a background, two mode buttons and a sound toggle, and builds a Region for each
 * button at the same spot onDraw paints it. checkButton tests a lifted finger against those
 * regions. changeBGMButton swaps the sound icon when the music setting changes.
 */
package chicken.wars.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

public class ChooseModeView extends View {
	Paint p = new Paint();
	boolean render = true;
	ChooseMode parent;
	Bitmap bg, single, multi, soundBtn;
	Region singleR, multiR,soundR;
	Rect destBg;
	int width, height;

	public ChooseModeView(Context context, ChooseMode parent, int width, int height) {
		super(context);
		this.parent = parent;
		this.width = width;
		this.height = height;
		bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
		// The background is stretched to exactly the view size, so it is drawn at the origin with
		// no offset.
		bg = Bitmap.createScaledBitmap(bg, width, height, false);

		single = BitmapFactory.decodeResource(getResources(), R.drawable.one_player);
		single = Bitmap.createScaledBitmap(single, width * 8 / 10, height / 7, false);
		// Each mode button is 80% of the width and a seventh of the height, centred across. For a
		// 1080x1920 view that is 864x274, so the single-player box spans x 108..972 and y
		// 548..822.
		singleR = new Region((width - single.getWidth()) / 2, single.getHeight() * 2, (width - single.getWidth()) / 2 + single.getWidth(),
				single.getHeight() * 2 + single.getHeight());

		multi = BitmapFactory.decodeResource(getResources(), R.drawable.two_player);
		multi = Bitmap.createScaledBitmap(multi, width * 8 / 10, height / 7, false);
		// The multi-player button sits at 3.5 button heights. With 274 px buttons, integer math
		// gives 274*7/2 = 959, which leaves a gap below the single button.
		multiR = new Region((width - multi.getWidth()) / 2, multi.getHeight() * 7 / 2, (width- multi.getWidth()) / 2 + multi.getWidth(),
				multi.getHeight() * 7 / 2 + multi.getHeight());

		soundBtn = BitmapFactory.decodeResource(getResources(), (parent.bgm ? R.drawable.sound_on : R.drawable.sound_off));
		// The sound button is a square 20% of the width on each side. Both size arguments are
		// equal, so the height-then-width parameter order does not matter here.
		soundBtn =  getResizedBitmap(soundBtn, width*2/10, width*2/10);	
		// This region must match the draw position in onDraw: inset 15 px from the bottom-right
		// corner.
		soundR = new Region(width - soundBtn.getWidth()-15,height - soundBtn.getHeight()-15, width-15, height - 15);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The filter only affects the sound button, because the other bitmaps are drawn with a
		// null paint.
		p.setFilterBitmap(true);
		canvas.drawBitmap(bg, 0, 0, null);
		canvas.drawBitmap(single, (width - single.getWidth()) / 2, single.getHeight() * 2, null);
		// The offset uses single's height, which equals multi's because both are scaled to the
		// same size, so the drawing matches multiR.
		canvas.drawBitmap(multi, (width - multi.getWidth()) / 2, single.getHeight() * 7 / 2, null);
		canvas.drawBitmap(soundBtn, width - soundBtn.getWidth()-15,height - soundBtn.getHeight()-15, p);
		render = false;
	}
	
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {   
	    int width = bm.getWidth();        
	    int height = bm.getHeight();        
	    Matrix matrix = new Matrix();     
	    // The factors are computed in float so that small ratios are not truncated to zero. For
	    // example, a 100 px source resized to 216 gets factor 2.16.
	    matrix.postScale((float)newWidth / width, (float)newHeight / height);                
	    return Bitmap.createBitmap(
	                bm, 0, 0, width, height, matrix, false);
	    } 
	
	public void changeBGMButton(boolean bgm){
		// The icon is rebuilt at the same size so that soundR still covers it. invalidate
		// schedules a redraw with the new icon.
		soundBtn = BitmapFactory.decodeResource(getResources(), (bgm ? R.drawable.sound_on : R.drawable.sound_off));
		soundBtn =  getResizedBitmap(soundBtn, width*2/10, width*2/10);	
		invalidate();
	}

	public int checkButton(float x, float y, int action) {
		// Only MotionEvent.ACTION_UP hits. Returns 1 single, 2 multi, 3 sound,
		// otherwise 0.
		if (action == MotionEvent.ACTION_UP) {
			// Touch coordinates are truncated to whole pixels. Earlier regions win if any overlap.
			if (singleR.contains((int) x, (int) y))
				return 1;
			else if (multiR.contains((int) x, (int) y))
				return 2;
			else if (soundR.contains((int) x, (int) y))
				return 3;
		}
		return 0;
	}
}
