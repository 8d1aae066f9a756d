/*
 * Image view that reports each press and release to the hosting MainActivity. The lamp stays lit
 * only while the view is held, and returning true makes the release event arrive too.
 */
package software.alralor.flashlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class Aperture extends ImageView {

	MainActivity main;
	
	public Aperture(Context context) {
		super(context);
		init(context);
	}

	public Aperture(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Aperture(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The cast needs the view to be inflated by MainActivity; any other context throws here.
		main = (MainActivity) context;		
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) main.apertureDown();
		else if (event.getAction() == MotionEvent.ACTION_UP) main.apertureUp();
	    return true;
    }
	
}
