/*
 * Tests the main menu under Robolectric: files written on first run, location and Bluetooth
 * prompts, the board-gated quick games, the language switch and navigation. start launches the
 * menu from the package's launcher intent and idles the looper; tap finds a button by text
 * anywhere in the view tree, hidden or not; started reads which activity the menu launched. Each
 * test sets the location providers first, since the menu's start reacts to them, and tests needing
 * a board install Dartboard before launching.
 */
package com.jalbemex.evmappboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * The application context, whose files directory is the one the menu writes its profile and
	 * setting files to.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private ActivityController<MainMenu> start() {
		// The launcher intent, so the menu starts as it would from the home screen.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class, launcher).setup();
		// Runs the work the menu posted while starting before the test inspects it.
		idleMainLooper();
		return controller;
	}

	private MainMenu launch() {
		return start().get();
	}

	/** Taps the button showing the text, found also in a hidden submenu (the menu's buttons have no ids). */
	private static void tap(Activity activity, int text) {
		// The search starts at the content view; a text found nowhere gives null and performClick
		// throws.
		withText(activity.findViewById(android.R.id.content), activity.getString(text)).performClick();
	}

	/**
	 * Depth-first search returning the first TextView whose text equals the string; unlike
	 * findViewsWithText it also enters invisible children, which is how hidden submenu buttons are
	 * found.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// The loop runs only for ViewGroups; a plain view without the text yields null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String started(Activity activity) {
		// Throws NullPointerException when the menu started no activity.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private void setLocationProviders(boolean enabled) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Both GPS and network are set, so whichever provider the menu checks agrees.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
	}

	/** A class that the profile file names but the app does not have. */
	static class Gone implements Serializable {
	}

	@Test
	public void firstRunWritesTheDefaultProfilesAndTheSettingFile() throws Exception {
		setLocationProviders(true);
		File profiles = new File(context.getFilesDir(), context.getString(R.string.file_path_player_profile));
		File setting = new File(context.getFilesDir(), context.getString(R.string.file_path_game_setting));
		// The first run, then a start whose profile file holds an unknown class and no setting.
		for (int run = 0; run < 2; run++) {
			// Each round launches a new menu that must write the profile file and the setting.
			launch();

			ArrayList<?> registry;
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(profiles))) {
				// The profile file holds a serialized ArrayList of ProfileData, four default
				// players named "PLAYER : 1" to "PLAYER : 4".
				registry = (ArrayList<?>) in.readObject();
			}
			assertEquals(4, registry.size());
			for (int i = 0; i < 4; i++) {
				assertEquals("PLAYER : " + (i + 1), ((ProfileData) registry.get(i)).playerName);
			}
			assertTrue(setting.exists());

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(new Gone());
			}
			// ISO-8859-1 maps every byte to one char and back unchanged, and "$Lost" is as long as
			// "$Gone", so the stream stays well formed but names a class that cannot be loaded.
			String unknown = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).replace("$Gone", "$Lost");
			// The second round starts with this unreadable profile file and no setting file, and
			// must rebuild both.
			Files.write(profiles.toPath(), unknown.getBytes(StandardCharsets.ISO_8859_1));
			setting.delete();
		}
	}

	@Test
	public void locationOffStartsTheSettingsScreenAndCancellingItToasts() {
		setLocationProviders(false);
		// The permission dialog pauses the menu before the location client has connected.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, launcher).create().start().resume().pause().resume().get();
		idleMainLooper();

		ShadowActivity shadow = shadowOf(menu);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
		// The request code the menu uses for the location settings screen.
		assertEquals(199, request.requestCode);

		// Returning cancelled makes the menu toast that location is disabled.
		shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Location Service is Disabled"));
	}

	@Test
	public void deniedLocationPermissionShowsTheDialog() {
		setLocationProviders(true);
		MainMenu menu = launch();

		ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
		// Answers the menu's own permission request as denied, through its callback.
		menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(menu.getString(R.string.title_location_service_denied),
				shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void boardAdvertisementEnablesQuickPlayWhoseGamesOpenTheirScenes() {
		setLocationProviders(true);
		// Installed before launch so the board is in range for the menu's first scan.
		Dartboard.install();
		MainMenu menu = launch();
		// bleDeviceFound runs on a Timer 1 s after the advertisement; its last act logs the board chosen.
		Dartboard.await(() -> ShadowLog.getLogsForTag("GoDart - MainMenu").stream()
				.anyMatch(log -> log.msg.startsWith("BLE Device to Connect")));
		// Runs the UI work the timer posted, which enables Quick Play.
		idleMainLooper();

		View quickPlay = menu.findViewById(R.id.button_QUICKPLAY);
		assertTrue(quickPlay.isEnabled());
		quickPlay.performClick();
		// Quick Play opens its submenu rather than a game.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.quick_play_submenu).getVisibility());
		tap(menu, R.string.layout_button_quick_301);
		Intent x01 = shadowOf(menu).getNextStartedActivity();
		assertEquals(X01GameScene.class.getName(), x01.getComponent().getClassName());
		// Quick games pass the address as the first element of a string array.
		assertEquals("00:11:22:33:44:55", x01.getStringArrayExtra("DEVICE_ADDRESS")[0]);

		quickPlay.performClick();
		tap(menu, R.string.layout_button_quick_cricket);
		assertEquals(cricket_game_scene.class.getName(), started(menu));

		// The saved game is now the quick cricket: previous game reopens it and leaves the menu.
		quickPlay.performClick();
		tap(menu, R.string.layout_button_previous_game);
		assertEquals(cricket_game_scene.class.getName(), started(menu));
		// Previous game also finishes the menu.
		assertTrue(menu.isFinishing());
	}

	@Test
	public void withoutABoardTheQuickGamesOnlyToastAndScan() {
		setLocationProviders(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is on at launch, so the first start needs no prompt.
		shadowOf(adapter).setEnabled(true);
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		ActivityController<MainMenu> controller = start();
		// Back with Bluetooth off, the menu does not scan; Bluetooth is then switched on.
		controller.pause();
		shadowOf(adapter).setEnabled(false);
		controller.resume();
		shadowOf(adapter).setEnabled(true);
		// Resuming with Bluetooth off started no scan, though Bluetooth is on again now.
		assertTrue(scanner.getActiveScans().isEmpty());

		MainMenu menu = controller.get();
		shadowOf(menu).clearNextStartedActivities();
		// Baseline count, since earlier toasts may already be counted.
		int toasts = ShadowToast.shownToastCount();
		tap(menu, R.string.layout_button_quick_301);
		tap(menu, R.string.layout_button_quick_cricket);
		tap(menu, R.string.layout_button_previous_game);
		// Without a board none of the three games starts an activity; each shows a toast instead.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(toasts + 3, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dartboard is experiencing"));
		// The taps also start exactly one new scan for the board.
		assertEquals(1, scanner.getActiveScans().size());
	}

	@Test
	public void bluetoothSwitchedOnFromThePromptStartsTheScan() {
		setLocationProviders(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		// Bluetooth scanning is not kept on while Bluetooth is off.
		shadowOf(adapter).setBleScanAlwaysAvailable(false);
		// With Bluetooth off, starting the menu requests ACTION_REQUEST_ENABLE.
		ActivityController<MainMenu> controller = start();
		MainMenu menu = controller.get();
		ShadowActivity.IntentForResult prompt = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());

		// The prompt covers the menu: it pauses, Bluetooth comes on, the result arrives, then the
		// resumed menu scans.
		controller.pause();
		shadowOf(adapter).setEnabled(true);
		shadowOf(menu).receiveResult(prompt.intent, Activity.RESULT_OK, null);
		controller.resume();
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
	}

	@Test
	public void languageSwitchSavesAndRecreatesAndTheInstructionPageFollowsIt() throws Exception {
		setLocationProviders(true);
		ActivityController<MainMenu> controller = start();
		MainMenu menu = controller.get();
		// The instruction page starts in English.
		assertEquals("file:///android_asset/generalinstruction_en.html", instructionPage(menu));

		tap(menu, R.string.layout_button_language);
		menu.findViewById(R.id.language_button_korean).performClick();
		// Runs the posted recreation of the menu.
		idleMainLooper();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
				new File(menu.getFilesDir(), menu.getString(R.string.file_path_game_setting))))) {
			// The chosen language is saved in the game setting file as its code.
			assertEquals("ko", ((GameData) in.readObject()).language);
		}
		// After recreation the controller holds the new menu instance.
		MainMenu recreated = controller.get();
		assertNotSame(menu, recreated);
		// The recreated menu's resources use the Korean locale, so its button texts are
		// translated.
		assertEquals("ko", recreated.getResources().getConfiguration().locale.getLanguage());
		assertEquals("빠른 게임", ((TextView) recreated.findViewById(R.id.button_QUICKPLAY)).getText().toString());
		assertEquals("file:///android_asset/generalinstruction_de.html", instructionPage(recreated));
	}

	private static String instructionPage(MainMenu menu) {
		// The instruction button opens a dialog holding a WebView; the loaded page is read from
		// its shadow.
		menu.findViewById(R.id.button_INSTRUCTION).performClick();
		WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView_Instruction);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void playOpensGameSetupAndProfilesOpensProfileSetup() {
		setLocationProviders(true);
		MainMenu menu = launch();
		// Drops intents started during launch, so started reads the ones the clicks start.
		shadowOf(menu).clearNextStartedActivities();

		tap(menu, R.string.layout_button_play);
		assertEquals(GameSetup.class.getName(), started(menu));
		// The profiles button is found by id, unlike the buttons tap finds by text.
		menu.findViewById(R.id.button_VIPERID).performClick();
		assertEquals(ProfileSetup.class.getName(), started(menu));
	}
}
