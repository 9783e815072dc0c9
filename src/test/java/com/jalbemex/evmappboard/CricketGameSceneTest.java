/*
 * Drives the cricket scene through Robolectric the way a user would. Each test builds the scene
 * from an Intent made by quick play or by GameSetup, links it to the simulated board, and feeds
 * board keys through Dartboard.hit. It then reads back the score boxes, mark images, dialogs, the
 * saved profile file and the bytes written to the board. play sets the shared controller and scene
 * fields, so it must run (through quickCricket or setup) before text, mark or profile are used.
 * Winner animations and leg changes are posted to the main looper, so results that show a dialog
 * need the looper idled first.
 */
package com.jalbemex.evmappboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The cricket scene, started as MainMenu or GameSetup start it, played from the simulated board. */
@RunWith(RobolectricTestRunner.class)
public class CricketGameSceneTest {

	/**
	 * Board key codes the scene treats as next player, bounce-out and missed dart; the other keys
	 * in these tests are passed as bare numbers.
	 */
	private static final int NEXT = 83, BOUNCE = 84, MISSED = 86;
	/**
	 * Kept so a test can drive the scene through pause, stop and destroy once play has run.
	 */
	private ActivityController<cricket_game_scene> controller;
	private cricket_game_scene scene;

	/**
	 * Every test needs the simulated board in place before any activity is built, because setup
	 * waits on PLAY and play links to the board.
	 */
	@Before
	public void board() {
		Dartboard.install();
	}

	/** Quick cricket as a user starts it: main menu, board found, Quick Play, Cricket (2 players, 3 legs). */
	private void quickCricket() {
		play(Dartboard.quickPlay(R.string.layout_button_quick_cricket));
	}

	/** GameSetup with its defaults (2 players, one leg), the game at position game - 1 of its list and the views clicked. */
	private void setup(int game, int... clicks) {
		// setup() takes GameSetup through create, start and resume, so its views exist.
		GameSetup setup = Robolectric.buildActivity(GameSetup.class).setup().get();
		View play = setup.findViewById(R.id.button_setup_page_PLAY);
		// PLAY is not enabled at once, so the test waits for it before choosing a game.
		Dartboard.await(play::isEnabled);
		((Spinner) setup.findViewById(R.id.gameSelectSpinner)).setSelection(game - 1);
		// Spinner selection callbacks are posted to the main looper; idling delivers them before
		// the clicks and PLAY read the choice.
		idleMainLooper();
		for (int click : clicks) {
			setup.findViewById(click).performClick();
		}
		play.performClick();
		// The intent GameSetup started becomes the scene's start intent.
		play(shadowOf(setup).getNextStartedActivity());
	}

	private void play(Intent start) {
		// Fails early when the chosen spinner position or quick-play button leads to some other
		// activity.
		assertEquals(cricket_game_scene.class.getName(), start.getComponent().getClassName());
		controller = Robolectric.buildActivity(cricket_game_scene.class, start).setup();
		scene = controller.get();
		// Linking comes after the activity is resumed; theLinkTurnsTheGreenLightOnAfterDiscovery
		// shows that nothing reaches the board before this step.
		Dartboard.connect(scene);
	}

	/** How many of the scene's receivers and service connections the host still holds. */
	private static long held() {
		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		// Counts registered receivers and bound connections whose classes are nested in
		// cricket_game_scene, whether inner or anonymous. A running scene holds 2.
		return Stream.concat(host.getRegisteredReceivers().stream().map(ShadowApplication.Wrapper::getBroadcastReceiver),
				host.getBoundServiceConnections().stream())
				.filter(o -> o.getClass().getEnclosingClass() == cricket_game_scene.class).count();
	}

	private static void hits(int... keys) {
		for (int key : keys) {
			Dartboard.hit(key);
		}
	}

	private String text(int id) {
		return ((TextView) scene.findViewById(id)).getText().toString();
	}

	/** The mark image of player p (1..4) on slot s (1..7, 20 down to the bull), 0 when hidden. */
	private int mark(int p, int s) {
		// Resolves the view id from its name at run time, e.g. p = 2 and s = 1 give
		// cricket_mark_P2_1.
		ImageView view = scene.findViewById(scene.getResources().getIdentifier(
				"cricket_mark_P" + p + "_" + s, "id", scene.getPackageName()));
		// Compares by the drawable's source resource id, so assertions can name R.drawable
		// constants; a view that is not VISIBLE counts as 0 whatever it holds.
		return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
	}

	/** Player 1 closes all seven numbers (8 darts, 21 marks; a miss after the third dart) while player 2 passes, and throws on. */
	private static AlertDialog winLeg() {
		// Each NEXT, NEXT pair ends player 1's turn and passes player 2's, so player 2 throws
		// nothing. That is why player 2's MPR shows 0.0 in the statistics.
		hits(80, 79, 78, MISSED, NEXT, NEXT, 77, 76, 75, NEXT, NEXT, 82, 81, 80);
		return celebrated();
	}

