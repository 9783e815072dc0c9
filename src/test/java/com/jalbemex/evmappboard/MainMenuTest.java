package com.jalbemex.evmappboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private MainMenu launch() {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, launcher).setup().get();
		idleMainLooper();
		return menu;
	}

	private void setLocationProviders(boolean enabled) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
	}

	@Test
	public void firstRunWritesTheDefaultProfilesAndTheSettingFile() throws Exception {
		setLocationProviders(true);
		MainMenu menu = launch();

		File profiles = new File(menu.getFilesDir(), menu.getString(R.string.file_path_player_profile));
		ArrayList<?> registry;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(profiles))) {
			registry = (ArrayList<?>) in.readObject();
		}
		assertEquals(4, registry.size());
		for (int i = 0; i < 4; i++) {
			assertEquals("PLAYER : " + (i + 1), ((ProfileData) registry.get(i)).playerName);
		}
		assertTrue(new File(menu.getFilesDir(), menu.getString(R.string.file_path_game_setting)).exists());
	}

	@Test
	public void locationOffStartsTheSettingsScreenAndCancellingItToasts() {
		setLocationProviders(false);
		MainMenu menu = launch();

		ShadowActivity shadow = shadowOf(menu);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
		assertEquals(199, request.requestCode);

		shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Location Service is Disabled"));
	}

	@Test
	public void deniedLocationPermissionShowsTheDialog() {
		setLocationProviders(true);
		MainMenu menu = launch();

		ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
		menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(menu.getString(R.string.title_location_service_denied),
				shadowOf(dialog).getTitle().toString());
	}
}
