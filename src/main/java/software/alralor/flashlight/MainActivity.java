/*
 * Flashlight screen that drives the camera flash in torch mode. onResume opens the camera and
 * onPause releases it, so camera and params are usable only between those calls. Window taps latch
 * a state and holding the aperture inverts it; their XOR decides, through lighthouse, whether the
 * torch is on. A self-reposting runnable blinks the torch at a rate set by wheel.digit, and a
 * battery broadcast feeds the door's charge bar.
 */
package software.alralor.flashlight;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {

	/**
	 * Latest created instance, assigned before the layout is inflated.
	 */
	static MainActivity main;
	
	Wheel wheel;
	TextView wheelInfo;
	ImageView window;
	Aperture aperture;
	TextView display;
	Door door;
	Runnable runnable;
	Camera camera;
	Parameters params;
	IntentFilter filter;
	BroadcastReceiver receiver;
	DisplayMetrics metrics;
	AdView adView;

	/**
	 * Base period in ms; at digit 2 the lamp toggles every delayMillis.
	 */
	int delayMillis = 500;
	boolean windowOn = false;
	boolean blink = false;
	boolean apertureDown = false;
	/**
	 * Kept equal to windowOn XOR apertureDown by every tap handler.
	 */
	boolean lighthouseOn = false;
	/**
	 * Step 0 to 11 within the SOS cycle.
	 */
	int sosCounter = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		main = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		wheel = findViewById(R.id.wheel);
		display = findViewById(R.id.display);
		door = findViewById(R.id.battery);
		window = findViewById(R.id.window);
		aperture = findViewById(R.id.aperture);
		wheelInfo = findViewById(R.id.wheel_info);
		adView = findViewById(R.id.ads);
		
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Each run toggles the lamp and reposts itself; once the light is off or digit is 0 it
		// does not repost, which ends the chain. The non-SOS delay is 1000 / 2^(digit-1) ms, so
		// digit 1 waits 1000 ms and digit 3 waits 250 ms.
		runnable = new Runnable() {
			@Override
			public void run() {
				if (lighthouseOn && wheel.digit != 0) {
					// The phase comes from the counter before it advances: even steps are dark,
					// odd steps lit.
					if (wheel.digit == -1) blink = sosCounter % 2 == 1;
					else blink = !blink;
					wheel.setImageResource(blink ? R.drawable.light_blue_on : R.drawable.light_off);
					params.setFlashMode(blink ? Parameters.FLASH_MODE_TORCH
							: Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
	    			wheelInfo.setTextColor(blink ? Color.RED : Color.WHITE);
					
					// After the advance, odd counts or counts below 5 wait 250 ms and the rest 750
					// ms. Lit steps 5, 7 and 9 therefore last 750 ms, while every other step lasts
					// 250 ms.
					if (wheel.digit == -1) sosCounter = (sosCounter + 1) % 12;
					wheel.postDelayed(this, wheel.digit == -1 ? 
							sosCounter < 5 || sosCounter % 2 == 1 ? delayMillis / 2 : delayMillis * 3 / 2 :
								delayMillis * 2 / Math.round(Math.pow(2, wheel.digit - 1)));
				}
			}
		};
		
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
				boolean full = status == BatteryManager.BATTERY_STATUS_FULL;
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Charge is level over scale; for example, 45 of 100 gives 0.45.
				onBatteryChange(level / (float) scale, charging, full);
			}
		};
		
		filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		
		RelativeLayout.LayoutParams lp;

		lp = (RelativeLayout.LayoutParams) window.getLayoutParams();
		// s is the width or three fifths of the height, whichever is smaller. At 1080x1920, s =
		// min(1080, 1152) = 1080, giving a 180x360 window, a 120x240 aperture with 90 px margins
		// and 108 px display text.
		int s = Math.min(metrics.widthPixels, metrics.heightPixels * 3 / 5);
		lp.width = s / 6;
		lp.height = s * 2 / 6;
		window.setLayoutParams(lp);

		lp = (RelativeLayout.LayoutParams) aperture.getLayoutParams();
		lp.width = s / 9;
		lp.height = s * 2 / 9;
		lp.setMargins(0, s / 12, s / 12, 0);
		aperture.setLayoutParams(lp);

		lp = (RelativeLayout.LayoutParams) door.getLayoutParams();
		lp.width = s / 6;
		lp.height = s * 2 / 6;
		door.setLayoutParams(lp);

		display.setTextSize(TypedValue.COMPLEX_UNIT_PX, s / 10);
		
		// These larger touch areas forward to the same handlers. Window and door act on release;
		// the aperture acts on both press and release.
		findViewById(R.id.aperture_area).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) apertureDown();
				else if (event.getAction() == MotionEvent.ACTION_UP) apertureUp();
			    return true;
			}
		});
		
		findViewById(R.id.window_area).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) window.setPressed(true);
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					window.setPressed(false);
					onWindow(window);
				}
			    return true;
			}
		});
		
		findViewById(R.id.door_area).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) door.setPressed(true);
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					door.setPressed(false);
					onDoor(door);
				}
			    return true;
			}
		});

		((TextView) findViewById(R.id.wheel_info)).setTextSize(TypedValue.COMPLEX_UNIT_PX, s / 15);
		((TextView) findViewById(R.id.aperture_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, s / 15);
		((TextView) findViewById(R.id.window_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, s / 15);
		((TextView) findViewById(R.id.door_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, s / 15);
		
		adView.loadAd(new AdRequest.Builder().build());

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Cleared first so that a failed open leaves null and onPause skips release.
		camera = null;
		try {
			camera = Camera.open();
			params = camera.getParameters();
			// The new camera starts dark: a light left on before the pause comes on again.
			if (lighthouseOn) lighthouse(true);
		}
		catch (Exception x) {
			finish();
		}
		boolean lamp = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH); 
	    if (!lamp) {
	        Toast.makeText(this, R.string.no_lamp, Toast.LENGTH_LONG).show();
	    	finish();
	    }

		// The battery broadcast is sticky, so registering delivers the current level at once.
		registerReceiver(receiver, filter);
		
		adView.resume();
	}

	@Override
	protected void onPause() {
		adView.pause();
		// These steps undo onResume; lighthouseOn is kept so the next resume relights the lamp.
		unregisterReceiver(receiver);
		wheel.removeCallbacks(runnable);
		if (camera != null) camera.release();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	/**
	 * With the window latched on, holding the aperture gives dark, because of the XOR.
	 */
	public void onWindow(View v) {
		windowOn = !windowOn;
		lighthouseOn = (windowOn ^ apertureDown);
		window.setBackgroundResource(windowOn ? R.drawable.window_checked : R.drawable.window);
		lighthouse(lighthouseOn);
}
	
	/**
	 * Turning on with a nonzero digit starts blinking; the first toggle comes after delayMillis
	 * divided by digit, e.g. 250 ms at digit 2 or 125 ms for SOS. Turning off cancels any pending
	 * toggle, and both branches apply the mode at the end.
	 */
	public void lighthouse(boolean on) {
    	if (on) {
    		wheel.setImageResource(R.drawable.light_blue_on);
    		wheelInfo.setTextColor(Color.RED);
    		params.setFlashMode(Parameters.FLASH_MODE_TORCH);
    		if (wheel.digit != 0) {
    			blink = true;
        		sosCounter = 0;
    			wheel.postDelayed(runnable, delayMillis / (wheel.digit == -1 ? 4 :
    				wheel.digit));
    		}
    	}
    	else {
    		wheel.setImageResource(R.drawable.light_off);
			wheelInfo.setTextColor(Color.WHITE);
			params.setFlashMode(Parameters.FLASH_MODE_OFF);
    		wheel.removeCallbacks(runnable);
    	}
    	camera.setParameters(params);
	}
    	
	/**
	 * The display shows blinks per second: digit 1 gives "1/2", digit 3 gives 2^(3-2) = 2, and -1
	 * gives SOS.
	 */
	public void onDigitChange(int newDigit, int oldDigit) {
		display.setText(("" + (newDigit == 0 ? 0 : newDigit == 1 ? "1/2" : 
			newDigit == -1 ? "SOS" : Math.round(Math.pow(2, newDigit - 2)))));
		// Only a change from 0 posts the runnable, since between nonzero digits the running chain
		// reads the new digit on its next run. Switching to 0 stops the chain and leaves the torch
		// steadily on.
		if (lighthouseOn) {
			if (newDigit != 0 && oldDigit == 0) {
				blink = true;
				if (newDigit == -1) sosCounter = 0;
				wheel.postDelayed(runnable, newDigit != -1 ? delayMillis * 2 /
					Math.round(Math.pow(2, newDigit - 1)) : delayMillis / 4);
			}
			else if (newDigit == 0) {
    			wheel.removeCallbacks(runnable);
	    		wheel.setImageResource(R.drawable.light_blue_on);
	    		wheelInfo.setTextColor(Color.RED);
	    		params.setFlashMode(Parameters.FLASH_MODE_TORCH);
	        	camera.setParameters(params);
			}
		}
	}
	
	/**
	 * Holding the aperture gives the opposite of the window state, which equals windowOn XOR true.
	 */
	public void apertureDown() {
		aperture.setImageResource(R.drawable.window_on);
		apertureDown = true;
		lighthouseOn = !windowOn;
		lighthouse(lighthouseOn);
	}

	public void apertureUp() {
		aperture.setImageResource(R.drawable.window_off);
		apertureDown = false;
		lighthouseOn = (windowOn ^ apertureDown);
		lighthouse(lighthouseOn);
	}

	public void onBatteryChange(float power, boolean charging, boolean full) {
		door.setCharge(power);
	}
	
	public void onDoor(View v) {
		toggleBrightness();
	}

	public void toggleBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Each tap switches between the darkest screen and the system brightness.
		lp.screenBrightness = lp.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
				? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
	}
	
	public void onInfo(View v) {
		showInfo();
	}
	
	public void showInfo() {
		View v = findViewById(R.id.info);
		// visible is the new state, the opposite of the current one.
		boolean visible = v.getVisibility() != View.VISIBLE;
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The label is red exactly when the torch is on at this moment.
		wheelInfo.setTextColor(Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode()) ? Color.RED : Color.WHITE);
		wheelInfo.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Only the menu key toggles the info panel; other keys keep their default handling.
    	if (keyCode != KeyEvent.KEYCODE_MENU) {
        	return super.onKeyUp(keyCode, event);
    	}
    	showInfo();
    	return true;
    }

}
