/*
 * Tests the game setup screen under Robolectric: how game and player choices reshape the form,
 * what is saved to the game setting file, the music buttons, and PLAY's dependence on the board.
 * open reaches the screen as a user does, through the main menu's PLAY button; choose changes a
 * spinner and runs its posted selection handler; read deserializes the saved GameData. Tests that
 * need a connected board call Dartboard.install before opening any screen, because the install
 * arms the board the screens will scan for.
 */
package com.jalbemex.evmappboard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class GameSetupTest {

	/**
	 * Bluetooth is on before every test, so the screens ask to enable it only where a test
	 * switches it off.
	 */
	@Before
	public void bluetoothOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** The setup page as the main menu's PLAY button opens it. */
	private GameSetup open() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ArrayList<View> found = new ArrayList<>();
		menu.getWindow().getDecorView().findViewsWithText(found, menu.getString(R.string.layout_button_play),
				View.FIND_VIEWS_WITH_TEXT);
		// Drops intents the menu started while being set up, so the next started activity is the
		// one the PLAY click starts.
		shadowOf(menu).clearNextStartedActivities();
		found.get(0).performClick();
		// Builds the setup screen from that intent, so it sees the extras the menu passed.
		GameSetup setup = Robolectric.buildActivity(GameSetup.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		idleMainLooper();
		return setup;
	}

	private static void choose(GameSetup setup, int spinner, int position) {
		((Spinner) setup.findViewById(spinner)).setSelection(position);
		// A spinner's selection reaches its listener through a posted message; idling runs it
		// before the caller asserts.
		idleMainLooper();
	}

	private static GameData read(GameSetup setup, int file) throws Exception {
		// Reads the GameData serialized in the app's files directory under the name the string
		// resource gives; a missing file throws FileNotFoundException.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
				new File(setup.getFilesDir(), setup.getString(file))))) {
			return (GameData) in.readObject();
		}
	}

	@Test
	public void unreadableProfileFileGivesTheFourDefaultPlayers() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Three bytes are no valid serialization stream, so the screen must fall back to its
		// defaults.
		Files.write(new File(app.getFilesDir(), app.getString(R.string.file_path_player_profile)).toPath(),
				new byte[] {1, 2, 3});
		GameSetup setup = Robolectric.buildActivity(GameSetup.class).setup().get();
		Spinner seat = setup.findViewById(R.id.player1_SelectSpinner);
		assertEquals(4, seat.getCount());
		assertEquals("PLAYER : 1", seat.getItemAtPosition(0));
	}

	@Test
	public void bluetoothSwitchedOnFromThePromptStartsTheScan() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off and scanning not always available, creating the screen must request
		// ACTION_REQUEST_ENABLE.
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setBleScanAlwaysAvailable(false);
		ActivityController<GameSetup> controller = Robolectric.buildActivity(GameSetup.class).setup();
		ShadowActivity.IntentForResult prompt = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());

		// Pause, Bluetooth on, result, resume: the order a system prompt over the screen gives;
		// the resume must start exactly one scan.
		controller.pause();
		shadowOf(adapter).setEnabled(true);
		shadowOf(controller.get()).receiveResult(prompt.intent, Activity.RESULT_OK, null);
		controller.resume();
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
	}

	@Test
	public void gameChoiceReshapesLegsInOutAndTheTeamEntry() {
		GameSetup setup = open();
		Spinner players = setup.findViewById(R.id.numberOfPlayerSpinner);
		RadioGroup in = setup.findViewById(R.id.radio_group_inOption);
		RadioGroup out = setup.findViewById(R.id.radio_group_outOption);
		RadioGroup legs = setup.findViewById(R.id.radio_group_leg);

		choose(setup, R.id.gameSelectSpinner, 4);          // standard cricket
		assertFalse(in.getChildAt(0).isEnabled());
		assertFalse(out.getChildAt(0).isEnabled());
		// Choosing cricket leaves no in option checked, which RadioGroup reports as -1.
		assertEquals(-1, in.getCheckedRadioButtonId());
		// The player spinner offers four entries for cricket and five for 501.
		assertEquals(4, players.getCount());

		choose(setup, R.id.gameSelectSpinner, 1);          // 501
		assertEquals(R.id.radio_inOption_single, in.getCheckedRadioButtonId());
		assertTrue(out.getChildAt(2).isEnabled());
		assertEquals(5, players.getCount());
		assertTrue(legs.getChildAt(0).isEnabled());

		choose(setup, R.id.gameSelectSpinner, 8);          // medley 301 + cricket
		assertFalse(legs.getChildAt(0).isEnabled());
		// The medley locks the legs: the first leg button is disabled and leg 3 is checked.
		assertEquals(R.id.radio_leg_3, legs.getCheckedRadioButtonId());
		assertTrue(in.getChildAt(1).isEnabled());
		assertEquals(4, players.getCount());
	}

	@Test
	public void playerCountOpensTheSeatsAndTheHandicap() {
		GameSetup setup = open();
		// Position 0 opens only the first seat and keeps the handicap switch disabled.
		choose(setup, R.id.numberOfPlayerSpinner, 0);
		assertTrue(setup.findViewById(R.id.player1_SelectSpinner).isEnabled());
		assertFalse(setup.findViewById(R.id.player2_SelectSpinner).isEnabled());
		assertFalse(setup.findViewById(R.id.switch_handicap).isEnabled());

		choose(setup, R.id.numberOfPlayerSpinner, 4);      // team (2 vs 2)
		assertTrue(setup.findViewById(R.id.player4_SelectSpinner).isEnabled());
		assertTrue(setup.findViewById(R.id.switch_handicap).isEnabled());
	}

	@Test
	public void musicChoicePlaysALoopingTrack() {
		List<MediaPlayer> created = new ArrayList<>();
		// Records every MediaPlayer created, so the piano track's player is the last one in the
		// list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
		GameSetup setup = open();
		// Registers media info for the piano resource URI so the shadow player accepts that
		// source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + setup.getPackageName() + "/"
				+ R.raw.bg_music_piano), new ShadowMediaPlayer.MediaInfo());

		setup.findViewById(R.id.radio_BGmusic_Piano).performClick();
		MediaPlayer music = created.get(created.size() - 1);
		assertTrue(music.isPlaying());
		assertTrue(music.isLooping());

		setup.findViewById(R.id.radio_BGmusic_Off).performClick();
		// END is the state a released player reaches, so Off releases the track rather than only
		// pausing it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
	}

	@Test
	public void backSavesTheSettingAndReturnsToTheMenu() throws Exception {
		// The board is installed because the later quick games in this test need it.
		Dartboard.install();
		GameSetup setup = open();
		choose(setup, R.id.numberOfPlayerSpinner, 4);      // team
		// Seat 3 set to the first profile, read back from nameOfPlayers[2].
		choose(setup, R.id.player3_SelectSpinner, 0);
		setup.findViewById(R.id.radio_leg_5).performClick();
		setup.findViewById(R.id.radio_inOption_double).performClick();
		setup.findViewById(R.id.radio_outOption_master).performClick();
		setup.findViewById(R.id.switch_handicap).performClick();
		setup.findViewById(R.id.button_setup_page_BACK).performClick();

		// The saved values pin the radio mapping: double in is stored as 2 and master out as 3.
		GameData saved = read(setup, R.string.file_path_game_setting);
		assertTrue(saved.teamPlay);
		assertEquals(4, saved.numberOfPlayer);
		assertEquals("PLAYER : 1", saved.nameOfPlayers[2]);
		assertEquals(5, saved.numberOfLeg);
		assertEquals(2, saved.enumOptionIN);
		assertEquals(3, saved.enumOptionOUT);
		assertTrue(saved.handicap);
		// Back starts the main menu and finishes the setup screen.
		assertEquals(MainMenu.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setup.isFinishing());

		// The team game reopens on the team entry; the menu's previous game keeps its handicap,
		// and a quick game after it is no team game.
		assertEquals(4, ((Spinner) open().findViewById(R.id.numberOfPlayerSpinner)).getSelectedItemPosition());
		// Previous game replays the saved setting, which must still carry the handicap.
		Dartboard.quickPlay(R.string.layout_button_previous_game);
		assertTrue(read(setup, R.string.file_path_game_setting).handicap);
		Dartboard.quickPlay(R.string.layout_button_quick_301);
		assertFalse(read(setup, R.string.file_path_game_setting).teamPlay);
	}

	@Test
	public void favouriteSavedHereIsPlayedByTheMenusFavoriteGame() throws Exception {
		Dartboard.install();
		GameSetup setup = open();
		choose(setup, R.id.gameSelectSpinner, 2);          // 701
		// Position 2 saves numberOfPlayer 3, as positions count from one player at 0.
		choose(setup, R.id.numberOfPlayerSpinner, 2);
		setup.findViewById(R.id.radio_leg_5).performClick();
		// Saves the current choice as the favourite without starting a game.
		setup.findViewById(R.id.button_setup_page_favorite).performClick();

		// The menu's favourite game turns the saved favourite into the game setting and opens the
		// X01 scene.
		Intent scene = Dartboard.quickPlay(R.string.layout_button_favorite_game);
		assertEquals(X01GameScene.class.getName(), scene.getComponent().getClassName());
		GameData played = read(setup, R.string.file_path_game_setting);
		// 701 is stored as game 3 with an initial X01 score of 701.
		assertEquals(3, played.enumGameName);
		assertEquals(701, played.initialScore_X01[0]);
		assertEquals(3, played.numberOfPlayer);
		assertEquals(5, played.numberOfLeg);
	}

	@Test
	public void playWaitsForTheBoard() {
		// No install here, so no board answers and PLAY stays disabled.
		GameSetup setup = open();
		View play = setup.findViewById(R.id.button_setup_page_PLAY);
		assertFalse(play.isEnabled());
		// Disabled PLAY is dimmed to half opacity while the connection progress text shows.
		assertEquals(0.5f, play.getAlpha(), 0f);
		assertEquals(View.VISIBLE, setup.findViewById(R.id.gameSetup_Connection_Progress_Text).getVisibility());
	}

	@Test
	public void playWithTheBoardOpensTheGameScene() {
		Dartboard.install();
		GameSetup setup = open();
		View play = setup.findViewById(R.id.button_setup_page_PLAY);
		// PLAY becomes enabled only after the installed board has been found.
		Dartboard.await(play::isEnabled);
		choose(setup, R.id.gameSelectSpinner, 4);          // standard cricket
		play.performClick();

		Intent scene = shadowOf(setup).getNextStartedActivity();
		assertEquals(cricket_game_scene.class.getName(), scene.getComponent().getClassName());
		// The setup screen passes the address as a single string, unlike the menu's quick games,
		// which pass a string array.
		assertEquals("00:11:22:33:44:55", scene.getStringExtra("DEVICE_ADDRESS"));
	}
}
