/*
 * Robolectric tests drive MainActivity through simulated touches, key events, a battery broadcast
 * and a main looper that is stepped by hand. They then read back the torch mode from the camera
 * parameters, the resource ids behind drawables, the wheel's digit and angle, and the window
 * attributes. Each test first calls start, which fills the controller and main fields that tap,
 * turn, lit and display then use. Timing assertions rely on idle moving the clock in slices of at
 * most 5 ms, so that scheduled toggles land on their due time.
 */
package software.alralor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera.Parameters;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Set by start and shared by all helpers, so every test must call start before any other
	 * helper.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	private void start(boolean flash) {
		// Unpaused, Robolectric runs each frame at once and moves the clock on by a frame, so the
		// wheel's snap would shift the blink timings; paused, frames come as the clock reaches them.
		ShadowChoreographer.setPaused(true);
		// The flash feature flag decides the branch: without it the activity toasts no_lamp and
		// finishes, as startWithoutFlashToastsAndFinishes checks.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Lets layout and the first frames run before a test makes its assertions.
		idle(100);
	}

	/** Advances the clock in steps short enough that each frame comes when it is due. */
	private void idle(long millis) {
		for (long step; millis > 0; millis -= step) {
			// For example, idle(12) steps 5, 5 and 2 ms, and idle(166) makes 33 steps of 5 ms and
			// one of 1 ms. A zero or negative argument does nothing.
			step = Math.min(millis, 5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
	}

	private static void touch(View view, int action, float x) {
		// Down and event times are both 0 and y is fixed at 10, so only the action and x vary
		// between calls.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
	}

	private void tap(int id) {
		View area = main.findViewById(id);
		touch(area, MotionEvent.ACTION_DOWN, 10);
		touch(area, MotionEvent.ACTION_UP, 10);
	}

	/** One finger drags the wheel from its angle to that of the given (fractional) digit. */
	private void turn(double digit) {
		Wheel wheel = main.wheel;
		// The drag distance is the gap between the target angle (π/6 per digit) and the current
		// phi, times half the wheel's width, measured from x = 100. With phi 0 and digit 3.3 this
		// gives an angle of about 1.728 rad.
		float x = 100 + (float) (Math.PI / 6 * digit - wheel.phi) * wheel.w / 2;
		touch(wheel, MotionEvent.ACTION_DOWN, 100);
		touch(wheel, MotionEvent.ACTION_MOVE, x);
		touch(wheel, MotionEvent.ACTION_UP, x);
	}

	private boolean lit() {
		return Parameters.FLASH_MODE_TORCH.equals(main.camera.getParameters().getFlashMode());
	}

	private static int resourceOf(Drawable drawable) {
		// Tests compare drawables by the R.drawable id they were created from, not by their
		// pixels.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private String display() {
		return main.display.getText().toString();
	}

	@Test
	public void startLaysOutControlsFromScreenAndOpensCamera() {
		start(true);
		DisplayMetrics metrics = main.getResources().getDisplayMetrics();
		// On a 320 by 470 screen, s = min(320, 1410/5) = 282. That makes the window 47 by 94 and
		// the aperture 31 by 62, all in integer division.
		int s = Math.min(metrics.widthPixels, metrics.heightPixels * 3 / 5);
		assertEquals(s / 6, main.window.getWidth());
		assertEquals(s * 2 / 6, main.window.getHeight());
		assertEquals(s / 9, main.aperture.getWidth());
		assertEquals(s * 2 / 9, main.aperture.getHeight());
		assertEquals(s / 6, main.door.getWidth());
		assertEquals(s * 2 / 6, main.door.getHeight());
		assertNotNull(main.camera);
		assertFalse(main.isFinishing());
	}

	@Test
	public void startWithoutFlashToastsAndFinishes() {
		start(false);
		assertEquals(main.getString(R.string.no_lamp), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void windowTapSwitchesTorchOnAndOff() {
		start(true);
		tap(R.id.window_area);
		assertTrue(lit());
		assertEquals(R.drawable.window_checked, resourceOf(main.window.getBackground()));
		assertEquals(R.drawable.light_blue_on, resourceOf(main.wheel.getDrawable()));
		tap(R.id.window_area);
		assertFalse(lit());
		assertEquals(R.drawable.window, resourceOf(main.window.getBackground()));
		assertEquals(R.drawable.light_off, resourceOf(main.wheel.getDrawable()));
	}

	@Test
	public void holdingApertureInvertsTheWindowUntilRelease() {
		start(true);
		touch(main.aperture, MotionEvent.ACTION_DOWN, 10);
		assertTrue(lit());
		assertEquals(R.drawable.window_on, resourceOf(main.aperture.getDrawable()));
		touch(main.aperture, MotionEvent.ACTION_UP, 10);
		assertFalse(lit());
		assertEquals(R.drawable.window_off, resourceOf(main.aperture.getDrawable()));

		// With the torch switched on by the window, pressing the aperture area darkens it and
		// releasing it lights it again.
		tap(R.id.window_area);
		View area = main.findViewById(R.id.aperture_area);
		touch(area, MotionEvent.ACTION_DOWN, 10);
		assertFalse(lit());
		touch(area, MotionEvent.ACTION_UP, 10);
		assertTrue(lit());
	}

	@Test
	public void wheelDragPicksDigitShowsItsLabelAndSnaps() {
		start(true);
		String[] labels = {"SOS", "0", "1/2", "1", "2", "4", "8", "16"};
		for (int digit = -1; digit <= 6; digit++) {
			// Each turn lands 0.3 of a digit past a whole digit, and the snap must settle back
			// onto that digit. labels[digit + 1] maps -1 to SOS and 6 to 16.
			turn(digit + 0.3);
			idle(300);
			assertEquals(digit, main.wheel.digit);
			assertEquals(labels[digit + 1], display());
			assertEquals(Math.PI / 6 * digit, main.wheel.phi, 1e-6);
		}
	}

	@Test
	public void wheelClampsDigitToSosAndSixteen() {
		start(true);
		turn(9);
		idle(300);
		assertEquals(6, main.wheel.digit);
		assertEquals("16", display());
		assertEquals(Math.PI, main.wheel.phi, 1e-6);
		// The digit and the label change straight away here, with no idle before the assertions.
		turn(-4);
		assertEquals(-1, main.wheel.digit);
		assertEquals("SOS", display());
	}

	@Test
	public void blinkingTogglesTorchUntilDigitZeroOrPauseAndResumesAfter() {
		start(true);
		turn(3);
		tap(R.id.window_area);
		assertTrue(lit());
		idle(500 / 3);
		assertFalse(lit());
		idle(250);
		assertTrue(lit());
		idle(250);
		assertFalse(lit());

		// The running loop takes the new digit's interval from its next toggle on; no second loop.
		turn(2);
		idle(250);
		assertTrue(lit());
		// With digit 2 the interval is 500 ms, so the torch stays on for 499 ms and goes off at
		// the 500th.
		idle(499);
		assertTrue(lit());
		idle(1);
		assertFalse(lit());

		// Digit 0 leaves the torch lit without any further toggling.
		turn(0);
		assertTrue(lit());
		idle(2000);
		assertTrue(lit());

		turn(3);
		controller.pause();
		assertTrue(shadowOf(main.camera).isReleased());
		// 750 ms is three 250 ms intervals, so an odd number of toggles would have left the torch
		// dark had blinking continued.
		idle(750);
		assertTrue(lit());

		// Back in the app, the light that was on comes on again and blinks as before.
		controller.resume();
		assertTrue(lit());
		idle(500 / 3);
		assertFalse(lit());
		idle(250);
		assertTrue(lit());
	}

	@Test
	public void blinkIntervalHalvesPerDigitFromOneSecond() {
		start(true);
		tap(R.id.window_area);
		for (int digit = 1; digit <= 6; digit++) {
			// 1000 / 2^(digit-1) in integer division: digit 1 gives 1000, digit 4 gives 125 and
			// digit 6 gives 31.
			int interval = 1000 / (1 << (digit - 1));
			turn(digit);
			idle(interval - 1);
			assertTrue("digit " + digit, lit());
			idle(1);
			assertFalse("digit " + digit, lit());
			idle(interval);
			assertTrue("digit " + digit, lit());
			// Stops the blinking so that the next digit starts from a lit torch.
			turn(0);
		}
	}

	@Test
	public void sosSendsThreeShortThreeLongRepeatedly() {
		start(true);
		turn(-1);
		tap(R.id.window_area);
		// One sample each 125 ms: a dot is lit 250 ms, a dash 750 ms, each followed by 250 ms dark.
		String dots = "XX__XX__XX__", dashes = "XXXXXX__XXXXXX__XXXXXX__";
		// The expected string totals 83 samples: a shortened first dot, two more dots, then
		// dashes, dots, dashes and dots.
		String expected = "X__" + dots.substring(4) + dashes + dots + dashes + dots;
		StringBuilder seen = new StringBuilder();
		while (seen.length() < expected.length()) {
			// Each sample is taken before its 125 ms step, so index i is the torch state at i ×
			// 125 ms after the tap.
			seen.append(lit() ? 'X' : '_');
			idle(125);
		}
		assertEquals(expected, seen.toString());
	}

	@Test
	public void batteryBroadcastSetsDoorCharge() {
		start(true);
		main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 200));
		idle(20);
		// A level of 90 on a scale of 200 gives a charge of 0.45.
		assertEquals(0.45f, main.door.charge, 1e-6f);
	}

	@Test
	public void doorTapSwitchesScreenBrightness() {
		start(true);
		tap(R.id.door_area);
		// 0 is the override brightness value. The second tap restores -1, which is
		// WindowManager.LayoutParams' "no override" value.
		assertEquals(0f, main.getWindow().getAttributes().screenBrightness, 0f);
		tap(R.id.door_area);
		assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0f);
	}

	@Test
	public void menuKeyAndInfoButtonToggleInfo() {
		start(true);
		View info = main.findViewById(R.id.info);
		TextView wheelInfo = main.findViewById(R.id.wheel_info);
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals(View.VISIBLE, wheelInfo.getVisibility());
		main.findViewById(R.id.info_button).performClick();
		assertEquals(View.GONE, info.getVisibility());
		assertEquals(View.GONE, wheelInfo.getVisibility());
		// Any other key is not consumed, and the info view stays hidden.
		assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertEquals(View.GONE, info.getVisibility());
	}
}
