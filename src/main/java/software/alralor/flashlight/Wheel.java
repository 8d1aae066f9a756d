/*
 * Turns horizontal one-finger drags into the rotation phi of a drum drawn edge-on, and reports the
 * digit from -1 to 6 it rests on to the hosting MainActivity. onDraw projects twelve spokes from
 * phi, and on release an ObjectAnimator eases phi to the digit's exact angle through setPhi.
 */
package software.alralor.flashlight;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class Wheel extends ImageView {
    MainActivity main;
    float w,h; //! Width and Height of ImageView
    float x = 0;
    float X = 0; //! Touch coordinate x and X previous 
    float n = 0;
    float N = 0; //! Number of touches n and N previous
    float phi = 0; //! Wheel orientation

    Paint bar = new Paint(); //! Paint for the wheel's spokes and base
    int digit = 0; //! Current digit
    int Digit = 0; //! Previous digit

    public Wheel (Context context) {
	super (context);
	init (context);
    }

    public Wheel (Context context, AttributeSet attributes) {
	super (context, attributes);
	init (context);
    }

    public Wheel (Context context, AttributeSet attributes, int style) {
	super (context, attributes, style);
	init (context);
    }

    private void init (Context context) {
	// The view must be created with a MainActivity as its context, or this cast throws
	// ClassCastException.
	main = (MainActivity) context;
    }

    @Override
    protected void onSizeChanged (int w, int h, int ow, int oh) {
	this.w = w;
	this.h = h;
	bar.setStyle (Paint.Style.FILL);
	bar.setColor (Color.BLACK);
    }

    @Override protected void onDraw (Canvas canvas) {
	super.onDraw (canvas);
	for (int n = 0; n < 12; n++) {
	    float c = (float) Math.cos (Math.PI / 6 * (n + 0.5) + phi);
	    float s = (float) Math.sin (Math.PI / 6 * (n + 0.5) + phi);
	    // Only spokes facing the viewer (cos > 0) are drawn; each sits at sin across the width and
	    // narrows as cos falls, giving a cylinder look.
	    if (c > 0) {
		canvas.drawRect ((1 + s - c/36) * (w/2), 0, (1 + s + c/36) * (w/2), h, bar);
	    }
	} 
	canvas.drawRect (0, h - h / 9, w, h, bar);
    }

    @Override public boolean onTouchEvent (MotionEvent event) {
	// Lifting the finger counts as zero pointers, which starts the snap animation below.
	this.n = event.getAction () == MotionEvent.ACTION_UP ? 0 : event.getPointerCount ();
	if (n > 0) {
	    x = event.getX ();
	}
	if (n == 1 && N == 1) {
	    // A drag of half the view width turns the wheel by one radian; e.g. phi = 1 gives 12/(2π)
	    // ≈ 1.91, which rounds to digit 2.
	    phi += (x - X) / (w / 2);
	    digit = Math.min (6, Math.max (-1, (int) Math.round (12 * phi / (2 * Math.PI))));
	    invalidate (); //! Redraw with the new orientation
	    if (digit != Digit) {
		main.onDigitChange (digit, Digit);
	    }
	} else if (n == 0) {
	    ObjectAnimator orientation = new ObjectAnimator ();
	    orientation.setDuration (250);
	    orientation.setFloatValues (phi, (float) (Math.PI / 6 * digit));
	    orientation.setInterpolator (new DecelerateInterpolator ());
	    orientation.setPropertyName ("phi");
	    orientation.setTarget (this);
	    orientation.start ();
	}
	X = x;
	N = n;
	Digit = digit;
	return true;
    }

    public void setPhi (float phi) {
	this.phi = phi;
	invalidate ();
    }
}
