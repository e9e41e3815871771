/*
 * Drives TsmActivity under Robolectric as a player would. Each test seeds shared preferences,
 * launches the activity, taps scene points converted to view pixels and then lets the main Looper
 * run, so that posted engine updates, queued touches and animations take place. The activity's
 * private scenes, sprites, board and score are read by reflection by field name, so renaming those
 * fields breaks these tests. Cells are numbered 8 * y + x on an 8 by 8 board, and saveGame writes
 * a stored game in the column-by-column string that Continue reads back.
 */
package com.valdevel.xmas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.ui.activity.LayoutGameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Each job of the game, run from TsmActivity as a player runs it. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Indexes into SceneMain.mButton, so they must follow that array's order.
	 */
	private static final int START = 0, EXIT = 1, CONTINUE = 2, COLORS = 3, BONUS = 4;

	/**
	 * Set by launch(); every test calls launch() before it reads the activity or taps anything.
	 */
	private ActivityController<TsmActivity> controller;
	private TsmActivity activity;

	// ---- the jobs ----

	@Test
	public void homeScene() {
		launch();
		assertSame(get("mSceneMain"), scene());
		assertFalse(button(CONTINUE).isVisible());
		for (int b : new int[] {START, COLORS, BONUS, EXIT}) {
			assertTrue(button(b).isVisible());
		}
		idle(1.2);
		// The text layer's children are read in attach order: the highscore line comes first, then
		// the greeting.
		assertEquals(List.of("HIGHSCORE: 0", "HAPPY NEW YEAR!"), texts(get("mSceneMain")));
		Sprite[] flakes = get("mSnowflake");
		float y = flakes[0].getY();
		idle(1);
		assertTrue(flakes[0].getY() > y);
		idle(20); // at 30 px/s or more, every flake has passed the bottom and come back at the top
		for (Sprite flake : flakes) {
			// The extra pixel allows for a flake that has just passed the bottom but has not yet
			// been moved back.
			assertTrue(flake.getY() <= activity.Height + 1);
		}
	}

	@Test
	@Config(qualifiers = "ru")
	public void homeSceneInRussian() {
		// Stored before launch, because the home scene reads the highscore when it is built.
		prefs().edit().putLong("highscore", 7).commit();
		launch();
		idle(1.2);
		assertEquals(List.of("РЕКОРД: 7", "С НОВЫМ ГОДОМ!"), texts(get("mSceneMain")));
	}

	@Test
	public void newGameWithTutorial() {
		// Set to true first, so the later check shows that Start cleared a stored game.
		prefs().edit().putBoolean("saved", true).commit();
		launch();
		tap(button(START));
		assertFalse(prefs().getBoolean("saved", true));
		// With no highscore stored, the tutorial's fixed board appears; tests that play a normal
		// game store a highscore first and see the helper hidden.
		assertEquals(List.of(26, 27, 29, 46), balls());
		assertTrue(((Sprite) get("mHelperSprite")).isVisible());
		assertTrue(((Sprite) get("mArmSprite")).isVisible());
		tapCell(27); // only 46 is accepted first
		tapCell(46);
		tapCell(30); // then only 28
		assertEquals(List.of(26, 27, 29, 46), balls());
		tapCell(28);
		idle(2);
		// Moving 46 to 28 completes the row 26, 27, 28, 29 (y = 3, x = 2 to 5), so four balls are
		// cleared for one point each.
		assertEquals(4L, (long) get("mScore"));
		assertEquals(4L, prefs().getLong("highscore", 0));
		assertEquals("FINISHED", get("mTrainingStep").toString());
		assertEquals(4, balls().size());
	}

	@Test
	public void newGameAndPlay() {
		prefs().edit().putLong("highscore", 10).commit();
		launch();
		tap(button(START));
		List<Integer> balls = balls();
		assertEquals(4, balls.size());
		assertFalse(((Sprite) get("mHelperSprite")).isVisible());
		// The ball's type is kept so the check after the move can tell that this ball, and not a
		// new one, reached the target.
		int from = balls.get(0), to = emptyNeighbour(from), type = board().getObject(from);
		tapCell(from);
		tapCell(to);
		idle(1.5);
		assertEquals(type, board().getObject(to));
		// There is no line after the move, so the score stays 0, and 4 new balls join the 4
		// already there.
		assertEquals(8, balls().size());
		assertEquals(0L, (long) get("mScore"));
	}

	@Test
	public void undo() {
		int[] board = new int[64], undo = new int[64];
		// 24, 25 and 26 are x = 0 to 2 on row y = 3; moving 43 to the empty 27 makes a row of
		// four, which takes the score from 7 to 11.
		board[24] = board[25] = board[26] = board[43] = 1;
		// undo[0] differs from the board, so an undo that was wrongly allowed would show up as a
		// ball at 0.
		board[60] = undo[0] = 2;
		saveGame(board, undo, 7, 1);
		launch();
		tap(button(CONTINUE));
		tapUndo(); // refused before any move
		assertEquals(List.of(24, 25, 26, 43, 60), balls());
		tapCell(43);
		tapCell(27);
		idle(1.5);
		assertEquals(List.of(60), balls());
		assertEquals(11L, (long) get("mScore"));
		tapUndo();
		// Undo brings back both the board and the score from before the move (prevscore).
		assertEquals(List.of(24, 25, 26, 43, 60), balls());
		assertEquals(7L, (long) get("mScore"));
		assertEquals(1, ((AnimatedSprite) get("mBack")).getCurrentTileIndex());
		tapCell(24);
		// 24 reaches 0 up column x = 0 through the empty cells 16 and 8.
		tapCell(0);
		idle(1.5);
		assertEquals(0, ((AnimatedSprite) get("mBack")).getCurrentTileIndex());
	}

	@Test
	public void soundAndMusic() {
		prefs().edit().putLong("highscore", 10).commit();
		launch();
		Music music = get("mMusic");
		assertFalse(music.isPlaying());
		tap(button(START));
		assertTrue(music.isPlaying());
		AnimatedSprite muteSound = get("mMuteSound"), muteMusic = get("mMuteMusic");
		tap(muteSound);
		// Mute settings are stored as 0 or 1, and tile index 1 of the button shows the muted
		// state.
		assertEquals(1, prefs().getInt("mute_sound", 0));
		assertEquals(1, muteSound.getCurrentTileIndex());
		tap(muteMusic);
		assertEquals(1, prefs().getInt("mute_music", 0));
		assertEquals(1, muteMusic.getCurrentTileIndex());
		assertFalse(music.isPlaying());
		tap(muteMusic);
		assertEquals(0, prefs().getInt("mute_music", 1));
		assertTrue(music.isPlaying());
		// Pausing the activity stops the music; resuming restarts it because music is not muted.
		controller.pause();
		assertFalse(music.isPlaying());
		controller.resume();
		assertTrue(music.isPlaying());
		back();
		assertFalse(music.isPlaying());
	}

	@Test
	public void saveAndContinue() {
		prefs().edit().putLong("highscore", 10).commit();
		launch();
		tap(button(START));
		List<Integer> balls = balls();
		back();
		assertTrue(prefs().getBoolean("saved", false));
		assertEquals(1, prefs().getInt("back", 0));
		// One digit per cell, 64 in all.
		assertEquals(64, prefs().getString("cells", "").length());
		assertTrue(button(CONTINUE).isVisible());
		assertSame(get("mSceneMain"), scene());
		// The activity is destroyed and rebuilt, so the Continue button and the board can come
		// only from the stored preferences.
		controller.pause().stop().destroy();
		launch(); // the player comes back later
		assertTrue(button(CONTINUE).isVisible());
		tap(button(CONTINUE));
		assertSame(get("mSceneBoard"), scene());
		assertEquals(balls, balls());
		back();
		back(); // on the home scene Back does nothing
		assertSame(get("mSceneMain"), scene());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void gameOver() {
		int[] board = new int[64];
		for (int num = 0; num < 64; num++) {
			// Along a row, a column and the two diagonals the value changes by 1, 2, 3 and 1 mod
			// 7, so neighbouring cells never share a type.
			board[num] = (num % 8 + 2 * (num / 8)) % 7 + 1; // no line of four anywhere
		}
		// After the move from 4 to 3, the cells left empty are 4, 20, 41 and 62: four, the number
		// of balls one move adds in newGameAndPlay.
		board[3] = board[20] = board[41] = board[62] = 0;
		saveGame(board, board, 0, 1);
		launch();
		tap(button(CONTINUE));
		tapCell(4);
		tapCell(3);
		idle(1.5);
		// Game over drops the stored game, empties the board and returns to the home scene.
		assertFalse(prefs().getBoolean("saved", true));
		assertFalse(button(CONTINUE).isVisible());
		assertEquals(List.of(), balls());
		assertSame(get("mSceneMain"), scene());
	}

	@Test
	public void colourPicker() {
		prefs().edit().putLong("highscore", 10).commit();
		launch();
		tap(button(COLORS));
		assertSame(get("mSceneColors"), scene());
		Sprite[] stencils = get("mStencils");
		// A stencil's scaled width is how these checks tell whether it is shown: zero means
		// hidden.
		assertEquals(0f, stencils[6].getWidthScaled(), 0);
		assertTrue(stencils[5].getWidthScaled() > 0);
		tapWheel(5); // refused: all slots are full
		assertEquals(0, ((int[]) get("mSelectSlot"))[0]);
		tapSlot(0);
		idle(0.6);
		back(); // a slot is empty: the old colours stay
		assertFalse(prefs().contains("color1"));
		tap(button(COLORS));
		tapSlot(0);
		idle(0.6);
		assertTrue(stencils[0].getWidthScaled() > 0);
		tapWheel(5);
		idle(0.6);
		// Placing wheel colour 5 into the emptied slot hides its stencil on the wheel.
		assertEquals(0f, stencils[5].getWidthScaled(), 0);
		back();
		assertSame(get("mSceneMain"), scene());
		// Slot 0 is stored under color1, and it becomes mColors[1] when a game starts.
		assertEquals(5, prefs().getInt("color1", 0));
		assertEquals(55, prefs().getInt("color7", 0));
		tap(button(START));
		assertEquals(5, ((int[]) get("mColors"))[1]);
	}

	@Test
	public void ratingStars() {
		prefs().edit().putLong("highscore", 60).putInt("stars", 2).commit();
		launch();
		Sprite[] stars = get("mStar");
		// A star at index i is lit when i >= 5 - stars: with 2 stars, indexes 3 and 4 are lit.
		assertEquals(List.of(false, false, false, true, true), lit(stars));
		Sprite star = stars[1];
		tap(star);
		assertEquals(4, prefs().getInt("stars", 0));
		// The tapped star's sprite was replaced, so the array has to be read again rather than
		// through an older reference.
		assertNotSame(star, stars[1]);
		assertEquals(List.of(false, true, true, true, true), lit(stars));
		assertMarket("market://details?id=com.valdevel.xmas");
		// getNextStartedActivity removes what it returns, so a null here means no second store
		// page was opened.
		assertNull(shadowOf(activity).getNextStartedActivity()); // one tap, one store page
	}

	@Test
	public void bonus() {
		launch();
		tap(button(BONUS));
		assertMarket("market://details?id=com.valdevel.smilville");
	}

	@Test
	public void exit() {
		launch();
		tap(button(EXIT));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tilt() {
		// The sensor is registered with the shadow manager before launch, so the activity finds it
		// when it registers its listener.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		launch();
		Sprite[] stencils = get("mStencils");
		// The third value, 30 degrees, is what turns the stencils; 31 is also accepted because of
		// rounding.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {0, 0, 30}).build());
		for (Sprite stencil : stencils) {
			assertTrue(stencil.getRotation() == 30 || stencil.getRotation() == 31);
		}
		float turned = stencils[0].getRotation();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {0, 0, 33}).build());
		// A 3-degree change leaves the rotation as it was, while the jump to 60 after resume is
		// applied.
		assertEquals(turned, stencils[0].getRotation(), 0);
		controller.pause(); // no tilt while paused, and again on resume
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {0, 0, 60}).build());
		assertEquals(turned, stencils[0].getRotation(), 0);
		controller.resume();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {0, 0, 60}).build());
		assertEquals(60, stencils[0].getRotation(), 1);
	}

	@Test
	public void selectionIsDroppedWithItsBoard() {
		prefs().edit().putLong("highscore", 10).commit();
		launch();
		tap(button(START));
		// A ball is selected and the board is then left with Back, so that a selection left over
		// from the old board would show up.
		int selected = balls().get(0);
		tapCell(selected);
		back();
		tap(button(START)); // a new board: the old selection must not move its cell
		List<Integer> balls = balls();
		tapCell(emptyNeighbour(selected));
		idle(1.5);
		assertEquals(balls, balls());
		int from = balls.get(0), to = emptyNeighbour(from);
		tapCell(from);
		tapCell(to);
		idle(1.5);
		assertEquals(8, balls().size());
		List<Integer> added = balls();
		// What remains are the balls added by the move; the moved ball is taken out at both its
		// new and its old cell.
		added.removeAll(balls);
		added.remove(Integer.valueOf(to));
		added.remove(Integer.valueOf(from));
		tapCell(added.get(0)); // a new ball, which undo takes away
		tapUndo();
		// Undo removed the selected new ball, so tapping next to where it was must move nothing.
		tapCell(emptyNeighbour(added.get(0)));
		idle(1.5);
		assertEquals(balls, balls());
		from = balls.get(1);
		to = emptyNeighbour(from);
		int type = board().getObject(from);
		tapCell(from);
		tapCell(to);
		idle(1.5);
		assertEquals(type, board().getObject(to));
		assertEquals(8, balls().size());
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void boardRefusesUnreachableCellsAndClearsLongLines() {
		int[] board = new int[64];
		// Cells 1 and 8 close off cell 0; since paths run only up, down and sideways, the diagonal
		// cell 9 does not open it.
		board[1] = board[8] = 3; // cell 0 is walled off
		board[9] = board[18] = board[27] = board[36] = 4; // a diagonal of four with a gap at 45
		board[5] = 4;
		saveGame(board, board, 0, 1);
		launch();
		tap(button(CONTINUE));
		tapCell(5);
		tapCell(0);
		idle(1.5);
		assertEquals(List.of(1, 5, 8, 9, 18, 27, 36), balls());
		// The refused move kept 5 selected, so this moves it down the empty column x = 5 to 45,
		// which makes the diagonal five long, clears it and scores 5.
		tapCell(45);
		idle(1.5);
		assertEquals(List.of(1, 8), balls());
		assertEquals(5L, (long) get("mScore"));
		assertEquals(5L, prefs().getLong("highscore", 0));
	}

	// ---- helpers ----

	private void launch() {
		// setup() takes the activity through create, start and resume; the short idle then lets
		// its first posted work and engine updates run.
		controller = Robolectric.buildActivity(TsmActivity.class).setup();
		activity = controller.get();
		idle(0.1);
	}

	private static void idle(double seconds) {
		// The main Looper is paused under Robolectric; idleFor moves its clock and runs what is
		// due, so 0.1 s runs about five of the engine's 20 ms updates.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	private static SharedPreferences prefs() {
		// The file the game keeps its settings and saved game in; tests write to it before launch.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.valdevel.smilville", Context.MODE_PRIVATE);
	}

	/** Stores a game as the Back key does, with boards given by cell number. */
	private static void saveGame(int[] board, int[] undo, long score, int back) {
		StringBuilder cells = new StringBuilder(), cells2 = new StringBuilder();
		// Written column by column: the string's index 8 * x + y holds cell 8 * y + x, so cell 1
		// (x = 1, y = 0) is at index 8.
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				cells.append(board[8 * y + x]);
				cells2.append(undo[8 * y + x]);
			}
		}
		// prevscore is set equal to score, so an undo right after loading would keep the score
		// unchanged.
		prefs().edit().putBoolean("saved", true).putString("cells", cells.toString()).putString("cells2", cells2.toString())
				.putLong("score", score).putLong("prevscore", score).putInt("back", back).commit();
	}

	private <T> T get(String name) {
		return field(TsmActivity.class, name);
	}

	@SuppressWarnings("unchecked")
	private <T> T field(Class<?> owner, String name) {
		try {
			// getDeclaredField finds only fields declared on that exact class, which is why
			// scene() passes LayoutGameActivity as the owner of mEngine.
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(activity);
		} catch (ReflectiveOperationException e) {
			// A missing or unreadable field fails the test rather than returning null.
			throw new AssertionError(e);
		}
	}

	private Scene scene() {
		return this.<Engine>field(LayoutGameActivity.class, "mEngine").getScene();
	}

	private Board board() {
		return get("mBoard");
	}

	private List<Integer> balls() {
		List<Integer> balls = new ArrayList<>();
		for (int num = 0; num < 64; num++) {
			// 0 is an empty cell.
			if (board().getObject(num) != 0) {
				balls.add(num);
			}
		}
		// Built in ascending order, so it can be compared directly with List.of.
		return balls;
	}

	private int emptyNeighbour(int num) {
		// Tries up, down, left, then right; the column checks keep left and right on the same row
		// (from 8, left would be 7 on the row above), and -1 or 64 and over are rejected by the
		// range test.
		for (int other : new int[] {num - 8, num + 8, num % 8 > 0 ? num - 1 : -1, num % 8 < 7 ? num + 1 : -1}) {
			if (other >= 0 && other < 64 && board().getObject(other) == 0) {
				return other;
			}
		}
		throw new AssertionError("no empty cell next to " + num);
	}

	private Sprite button(int index) {
		return ((SceneMain) get("mSceneMain")).mButton[index];
	}

	private static List<String> texts(Scene scene) {
		// The TEXT layer is found by its enum ordinal, and every child on it is taken to be a
		// Text.
		Entity layer = (Entity) scene.getChild(TsmActivity.Layers.TEXT.ordinal());
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < layer.getChildCount(); i++) {
			IEntity child = layer.getChild(i);
			texts.add(((Text) child).getText());
		}
		return texts;
	}

	private List<Boolean> lit(Sprite[] stars) {
		List<Boolean> lit = new ArrayList<>();
		for (Sprite star : stars) {
			// Compared by identity: a star is lit only while it uses the very region stored in
			// mStarRegion.
			lit.add(star.getTextureRegion() == get("mStarRegion"));
		}
		return lit;
	}

	private void assertMarket(String uri) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	private void back() {
		// Back is sent as a full press, a down and then an up event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(0.1);
	}

	/** A touch at a scene point, handed to the render view in screen pixels. */
	private void touch(int action, float[] point) {
		View view = activity.findViewById(R.id.xmllayoutRenderSurfaceView);
		// Scales scene coordinates into view pixels: the inverse of Engine.onTouch, provided the
		// camera is Width by Height.
		float x = point[0] * view.getWidth() / activity.Width, y = point[1] * view.getHeight() / activity.Height;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		// 50 ms covers at least two 20 ms updates, so a touch queued for the update thread reaches
		// the scene before the next event.
		idle(0.05);
	}

	private void tap(float[] point) {
		touch(MotionEvent.ACTION_DOWN, point);
		touch(MotionEvent.ACTION_UP, point);
		// Gives tap animations time to finish before the next step.
		idle(0.6);
	}

	private void tap(Sprite sprite) {
		// The sprite's middle, converted to scene coordinates through its position, scale and
		// parents.
		tap(sprite.convertLocalToSceneCoordinates(sprite.getWidth() / 2, sprite.getHeight() / 2));
	}

	/** Taps the middle of a cell of the given sprite, which uses the board's cell mapping. */
	private void tapCell(Sprite sprite, int num) {
		float[] corner = board().convertCellToScreen(num);
		// convertCellToScreen gives the cell's corner in the sprite's local coordinates; adding 16
		// to each axis reaches the middle of the cell, and the sprite then maps that point into
		// the scene.
		tap(sprite.convertLocalToSceneCoordinates(corner[0] + 16, corner[1] + 16));
	}

	private void tapCell(int num) {
		tapCell(get("mBoardSprite"), num);
	}

	private void tapWheel(int num) {
		tapCell(get("mColorsBoardSprite"), num);
	}

	private void tapSlot(int slot) {
		tapCell(get("mSlot"), slot);
	}

	private void tapUndo() {
		tap((Sprite) get("mBack"));
	}
}
