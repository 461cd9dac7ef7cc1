package chicken.wars.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * An explosion animated from a strip of equal frames side by side, drawn over one box.
 */
public class Explosion {
	private Bitmap bitmap; // the strip of frames
	private Rect sourceRect, destRect;
	private int frameNr; // number of frames in the strip
	private int currentFrame;
	private int framePeriod; // milliseconds between frames
	private long frameTicker; // time of the last frame change
	private int index; // the box it belongs to

	public Explosion(Bitmap bitmap, int x, int y, int width, int height, int fps, int frameCount) {
		this.bitmap = bitmap;
		frameNr = frameCount;
		framePeriod = 1000 / fps;
		sourceRect = new Rect(0, 0, bitmap.getWidth() / frameCount, bitmap.getHeight());
		destRect = new Rect(x, y, x + width, y + height);
	}

	public void update(long time) {
		if (time > frameTicker + framePeriod) {
			frameTicker = time;
			currentFrame = (currentFrame + 1) % frameNr;
			sourceRect.offsetTo(currentFrame * sourceRect.width(), 0);
		}
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, sourceRect, destRect, null);
	}

	public int getCurrentFrame() {
		return currentFrame;
	}

	public int getFrameNr() {
		return frameNr;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
