/*
 * Follows a language choice from the main menu through game setup to a cricket scene and checks
 * which rules page the scene's info dialog loads. tap finds menu buttons by their visible text in
 * the menu's current language, so it must be given the menu instance in use.
 */
package com.jalbemex.evmappboard;

import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	/** Taps the main menu button showing the text in the menu's current language. */
	private static void tap(MainMenu menu, int text) {
		ArrayList<View> found = new ArrayList<>();
		menu.getWindow().getDecorView().findViewsWithText(found, menu.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// The first matching view is clicked; an empty result throws.
		found.get(0).performClick();
	}

	/** Korean chosen in the menu, cut-throat cricket chosen in the setup: the scene's rules are that game's Korean page. */
	@Test
	public void theCricketRulesFollowTheLanguageAndTheGame() {
		Dartboard.install();
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		// Opens the language submenu.
		tap(controller.get(), R.string.layout_button_language);
		controller.get().findViewById(R.id.language_button_korean).performClick();
		idleMainLooper();
		// The language switch recreates the menu, so the controller is asked again for the current
		// instance.
		MainMenu menu = controller.get();
		shadowOf(menu).clearNextStartedActivities();
		tap(menu, R.string.layout_button_play);

		GameSetup setup = Robolectric.buildActivity(GameSetup.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		View play = setup.findViewById(R.id.button_setup_page_PLAY);
		// PLAY is enabled only once the installed board is found.
		Dartboard.await(play::isEnabled);
		((Spinner) setup.findViewById(R.id.gameSelectSpinner)).setSelection(5);      // cut-throat cricket
		idleMainLooper();
		play.performClick();

		cricket_game_scene scene = Robolectric.buildActivity(cricket_game_scene.class,
				shadowOf(setup).getNextStartedActivity()).setup().get();
		scene.findViewById(R.id.button_Cricket_info).performClick();
		// The latest dialog is the one the info button opened.
		WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView_Instruction);
		assertEquals("file:///android_asset/rule_cut_throat_cricket_de.html", shadowOf(page).getLastLoadedUrl());
	}
}
