/*
 * Simulates the dartboard for Robolectric tests as a fake BLE peripheral around the app's real
 * BluetoothLeService. install resets the static state, registers the bound service and a scan
 * result, and arms a connection interceptor. When the app calls connectGatt, accept builds the
 * board's services and wraps the app's GATT callback so that discovery and written key bytes are
 * recorded. connect then drives the link step by step, polling with await, and hit feeds key
 * notifications straight to the app's callback. quickPlay and await also serve other tests that
 * need to reach a game scene.
 */
package com.jalbemex.evmappboard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The dartboard, simulated with Robolectric's Bluetooth shadows: it advertises under
 * R.string.ble_device_id, offers the keys service (notifications of one key byte) and the alert
 * service the app writes its key bytes to. Call install() before launching a screen, connect(scene)
 * after, then hit(key) for each dart or board button.
 */
final class Dartboard {

	/**
	 * Both keys UUIDs come from the app's own SampleGattAttributes, so the fake service matches
	 * the UUIDs the app looks up.
	 */
	private static final UUID KEYS_SERVICE = UUID.fromString(SampleGattAttributes.TI_KEYFOB_KEYS_SERVICE_UUID);
	private static final UUID KEYS = UUID.fromString(SampleGattAttributes.TI_KEYFOB_KEYS_NOTIFICATION_UUID);
	/**
	 * Writable descriptor added to the keys characteristic, so the app's request to switch
	 * notifications on finds it.
	 */
	private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * The board of the latest install; the interceptor compares against it so that links opened by
	 * earlier tests' scenes are ignored.
	 */
	private static BluetoothDevice device;
	/**
	 * gatt, app and discovered are set in accept, on whatever thread calls connectGatt, and read
	 * by await's polling loop; volatile makes those writes visible to the poll.
	 */
	private static volatile BluetoothGatt gatt;
	private static volatile BluetoothGattCallback app;
	private static volatile boolean discovered;
	/**
	 * Set by accept and read by hit, so hit before a connection throws NullPointerException.
	 */
	private static BluetoothGattCharacteristic keys;
	/**
	 * Copy-on-write because the wrapped callback may add bytes while the test thread reads them;
	 * connect waits on its size.
	 */
	private static final List<Integer> written = new CopyOnWriteArrayList<>();

	private Dartboard() {
	}

	/** Gives the device Bluetooth LE, binds the real BluetoothLeService as the host would, lets music play, and puts the board in range. */
	static void install() {
		Context context = RuntimeEnvironment.getApplication();
		// ShadowPackageManager answers false for features not set, so BLE support is declared
		// explicitly.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		// Registers the service's real binder, so bindService for BluetoothLeService connects to
		// this instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, BluetoothLeService.class), service.onBind(null));
		// Gives every data source an empty media info, because ShadowMediaPlayer rejects sources
		// it has no info for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

		// Static fields outlive a test, so each install starts with no link, no discovery and no
		// recorded writes.
		gatt = null;
		app = null;
		discovered = false;
		written.clear();
		BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(context.getString(R.string.ble_device_id));
		// Scenes of earlier tests live on with their timers: only this test's board answers.
		final BluetoothDevice board = device;
		// Each BluetoothGatt created for this device passes through the interceptor; a newer
		// install replaces device, so old boards stay silent.
		shadowOf(device).setGattConnectionInterceptor(g -> {
			if (board == device) {
				accept(g);
			}
		});
		// The board appears in the app's scans with a signal strength of -50.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
	}

