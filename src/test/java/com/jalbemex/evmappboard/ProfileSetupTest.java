/*
 * Robolectric tests drive ProfileSetup, the profile editing screen, through its views, then read
 * back the serialized files it leaves in the app's files directory. Most tests reach the screen
 * through open(), so MainMenu runs first and its first run writes the files the screen reads. The
 * one test that builds ProfileSetup directly checks what happens when those files are missing or
 * unreadable. After each button click the files are read again as whole ArrayList<ProfileData> or
 * GameData objects, so each assertion sees what that click saved. One test follows the saved
 * profiles on through MainMenu and GameSetup into X01GameScene and the quick-play and favourite
 * paths.
 */
package com.jalbemex.evmappboard;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileSetupTest {

	/**
	 * All helpers resolve file names through this application's string resources and its files
	 * directory, so the test and the app name the same files.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Opens ProfileSetup as MainMenu's profiles button does; MainMenu's first run writes the files. */
	private ProfileSetup open() {
		// The package's launcher intent starts the same activity a user's tap would, and setup()
		// takes it through create, start and resume, so its first run is over before the button is
		// pressed.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, launcher).setup().get();
		// Drops anything MainMenu started during setup, so the next started activity read below is
		// the one the profiles button launched.
		shadowOf(menu).clearNextStartedActivities();
		menu.findViewById(R.id.button_VIPERID).performClick();
		// The captured intent, with whatever extras MainMenu put in it, is what starts
		// ProfileSetup.
		return Robolectric.buildActivity(ProfileSetup.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	/**
	 * Reads one whole serialized object from the file named by the given string resource; the cast
	 * is unchecked, so a wrong T shows up as a ClassCastException where the caller uses the
	 * result.
	 */
	@SuppressWarnings("unchecked")
	private <T> T read(int file) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(
				new FileInputStream(new File(context.getFilesDir(), context.getString(file))))) {
			return (T) in.readObject();
		}
	}

	/**
	 * Looks the id up under the given view, which may be a list row or the window's decor view for
	 * fields on the screen.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Touches the profile's row in the name list, as the user picks a profile. */
	private static View select(ProfileSetup setup, int position) {
		// The adapter builds the row fresh (no view to reuse), and performItemClick hands it to
		// the list's item click listener, which loads that profile into the editors; the row is
		// returned so a caller can read the name it shows.
		ListView names = setup.findViewById(R.id.Profile_User_Name_List);
		View row = names.getAdapter().getView(position, null, names);
		names.performItemClick(row, position, 0);
		return row;
	}

	/**
	 * Only fills the two editors; nothing is saved until a button such as add or update is
	 * pressed.
	 */
	private static void type(ProfileSetup setup, String name, String nationality) {
		((EditText) setup.findViewById(R.id.editor_user_name)).setText(name);
		((EditText) setup.findViewById(R.id.editor_nationality)).setText(nationality);
	}

	@Test
	public void browsingShowsEachProfileWithItsFifteenFigures() throws Exception {
		// Four profiles named like the defaults, "PLAYER : 1" to "PLAYER : 4".
		ArrayList<ProfileData> registry = new ArrayList<>();
		for (int i = 1; i <= 4; i++) {
			ProfileData profile = new ProfileData();
			profile.playerName = "PLAYER : " + i;
			registry.add(profile);
		}
		// Profile 1 gets the values 1 to 15 in the order the figure list shows them, so row i must
		// show i + 1: row 0 is total_Game_Played = 1 and row 14 is cricket_Avg_Mark_Per_Round =
		// 15; dominantHand 2 is the value that checks the left radio button below.
		ProfileData p = registry.get(1);
		p.nationality = "DE";
		p.dominantHand = 2;
		p.total_Game_Played = 1; p.total_Game_Won = 2; p.total_Game_Loss = 3;
		p.total_X01_Played = 4; p.total_Cricket_Played = 5; p.total_Medley_Played = 6;
		p.x01_Avg = 7; p.x01_Avg_Highest = 8; p.x01_Avg_Points_Per_Dart = 9;
		p.x01_Bull_Shooting = 10; p.x01_Dbull_Shooting = 11; p.x01_T20_Shooting = 12;
		p.cricket_Stat = 13; p.cricket_Mark_Per_Dart = 14; p.cricket_Avg_Mark_Per_Round = 15;
		// Written before open(), so the assertions below expect MainMenu and ProfileSetup to keep
		// an existing profile file rather than replace it.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
				new File(context.getFilesDir(), context.getString(R.string.file_path_player_profile))))) {
			out.writeObject(registry);
		}

		ProfileSetup setup = open();
		assertEquals(4, ((ListView) setup.findViewById(R.id.Profile_User_Name_List)).getAdapter().getCount());
		// Row 1 is the second profile; picking it loads its name, nationality and hand into the
		// editors checked next.
		assertEquals("PLAYER : 2", text(select(setup, 1), R.id.profile_user_name_item));
		assertEquals("PLAYER : 2", text(setup.getWindow().getDecorView(), R.id.editor_user_name));
		assertEquals("DE", text(setup.getWindow().getDecorView(), R.id.editor_nationality));
		assertEquals(R.id.radio_left_hand_dominant,
				((RadioGroup) setup.findViewById(R.id.radio_group_LR_hand_dominant)).getCheckedRadioButtonId());

		// Each figure row pairs a title from the string array with a value; parsing as a float
		// lets "7" and "7.0" both pass, and the delta of 0 demands the exact number.
		ListView figures = setup.findViewById(R.id.listView_user_profile_data);
		String[] titles = setup.getResources().getStringArray(R.array.profile_user_data_item_list);
		assertEquals(15, figures.getAdapter().getCount());
		for (int i = 0; i < 15; i++) {
			View row = figures.getAdapter().getView(i, null, figures);
			assertEquals(titles[i], text(row, R.id.profile_data_item_title));
			assertEquals(i + 1, Float.parseFloat(text(row, R.id.profile_data_item_value)), 0f);
		}
	}

	@Test
	public void addUpdateAndDeleteAreSavedToTheProfileFile() throws Exception {
		// Here open() leaves the four default profiles, so ADD appends ANNA as the fifth, at index
		// 4.
		ProfileSetup setup = open();
		type(setup, "ANNA", "AT");
		setup.findViewById(R.id.profile_button_add_new).performClick();
		ArrayList<ProfileData> profiles = read(R.string.file_path_player_profile);
		assertEquals(5, profiles.size());
		assertEquals("ANNA", profiles.get(4).playerName);
		assertEquals("AT", profiles.get(4).nationality);
		assertEquals(5, ((ListView) setup.findViewById(R.id.Profile_User_Name_List)).getAdapter().getCount());

		// UPDATE writes over the selected index: profile 1 becomes BEN, BE, and the left button
		// gives dominantHand 2.
		select(setup, 1);
		type(setup, "BEN", "BE");
		setup.findViewById(R.id.radio_left_hand_dominant).performClick();
		setup.findViewById(R.id.profile_button_update).performClick();
		profiles = read(R.string.file_path_player_profile);
		assertEquals("BEN", profiles.get(1).playerName);
		assertEquals("BE", profiles.get(1).nationality);
		assertEquals(2, profiles.get(1).dominantHand);

		// DELETE removes the selected index 1, so [PLAYER : 1, BEN, PLAYER : 3, PLAYER : 4, ANNA]
		// becomes [PLAYER : 1, PLAYER : 3, PLAYER : 4, ANNA].
		setup.findViewById(R.id.profile_button_delete).performClick();
		profiles = read(R.string.file_path_player_profile);
		assertEquals(4, profiles.size());
		assertEquals("PLAYER : 3", profiles.get(1).playerName);
		assertEquals(4, ((ListView) setup.findViewById(R.id.Profile_User_Name_List)).getAdapter().getCount());

		// The profile now on the row is shown, and UPDATE changes it.
		assertEquals("PLAYER : 3", text(setup.getWindow().getDecorView(), R.id.editor_user_name));
		// The left-hand click belonged to the deleted profile; the radio group now shows profile
		// 1's own hand, so UPDATE saves 1, and an empty nationality is accepted.
		type(setup, "CARL", "");
		setup.findViewById(R.id.profile_button_update).performClick();
		profiles = read(R.string.file_path_player_profile);
		assertEquals("CARL", profiles.get(1).playerName);
		assertEquals(1, profiles.get(1).dominantHand);

		// DELETE on the last row moves to the new last one, and stops at two profiles.
		select(setup, 3);
		for (int i = 0; i < 3; i++) {
			setup.findViewById(R.id.profile_button_delete).performClick();
		}
		profiles = read(R.string.file_path_player_profile);
		assertEquals(2, profiles.size());
		assertEquals("PLAYER : 1", profiles.get(0).playerName);
		assertEquals("CARL", profiles.get(1).playerName);
	}

	@Test
	public void afterADeleteEverySeatKeepsItsPlayerForPlayQuickPlayAndTheFavourite() throws Exception {
		// Dartboard.install() runs before the first activity is built; the default GameData
		// written as the favourite setting gives the favourite button below a setting to load.
		Dartboard.install();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
				new File(context.getFilesDir(), context.getString(R.string.file_path_favorite_setting))))) {
			out.writeObject(new GameData());
		}
		ProfileSetup setup = open();
		// Deleting profile 1 turns the registry into [PLAYER : 1, PLAYER : 3, PLAYER : 4].
		select(setup, 1);
		setup.findViewById(R.id.profile_button_delete).performClick();
		setup.findViewById(R.id.button_profile_page_BACK).performClick();

		MainMenu menu = Robolectric.buildActivity(MainMenu.class, shadowOf(setup).getNextStartedActivity()).setup().get();
		ArrayList<View> play = new ArrayList<>();
		// The play button is found by its label text, so the string resource is looked up.
		menu.getWindow().getDecorView().findViewsWithText(play, menu.getString(R.string.layout_button_play), View.FIND_VIEWS_WITH_TEXT);
		play.get(0).performClick();
		GameSetup gameSetup = Robolectric.buildActivity(GameSetup.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		View start = gameSetup.findViewById(R.id.button_setup_page_PLAY);
		// Start is pressed only once GameSetup has enabled it.
		Dartboard.await(start::isEnabled);
		start.performClick();
		assertEquals(X01GameScene.class.getName(), shadowOf(gameSetup).getNextStartedActivity().getComponent().getClassName());
		GameData setting = read(R.string.file_path_game_setting);
		// With seats on registry indices 0, 1, 2, 3, deleting index 1 gives 0, 1, 1, 2 (asserted
		// at the end): indices above the removed one drop by one, so seat 2 keeps PLAYER : 3, and
		// seat 1, which held the deleted profile, takes the one now at index 1.
		assertArrayEquals(new String[]{"PLAYER : 1", "PLAYER : 3", "PLAYER : 3", "PLAYER : 4"}, setting.nameOfPlayers);

		assertEquals(X01GameScene.class.getName(),
				Dartboard.quickPlay(R.string.layout_button_quick_301).getComponent().getClassName());
		setting = read(R.string.file_path_game_setting);
		assertEquals("PLAYER : 3", setting.nameOfPlayers[1]);
		// The favourite starts from the GameData written above, yet the setting it saves carries
		// the shifted indices.
		assertNotNull(Dartboard.quickPlay(R.string.layout_button_favorite_game));
		assertArrayEquals(new int[]{0, 1, 1, 2}, this.<GameData>read(R.string.file_path_game_setting).registryIndexOfPlayers);
	}

	@Test
	public void withNoSettingFileAnUnreadableProfileFileOpensTheDefaultProfiles() throws Exception {
		// Plain text is not an object stream, so reading the profile file fails; ProfileSetup is
		// built with no intent and without MainMenu, so no setting file exists before it starts.
		File profiles = new File(context.getFilesDir(), context.getString(R.string.file_path_player_profile));
		Files.write(profiles.toPath(), "no profiles here".getBytes(StandardCharsets.UTF_8));

		ProfileSetup setup = Robolectric.buildActivity(ProfileSetup.class).setup().get();
		// The screen falls back to the four default profiles, shows the first, rewrites the
		// profile file with them and creates a setting file whose seat 0 points at index 0.
		assertEquals("PLAYER : 1", text(setup.getWindow().getDecorView(), R.id.editor_user_name));
		assertEquals(4, this.<ArrayList<ProfileData>>read(R.string.file_path_player_profile).size());
		assertEquals(0, this.<GameData>read(R.string.file_path_game_setting).registryIndexOfPlayers[0]);
	}

	@Test
	public void saveNetNameWritesTheSettingFile() throws Exception {
		ProfileSetup setup = open();
		type(setup, "ANNA", "");
		// Takes the name editor's text, not a profile from the list, stores it as the setting's
		// networkUUID and shows it with the "Net Name: " prefix.
		setup.findViewById(R.id.profile_button_save_uuid).performClick();

		assertEquals("ANNA", this.<GameData>read(R.string.file_path_game_setting).networkUUID);
		assertEquals("Net Name: ANNA", text(setup.getWindow().getDecorView(), R.id.profile_setup_page_uuid));
	}

	@Test
	public void backSavesTheProfilesAndReturnsToTheMenu() throws Exception {
		ProfileSetup setup = open();
		// A hand choice only changes the profile in memory; back writes it.
		setup.findViewById(R.id.radio_left_hand_dominant).performClick();
		// BACK saves the profile list before leaving, so the hand change on profile 0 reaches the
		// file, then starts MainMenu and finishes this screen.
		setup.findViewById(R.id.button_profile_page_BACK).performClick();

		assertEquals(2, this.<ArrayList<ProfileData>>read(R.string.file_path_player_profile).get(0).dominantHand);
		assertEquals(MainMenu.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}
}
