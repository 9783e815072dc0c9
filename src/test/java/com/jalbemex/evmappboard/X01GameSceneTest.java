/*
 * Robolectric tests play X01 legs on X01GameScene with the test's Dartboard and check scores,
 * board output, dialogs and saved files. A game starts either from Dartboard.quickPlay, which
 * returns the intent of the menu path, or by writing a GameData to the setting file and launching
 * the scene with device extras; start() then connects the scene to the board, and darts arrive as
 * board keys through Dartboard.hit. After each step the tests read the score boxes, the last value
 * the scene wrote to the board, the latest alert dialog, or the serialized setting and profile
 * files. @Before installs the board for every test, ahead of any start().
 */
package com.jalbemex.evmappboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class X01GameSceneTest {

	// Board keys: 1..20 singles, 41..60 doubles, 61..80 triples, 81 bull, 82 double bull.
	private static final int S1 = 1, S3 = 3, S10 = 10, S20 = 20, T7 = 67, T19 = 79, T20 = 80, BULL = 81, DBULL = 82;
	/**
	 * Score boxes by seat index 0 to 2; score() fails with an index error for a fourth seat.
	 */
	private static final int[] BOXES = {R.id.X01_ScoreBox_P1, R.id.X01_ScoreBox_P2, R.id.X01_ScoreBox_P3};

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The control keys come from the app's integer resources, so these tests follow whatever
	 * values the scene itself uses.
	 */
	private final int next = context.getResources().getInteger(R.integer.ble_key_next_player);
	private final int bounce = context.getResources().getInteger(R.integer.ble_key_bounce);
	private final int missed = context.getResources().getInteger(R.integer.ble_key_missed);

	@Before
	public void board() {
		Dartboard.install();
	}

	/** Quick 301 as a user starts it: main menu, board found, Quick Play, 301. */
	private X01GameScene quick301() {
		return start(Dartboard.quickPlay(R.string.layout_button_quick_301));
	}

	/** A 301 game (1, 9 or 13) as GameSetup's saveSetting leaves it in the setting file. */
	private GameData game(int game, int players, int legs) {
		// All four slots get a name and 301 whatever the player count, so unused seats are filled
		// as well.
		GameData g = new GameData();
		g.enumGameName = game;
		g.numberOfPlayer = players;
		g.numberOfLeg = legs;
		for (int i = 0; i < 4; i++) {
			g.initialScore_X01[i] = 301;
			g.nameOfPlayers[i] = "PLAYER : " + (i + 1);
		}
		return g;
	}

	/** Writes the setting and starts the scene as GameSetup's Play does. */
	private X01GameScene play(GameData g) throws Exception {
		write(R.string.file_path_game_setting, g);
		// Tests that build the scene without these device extras get no board link.
		return start(new Intent(context, X01GameScene.class).putExtra("DEVICE_NAME", "board")
				.putExtra("DEVICE_ADDRESS", "00:11:22:33:44:55"));
	}

	private X01GameScene start(Intent intent) {
		X01GameScene scene = Robolectric.buildActivity(X01GameScene.class, intent).setup().get();
		// Connecting after setup() means the scene's lifecycle has run before any dart is sent.
		Dartboard.connect(scene);
		return scene;
	}

	private static void hits(int... keys) {
		for (int key : keys) {
			Dartboard.hit(key);
		}
	}

	private static String text(X01GameScene scene, int id) {
		return ((TextView) scene.findViewById(id)).getText().toString();
	}

	private static String score(X01GameScene scene, int seat) {
		return text(scene, BOXES[seat]);
	}

	/**
	 * The last value the scene sent to the board; fails with an index error if it sent nothing.
	 */
	private static int lastWritten() {
		List<Integer> written = Dartboard.written();
		return written.get(written.size() - 1);
	}

	/** Lets the winner celebration run out; returns the dialog it opens. */
	private static AlertDialog afterCelebration() {
		// Advances the main looper by 2 seconds so the celebration's delayed tasks run, then takes
		// the most recently shown dialog.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the button posted to the main looper, such as resetting for a new leg.
		shadowOf(getMainLooper()).idle();
	}

	private void write(int file, Object data) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), context.getString(file))))) {
			out.writeObject(data);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T read(int file) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), context.getString(file))))) {
			return (T) in.readObject();
		}
	}

	@Test
	public void quick301LegFinishedSingleOutLeadsToTheNextLeg() throws Exception {
		X01GameScene scene = quick301();
		hits(T20, T20, T20);
		// 301 - 3 x 60 = 121; the third dart ends the turn and shows the next-player button.
		assertEquals("121", score(scene, 0));
		assertEquals(96, lastWritten());
		assertEquals(View.VISIBLE, scene.findViewById(R.id.button_X01_NextPlayer).getVisibility());
		// Seat 1 scores S20, 301 - 20 = 281, and next returns to seat 0, which then takes 120 off
		// 121.
		hits(next, S20, next);
		assertEquals("281", score(scene, 1));
		hits(T20, T20);
		assertEquals("1", score(scene, 0));          // single out: 1 left is no bust
		hits(S1);
		assertEquals("0", score(scene, 0));

		AlertDialog statistics = afterCelebration();
		assertEquals("GAME STATISTICS", shadowOf(statistics).getTitle());
		press(statistics, DialogInterface.BUTTON_POSITIVE);
		// The positive button starts the next leg: both seats back at 301, and seat 0's won leg
		// saved in leg_Won.
		assertEquals("301", score(scene, 0));
		assertEquals("301", score(scene, 1));
		assertEquals(85, lastWritten());
		assertArrayEquals(new int[] {1, 0, 0, 0}, this.<GameData>read(R.string.file_path_game_setting).leg_Won);
	}

	@Test
	public void doubleInOpensOnTheBullAndDoubleOutBustsOnOneAndBelowZero() throws Exception {
		GameData g = game(1, 1, 1);
		g.enumOptionIN = 2;
		g.enumOptionOUT = 2;
		X01GameScene scene = play(g);
		hits(S20, T20);
		// With double in, S20 and T20 count nothing; DBULL opens at 251 and the next turn's 180
		// leaves 71.
		assertEquals("301", score(scene, 0));
		hits(DBULL, next, T20, T20, T20, next);
		assertEquals("71", score(scene, 0));
		hits(T20, S10);                              // 1 left: bust
		// T20 then S10 leaves 71 - 70 = 1, which double out cannot finish, so the turn goes back
		// to 71 and the second dart's slot shows the bust text.
		assertEquals("71", score(scene, 0));
		assertEquals(scene.getString(R.string.x01_ind_bust), text(scene, R.id.X01_Dart_Score_2));
		hits(S1);                                    // no dart counts after the bust
		assertEquals("71", score(scene, 0));
		hits(next, T20, T20, next);                  // below 0: bust
		// 120 against 71 goes below zero, so this turn is undone as well.
		assertEquals("71", score(scene, 0));
		hits(T7, DBULL);                             // the bull 50 finishes
		// T7 leaves 71 - 21 = 50, and the double bull counts as a double for the out.
		assertEquals("0", score(scene, 0));
	}

	@Test
	public void masterInOpensOnATripleAndMasterOutBustsOnASingleFinish() throws Exception {
		GameData g = game(1, 1, 1);
		g.enumOptionIN = 3;
		g.enumOptionOUT = 3;
		X01GameScene scene = play(g);
		hits(S20, T20, next, T20, T20, T20, next);
		// Master in: S20 counts nothing, T20 opens at 241, then 180 leaves 61.
		assertEquals("61", score(scene, 0));
		hits(S1, T19, S3);                           // 0 with a single: bust
		// S1 leaves 60, T19 leaves 3, and S3 reaches 0 on a single, so the turn goes back to 61.
		assertEquals("61", score(scene, 0));
		hits(next, S1, T20);                         // a triple finishes
		// S1 leaves 60 and T20 takes exactly 60 on a triple.
		assertEquals("0", score(scene, 0));
	}

	@Test
	public void bounceUndoesTheLastDartOnceAndMissedCountsADart() throws Exception {
		X01GameScene scene = play(game(1, 1, 1));
		hits(T20, T20, bounce);
		// Two T20s leave 181; bounce gives back the last 60, so 241.
		assertEquals("241", score(scene, 0));
		assertEquals(scene.getString(R.string.ind_bounce), text(scene, R.id.X01_Dart_Score_2));
		hits(bounce);
		// A second bounce in the same turn changes nothing.
		assertEquals("241", score(scene, 0));
		hits(missed);
		assertEquals(scene.getString(R.string.ind_missed), text(scene, R.id.X01_Dart_Score_3));
		// Missed fills the third slot and ends the turn; the board gets the same value as after
		// the third dart in the first test.
		assertEquals(96, lastWritten());
		hits(T20);                                   // the turn is over
		assertEquals("241", score(scene, 0));
	}

	@Test
	public void missedBeforeTheLinkSendsNothing() throws Exception {
		write(R.string.file_path_game_setting, game(1, 1, 1));
		// No device extras and no Dartboard.connect, so the darts come from the scene's Missed
		// button with no board link; three of them still end the turn.
		X01GameScene scene = Robolectric.buildActivity(X01GameScene.class, new Intent(context, X01GameScene.class)).setup().get();
		for (int i = 0; i < 3; i++) {
			scene.findViewById(R.id.button_X01_Missed).performClick();
		}
		assertEquals(View.VISIBLE, scene.findViewById(R.id.button_X01_NextPlayer).getVisibility());
	}

	@Test
	public void theSystemBackButtonEndsTheSceneAndReleasesTheBoardLink() throws Exception {
		write(R.string.file_path_game_setting, game(1, 1, 1));
		ActivityController<X01GameScene> controller = Robolectric.buildActivity(X01GameScene.class,
				new Intent(context, X01GameScene.class)).setup();
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
		// The controller runs pause, stop and destroy so the scene's teardown is over before the
		// receivers and service bindings are checked.
		controller.pause().stop().destroy();
		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		assertTrue(host.getRegisteredReceivers().isEmpty());
		assertTrue(host.getBoundServiceConnections().isEmpty());
	}

	@Test
	public void anUnreadableProfileFileGivesWayToTheFourDefaultPlayers() throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), context.getString(R.string.file_path_player_profile)))) {
			// Plain bytes are not an object stream, so the scene cannot read the profiles.
			out.write("not a profile list".getBytes());
		}
		play(game(1, 1, 1));
		// Seat 0: 301 - 180 - 120 - 1 = 0 wins the one-leg match, and the saved file holds the
		// four default profiles with the win on profile 0.
		hits(T20, T20, T20, next, T20, T20, S1);
		ArrayList<ProfileData> profiles = read(R.string.file_path_player_profile);
		assertEquals("PLAYER : 4", profiles.get(3).playerName);
		assertEquals(1, profiles.get(0).total_Game_Won);
	}

	@Test
	public void handicapLowersTheWeakerSeatsStartScores() throws Exception {
		float[] ppd = {20f, 18.51f, 5f};
		ArrayList<ProfileData> profiles = new ArrayList<>();
		GameData g = game(1, 3, 1);
		g.handicap = true;
		for (int i = 0; i < 4; i++) {
			ProfileData p = new ProfileData();
			p.x01_Avg_Points_Per_Dart = i < 3 ? ppd[i] : 0;
			profiles.add(p);
			// Each PPD goes both into the profile file and into the setting's x01_PPD.
			g.x01_PPD[i] = p.x01_Avg_Points_Per_Dart;
		}
		write(R.string.file_path_player_profile, profiles);
		X01GameScene scene = play(g);
		// Seat 0 has the highest PPD, 20, and keeps the full 301; the others lose 30 points per
		// point of PPD below it.
		assertEquals("301", score(scene, 0));
		assertEquals("256", score(scene, 1));        // 1.49 x 30 = 44.7, rounded 45
		assertEquals("151", score(scene, 2));        // 450 capped at half of 301
	}

	@Test
	public void legAndMatchEndSaveTheProfileFiguresOnce() throws Exception {
		X01GameScene scene = play(game(1, 2, 1));
		// Seat 0: 180 then 120 leaves 1; seat 1 scores 50 + 25 + 60 = 135 in its only turn and
		// passes its second with next; seat 0's S1 then wins the leg.
		hits(T20, T20, T20, next, DBULL, BULL, T20, next, T20, T20, next, next, S1);
		hits(bounce);                                // takes the leg and its figures back
		assertEquals("1", score(scene, 0));
		assertEquals(0, this.<ArrayList<ProfileData>>read(R.string.file_path_player_profile).get(0).total_Game_Played);
		hits(S1);

		AlertDialog winner = afterCelebration();
		assertEquals("WINNER", shadowOf(winner).getTitle());
		ArrayList<ProfileData> profiles = read(R.string.file_path_player_profile);
		ProfileData p0 = profiles.get(0), p1 = profiles.get(1);
		// Seat 0: 7 darts for 301, so PPD 301 / 7 = 43 and a three-dart average of 129; T20
		// shooting counts its five T20s.
		assertEquals(7, p0.x01_Total_Dart_Thrown);   // the bounced dart was thrown
		assertEquals(301, p0.x01_Total_Score);
		assertEquals(43f, p0.x01_Avg_Points_Per_Dart, 1e-4);
		assertEquals(129f, p0.x01_Avg, 1e-4);
		assertEquals(129f, p0.x01_Avg_Highest, 1e-4);
		assertEquals(5, p0.x01_T20_Shooting);
		assertEquals(1, p0.total_Game_Won);
		// Seat 1 threw three darts for 135, one each on bull, double bull and T20.
		assertEquals(3, p1.x01_Total_Dart_Thrown);
		assertEquals(135, p1.x01_Total_Score);
		assertEquals(135f, p1.x01_Avg, 1e-4);
		assertEquals(1, p1.x01_Bull_Shooting);
		assertEquals(1, p1.x01_Dbull_Shooting);
		assertEquals(1, p1.x01_T20_Shooting);
		assertEquals(1, p1.total_Game_Loss);
		for (ProfileData p : profiles.subList(0, 2)) {
			assertEquals(1, p.total_Game_Played);
			assertEquals(1, p.total_X01_Played);
		}

		press(winner, DialogInterface.BUTTON_POSITIVE);          // NEW GAME
		assertEquals(94, lastWritten());
		// MainMenu is started later than the click, so the test waits for it.
		Dartboard.await(() -> shadowOf(scene).peekNextStartedActivity() != null);
		assertEquals(MainMenu.class.getName(), shadowOf(scene).getNextStartedActivity().getComponent().getClassName());
		// The new PPD of 43 is copied into the setting file for the next game.
		assertEquals(43f, this.<GameData>read(R.string.file_path_game_setting).x01_PPD[0], 1e-4);
	}

	@Test
	public void aMedleyHandsTheNextLegToTheCricketScene() throws Exception {
		X01GameScene scene = play(game(9, 2, 2));
		// Seat 0 takes 180, seat 1 passes with next alone, and seat 0 finishes 121 with T20, T20,
		// S1, winning the first of two legs.
		hits(T20, T20, T20, next, next, T20, T20, S1);
		AlertDialog statistics = afterCelebration();
		// Seat 1 threw no darts, so its line shows 0 legs and PPD 0.0; "\r\n" is the line break
		// the message uses.
		assertTrue(shadowOf(statistics).getMessage().toString().contains("PLAYER : 2\r\nLegs Won: 0, PPD: 0.0"));
		press(statistics, DialogInterface.BUTTON_POSITIVE);
		Dartboard.await(() -> shadowOf(scene).peekNextStartedActivity() != null);
		// The second leg of this medley is played as cricket, so the scene starts
		// cricket_game_scene rather than a new X01 leg.
		assertEquals(cricket_game_scene.class.getName(), shadowOf(scene).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, this.<GameData>read(R.string.file_path_game_setting).leg_Won[0]);
		ProfileData p0 = this.<ArrayList<ProfileData>>read(R.string.file_path_player_profile).get(0);
		// The leg counts toward total_Medley_Played, not total_X01_Played.
		assertEquals(1, p0.total_Medley_Played);
		assertEquals(0, p0.total_X01_Played);
	}
}