	/**
	 * Dresses a new gatt as the board with two discoverable services, notifications allowed on
	 * keys, and a recording wrapper; runs once per accepted connectGatt.
	 */
	private static void accept(BluetoothGatt newGatt) {
		ShadowBluetoothGatt board = shadowOf(newGatt);
		BluetoothGattService keyService = new BluetoothGattService(KEYS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		keys = new BluetoothGattCharacteristic(KEYS, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		keys.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		keyService.addCharacteristic(keys);
		BluetoothGattService alert = new BluetoothGattService(BluetoothLeService.UUID_KEYFOB_PROXIMITY_ALERT,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		alert.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.UUID_KEYFOB_PROXIMITY_PROPERTY,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		board.addDiscoverableService(keyService);
		board.addDiscoverableService(alert);
		// Allows notifications on keys, so the app's setCharacteristicNotification for it can
		// succeed.
		board.allowCharacteristicNotification(keys);

		// The callback the app passed to connectGatt; each wrapper method forwards to it.
		final BluetoothGattCallback appCallback = board.getGattCallback();
		board.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				appCallback.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				appCallback.onServicesDiscovered(g, status);
				// Set only after the app has handled discovery and only for the current gatt, so a
				// stale link never satisfies connect's wait.
				discovered = g == gatt;
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				if (g == gatt && c.getUuid().equals(BluetoothLeService.UUID_KEYFOB_PROXIMITY_PROPERTY)) {
					// Records the first byte as unsigned, so byte -1 is stored as 255; writes to
					// other characteristics or gatts are not recorded.
					written.add(c.getValue()[0] & 0xff);
				}
				appCallback.onCharacteristicWrite(g, c, status);
			}
		});
		// app is set before gatt, so once a poll sees gatt non-null, app is visible too.
		app = appCallback;
		gatt = newGatt;
	}

	/**
	 * Drives the link the scene starts: scan result, connect, service discovery, notifications on
	 * and the green light. The scene's own timers (1 s, 1.5 s, 0.5 s) run in real time.
	 */
	static void connect(Activity scene) {
		// A real link comes up only after connectGatt has returned and the service holds the gatt.
		await(() -> gatt != null && BluetoothLeService.getBtGatt() == gatt);
		// Reports the link as connected through the wrapper to the app.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idleMainLooper();
		// Waits until the app has asked for discovery and handled its result.
		await(() -> discovered);
		idleMainLooper();
		// Returns only after at least three key bytes have reached the alert characteristic, so
		// written() already holds them.
		await(() -> written.size() >= 3);
	}

	/** The board reports one key: 1..82 a hit, above 82 one of its buttons. */
	static void hit(int key) {
		// The cast keeps the low eight bits, so key 200 travels as byte -56.
		byte[] value = {(byte) key};
		keys.setValue(value);
		// Calls the app's callback directly, bypassing the wrapper; keys and app are null until
		// accept has run.
		app.onCharacteristicChanged(gatt, keys, value);
		idleMainLooper();
	}

	/** The key bytes the app wrote to the board, in order. */
	static List<Integer> written() {
		// The live list itself, so later writes also show in a reference taken earlier.
		return written;
	}

	/** The user's way to a quick game: the main menu finds the board, Quick Play opens, the game's button is tapped. */
	static Intent quickPlay(int game) {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		View quickPlay = menu.findViewById(R.id.button_QUICKPLAY);
		// Quick Play is enabled only once the menu has found the board, which needs a prior
		// install.
		await(quickPlay::isEnabled);
		quickPlay.performClick();
		ArrayList<View> found = new ArrayList<>();
		// Finds the game by its text in the menu's current language; found.get(0) throws if no
		// view shows it.
		menu.getWindow().getDecorView().findViewsWithText(found, menu.getString(game), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds (at most 10 s), for work the app does on timer threads. */
	static void await(BooleanSupplier condition) {
		// A 10000 ms deadline; at 20 ms per round that is about 500 polls.
		long end = System.currentTimeMillis() + 10000;
		// Idling before the first check lets a condition already met return without sleeping.
		idleMainLooper();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the board waited 10 s in vain");
			}
			try {
				// The sleep gives the app's timer threads time to run; the looper is then idled to
				// run what they posted.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idleMainLooper();
		}
	}
}