	/** Lets the winner's animation end; returns the dialog it opens. */
	private static AlertDialog celebrated() {
		// Advancing the clock three seconds runs the animation's delayed callbacks.
		// getLatestDialog returns whichever dialog was created last.
		idleMainLooper(3, TimeUnit.SECONDS);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private ProfileData profile(int p) throws Exception {
		// Reads the list the scene saved in its files dir; p is 0-based, so player 1 is index 0.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
				new File(scene.getFilesDir(), scene.getString(R.string.file_path_player_profile))))) {
			return (ProfileData) ((ArrayList<?>) in.readObject()).get(p);
		}
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void theLinkTurnsTheGreenLightOnAfterDiscovery() {
		// Built without Dartboard.connect, so the scene starts unlinked.
		scene = Robolectric.buildActivity(cricket_game_scene.class,
				Dartboard.quickPlay(R.string.layout_button_quick_cricket)).setup().get();
		// Missed clicks before linking must leave nothing queued; the first byte written after
		// connect is still 85.
		for (int i = 0; i < 3; i++) {
			scene.findViewById(R.id.button_Cricket_Missed).performClick();   // nothing to send yet
		}
		Dartboard.connect(scene);
		assertEquals(85, (int) Dartboard.written().get(0));
		assertEquals(View.INVISIBLE, scene.findViewById(R.id.cricket_Disconnected).getVisibility());
	}

	@Test
	public void standardCricketOpensWithThreeMarksScoresPastThemAndClosesWhenAllOpened() {
		quickCricket();
		// The first two darts open slot 1 for player 1 without points. The third, 80, is the first
		// to score, putting 60 in the box.
		hits(20, 60);
		assertEquals(R.drawable.cricket_open_white, mark(1, 1));
		Dartboard.hit(80);
		assertEquals("60", text(R.id.Cricket_ScoreBox_P1));

		// Player 2 closes slot 1 with two 80s. Player 1's mark turns black, and neither score
		// changes.
		Dartboard.hit(NEXT);
		hits(80, 80);
		assertEquals(R.drawable.cricket_close_white, mark(2, 1));
		assertEquals(R.drawable.cricket_close_black, mark(1, 1));
		assertEquals("0", text(R.id.Cricket_ScoreBox_P2));
		assertEquals("60", text(R.id.Cricket_ScoreBox_P1));
	}

	@Test
	public void cutThroatGivesThePointsToOpponentsWhoHaveNotOpened() {
		// Spinner position 6 with the default two players and no switches.
		setup(6);
		hits(80, 20);
		assertEquals("0", text(R.id.Cricket_ScoreBox_P1));
		// Player 1 opened with 80, so the 20 lands on player 2, who has not.
		assertEquals("20", text(R.id.Cricket_ScoreBox_P2));
	}

	@Test
	public void noScoreCricketKeepsOnlyMarks() {
		setup(7);
		hits(80, 80);
		assertEquals(R.drawable.cricket_open_white, mark(1, 1));
		assertEquals("0", text(R.id.Cricket_ScoreBox_P1));
		assertEquals("0", text(R.id.Cricket_ScoreBox_P2));
	}

	@Test
	public void randomCricketShowsTheDrawnTargetsAndOnlyTheyCount() {
		setup(8);
		ArrayList<String> bar = new ArrayList<>();
		for (int s = 1; s <= 7; s++) {
			bar.add(text(scene.getResources().getIdentifier("cricket_num_bar_" + s, "id", scene.getPackageName())));
		}
		// outside becomes the smallest positive number absent from the bar, e.g. 1 unless 1 was
		// drawn.
		int outside = 1;
		while (bar.contains(String.valueOf(outside))) {
			outside++;
		}
		// A bull label first moves the test to slot 2, so the target is always a number.
		int slot = bar.get(0).equals("B") ? 2 : 1;
		// A number outside the drawn set must leave every mark hidden.
		Dartboard.hit(60 + outside);
		for (int s = 1; s <= 7; s++) {
			assertEquals(0, mark(1, s));
		}
		// 60 + n opens the drawn target and 20 + n then scores n, e.g. a target of 15 puts "15" in
		// the box.
		hits(60 + Integer.parseInt(bar.get(slot - 1)), 20 + Integer.parseInt(bar.get(slot - 1)));
		assertEquals(R.drawable.cricket_open_white, mark(1, slot));
		assertEquals(bar.get(slot - 1), text(R.id.Cricket_ScoreBox_P1));
	}

	@Test
	public void handicapGivesTheWeakerPlayerMarksFromTheMarksPerRound() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Written before setup so the scene reads these profiles rather than defaults.
		ArrayList<ProfileData> profiles = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			ProfileData profile = new ProfileData();
			profile.playerName = "PLAYER : " + (i + 1);
			profiles.add(profile);
		}
		// MPR 2.0 against 1.65; with the switch on, player 2 starts with one mark on slots 1 to 4
		// and player 1 with none.
		profiles.get(0).cricket_Avg_Mark_Per_Round = 2.0f;
		profiles.get(1).cricket_Avg_Mark_Per_Round = 1.65f;
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
				new File(context.getFilesDir(), context.getString(R.string.file_path_player_profile))))) {
			out.writeObject(profiles);
		}
		setup(5, R.id.switch_handicap);
		for (int s = 1; s <= 7; s++) {
			assertEquals(0, mark(1, s));
			assertEquals(s <= 4 ? R.drawable.cricket_hit_1_black : 0, mark(2, s));
		}
	}

	@Test
	public void bounceUndoesTheLastDart() {
		quickCricket();
		// The bounce takes back the scoring 20: the score returns to 0, slot 1 stays open, and
		// dart 2 shows the bounce text.
		hits(80, 20, BOUNCE);
		assertEquals("0", text(R.id.Cricket_ScoreBox_P1));
		assertEquals(R.drawable.cricket_open_white, mark(1, 1));
		assertEquals(scene.getString(R.string.ind_bounce), text(R.id.Cricket_Dart_Score_2));
		// Within player 2's turn, BOUNCE removes only the miss, so the 79 mark survives.
		hits(NEXT, 79, MISSED, BOUNCE);              // undoes only the miss
		assertEquals(R.drawable.cricket_open_white, mark(2, 2));
	}

	@Test
	public void missedDartsCountAndEndTheTurnWithTheOthers() {
		quickCricket();
		Dartboard.hit(80);
		// The on-screen button and the board key both count as misses; with the 80 that makes
		// three darts, which ends the turn, shows next player and writes 96.
		scene.findViewById(R.id.button_Cricket_Missed).performClick();
		Dartboard.hit(MISSED);
		assertEquals(scene.getString(R.string.ind_missed), text(R.id.Cricket_Dart_Score_2));
		assertEquals(scene.getString(R.string.ind_missed), text(R.id.Cricket_Dart_Score_3));
		assertEquals(View.VISIBLE, scene.findViewById(R.id.button_Cricket_NextPlayer).getVisibility());
		assertTrue(Dartboard.written().contains(96));

		// Darts after the turn ends add no marks.
		Dartboard.hit(79);
		assertEquals(0, mark(1, 2));
	}

	@Test
	public void theSystemBackButtonEndsTheSceneAndReleasesTheBoardLink() {
		quickCricket();
		assertEquals(2, held());
		scene.onBackPressed();
		assertTrue(scene.isFinishing());
		// Finishing alone does not release the link; the teardown below does.
		controller.pause().stop().destroy();
		assertEquals(0, held());
	}

	@Test
	public void anUnreadableProfileFileGivesWayToTheFourDefaultPlayers() throws Exception {
		Intent start = Dartboard.quickPlay(R.string.layout_button_quick_cricket);
		Context context = RuntimeEnvironment.getApplication();
		// Raw text that ObjectInputStream cannot read, so the scene must fall back to four default
		// players and save them after the leg.
		try (FileOutputStream out = new FileOutputStream(
				new File(context.getFilesDir(), context.getString(R.string.file_path_player_profile)))) {
			out.write("not a profile list".getBytes());
		}
		play(start);
		winLeg();
		assertEquals("PLAYER : 4", profile(3).playerName);
		assertEquals(1, profile(0).total_Game_Won);
	}

	@Test
	public void nextPlayerByButtonAndByBoardKey() {
		quickCricket();
		// Three darts end the turn, so the 79 is ignored.
		hits(20, 20, 20, 79);
		assertEquals(0, mark(1, 2));
		// Remembers the write count so the two writes for the player changes can be found.
		int greenLights = Dartboard.written().size();
		scene.findViewById(R.id.button_Cricket_NextPlayer).performClick();
		assertEquals("PLAYER : 2", text(R.id.Cricket_Current_Player_Name));
		Dartboard.hit(NEXT);
		assertEquals("PLAYER : 1", text(R.id.Cricket_Current_Player_Name));
		// Each player change, by button or by NEXT, writes 85.
		assertEquals(85, (int) Dartboard.written().get(greenLights));
		assertEquals(85, (int) Dartboard.written().get(greenLights + 1));
	}

	@Test
	public void aLegWonShowsTheStatisticsAndStartsTheNextLeg() {
		quickCricket();
		AlertDialog statistics = winLeg();
		// Statistics lines are joined with \r\n.
		assertTrue(message(statistics).contains("PLAYER : 1\r\nLegs Won: 1"));
		assertTrue(message(statistics).contains("PLAYER : 2\r\nLegs Won: 0, MPR: 0.0"));
		// The positive button starts the next leg with every mark cleared.
		statistics.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		assertFalse(statistics.isShowing());
		assertEquals(0, mark(1, 1));
		assertEquals(0, mark(2, 1));                 // no handicap marks without the switch
		assertEquals(85, (int) Dartboard.written().get(Dartboard.written().size() - 1));
		Dartboard.hit(80);
		assertEquals(R.drawable.cricket_open_white, mark(1, 1));
	}

	@Test
	public void aMatchWonSavesTheProfilesThenPlaysAgainOrStartsANewGame() throws Exception {
		// Position 5 with the default single leg, so one leg ends the match.
		setup(5);
		winLeg();
		// Nothing is saved while the win can still be bounced; the profile shows 0 games played.
		Dartboard.hit(BOUNCE);                       // takes the leg and its figures back
		assertEquals(0, profile(0).total_Game_Played);
		// 81 wins the leg again.
		Dartboard.hit(81);
		AlertDialog winner = celebrated();
		assertTrue(message(winner).startsWith("PLAYER : 1 Wins!"));
		assertEquals(1, profile(0).total_Game_Won);
		assertEquals(1, profile(1).total_Game_Loss);
		assertEquals(1, profile(1).total_Cricket_Played);
		assertEquals(9, profile(0).cricket_Total_Dart_Thrown);         // the bounced dart was thrown
		// Player 1 took three turns, so 21 marks / 3 = 7.
		assertEquals(7f, profile(0).cricket_Avg_Mark_Per_Round, 1e-4); // 21 marks: the bounced one is gone

		// The negative button plays again without leaving the scene.
		winner.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleMainLooper();
		Dartboard.hit(20);                           // PLAY AGAIN: player 1 starts with no marks
		assertEquals(0, mark(1, 2));
		assertEquals(0, mark(2, 1));
		// Player 1's turn ends and player 2 passes before the second match.
		hits(NEXT, NEXT);
		winner = winLeg();
		// The positive button writes 94 to the board last and returns to MainMenu once finishing.
		winner.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		assertEquals(94, (int) Dartboard.written().get(Dartboard.written().size() - 1));
		Dartboard.await(scene::isFinishing);
		assertEquals(MainMenu.class.getName(), shadowOf(scene).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMedleyHandsOverToX01AfterALeg() throws Exception {
		// Position 13; the leg counts as a medley game, not a cricket one.
		setup(13);
		winLeg().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(1, profile(0).total_Medley_Played);
		assertEquals(0, profile(0).total_Cricket_Played);
		Dartboard.await(scene::isFinishing);
		Intent next = shadowOf(scene).getNextStartedActivity();
		assertEquals(X01GameScene.class.getName(), next.getComponent().getClassName());
		// The board's address extra is carried over to X01GameScene.
		assertEquals("00:11:22:33:44:55", next.getStringExtra(cricket_game_scene.EXTRAS_DEVICE_ADDRESS));
	}

	@Test
	public void theButtonsPauseTheMusicMuteTheSoundShowTheStatisticsAndQuit() {
		ArrayList<MediaPlayer> created = new ArrayList<>();
		// Collects every MediaPlayer created; the last one is taken as the piano music chosen in
		// setup.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
		setup(5, R.id.radio_BGmusic_Piano);
		MediaPlayer music = created.get(created.size() - 1);
		assertTrue(music.isPlaying() && music.isLooping());
		// The music button pauses the looping player.
		scene.findViewById(R.id.button_Cricket_music).performClick();
		assertFalse(music.isPlaying());

		View sound = scene.findViewById(R.id.button_Cricket_sound);
		// Muting swaps the button to its disabled background.
		sound.performClick();
		assertEquals(R.drawable.button_sound_disabled_300, shadowOf(sound.getBackground()).getCreatedFromResId());

		scene.findViewById(R.id.button_Cricket_profile).performClick();
		assertTrue(message((AlertDialog) ShadowAlertDialog.getLatestDialog()).startsWith("Player 1 - PLAYER : 1"));

		// BACK asks first; its positive button quits to MainMenu.
		scene.findViewById(R.id.button_Cricket_BACK).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dartboard.await(scene::isFinishing);
		assertEquals(MainMenu.class.getName(), shadowOf(scene).getNextStartedActivity().getComponent().getClassName());
		// quitActivity has already dropped both held objects before destroy.
		assertEquals(0, held());
		controller.pause().stop().destroy();         // quitActivity released them; nothing twice
	}
}
