package software.alralor.flashlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class Door extends ImageButton {

	float charge = 0;
	float width, height;
	Paint paint = new Paint();

	public Door(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Door(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Door(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Draws the charge bar in the lower 90% of the view: grey on top, green from the bottom. At
	 * charge 0.25 and height 100, green covers 75 to 100. The scale is undone before super
	 * draws the image, so the image stays full size.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		canvas.scale(1f, .90f, width * .5f, height);
		paint.setColor(0xffc0c0c0);
		canvas.drawRect(0, 0, width, height * (1f - charge), paint);
		paint.setColor(0xff408040);
		canvas.drawRect(0, height * (1f - charge), width, height, paint);
		canvas.scale(1f, 1f / .90f, width * .5f, height);
		super.onDraw(canvas);
	}

	/**
	 * v is the charge fraction from 0 to 1.
	 */
	public void setCharge(float v) {
		charge = v;
		invalidate();
	}

}
