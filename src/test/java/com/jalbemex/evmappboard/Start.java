/*
 * Shows the launcher screen once and saves it as an image. main puts the output path into the
 * start.png system property, because JUnitCore creates the test instance itself and cannot pass it
 * arguments, then runs launch and turns the result into the exit code. launch sets up the
 * Bluetooth LE feature and the service binding before the activity is built, so both are in place
 * when its lifecycle runs, then idles the looper, draws the decor view into a bitmap and writes it
 * out.
 */
package com.jalbemex.evmappboard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The start: launches the activity of the manifest's MAIN/LAUNCHER intent under Robolectric, which
 * stands in for the Android host, and saves what the screen shows as a PNG (the first argument).
 * The host's part only: the device has Bluetooth LE, BluetoothLeService is bound as Android would bind it,
 * the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		// Without an argument the image goes to target/start.png, relative to the working
		// directory.
		System.setProperty("start.png", args.length > 0 ? args[0] : "target/start.png");
		Result result = new JUnitCore().run(Start.class);
		// Each failure's stack trace goes to standard error; the exit code is 0 only when the test
		// passed, so a script can check it.
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher's class is not an Activity.
		Class<? extends Activity> screen =
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);

		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		// Any bindService for BluetoothLeService's component gets the binder from this service's
		// onBind.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, BluetoothLeService.class), service.onBind(null));

		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		// Runs tasks the activity posted to the main looper during setup, so their changes are in
		// the drawn screen.
		idleMainLooper();

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws
		// IllegalArgumentException if either is 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png"))) {
			// PNG is lossless, so the quality 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screen.getSimpleName() + " shown; screen saved to " + System.getProperty("start.png"));
	}
}
