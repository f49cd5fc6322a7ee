/*
 * Tests play GameCanvas2 in the emulator and check its state and screen. Each test starts from the
 * canvas made in newGame, or from the one Main holds. Keys go through press, which calls
 * keyPressed on the event thread and waits for the tick that clears pendingKey. State is read
 * through get, which uses reflection on private fields. Board edits run through onPhone so that
 * they fall between ticks. Screen checks paint the canvas into an off-screen image and match
 * pixels against the middle colour of bank images; rows reads glyph text back the same way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** The game, played through its own canvas in the emulator, one key at a time. */
@RunWith(InEmulator.class)
public class GameTest {

	/** Key codes that the emulator sends. */
	private static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
	/**
	 * keyPressed maps these codes -1 to -5 through ARROW_EVENTS to the events 11, 12, 13, 14 and
	 * 17.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5;

	/** Text ids of the text files. */
	private static final int SCORE = 0, TIME = 1, HINTS = 2, LEVEL_CLEAR = 3, GAME_OVER = 4, PAUSED = 5, HELP = 6;

	/**
	 * The cast works because InEmulator loads this class with the MIDlet's own class loader.
	 */
	private final Main main = (Main) MIDletBridge.getCurrentMIDlet();
	private GameCanvas2 canvas;
	private TileBoard board;

	/** A new game on the phone's screen, made and shown as Main does. */
	@Before
	public void newGame() {
		// The constructor calls startLoop, so ticks run as soon as the canvas exists.
		onPhone(new Runnable() {
			public void run() {
				show(new GameCanvas2(main));
			}
		});
	}

	@Test
	public void startShowsLevelOneWithTheFreeTilesFaceUp() {
		// Swaps to the canvas Main keeps in gameCanvas, in place of the one newGame made.
		show((GameCanvas2) get(main, "gameCanvas"));
		assertEquals(0, get(canvas, "level"));
		// Layout 0 is started with the short deck, since startLevel passes level > 0 as false.
		assertEquals(44, board.tileCount);
		assertTilesShown(false);
		int timer = board.getTimer();
		// 300 ms allows several ticks, so the timer must have dropped.
		sleep(300);
		assertTrue(board.getTimer() < timer);
	}

	@Test
	public void keysMoveTheCursorAmongTheFreeTiles() {
		// Each key moves one step and its opposite key moves back: 6 and RIGHT raise cursorX and 4
		// and LEFT undo that, while 8 and DOWN raise cursorZ and UP and 2 undo that.
		moveTo(0);
		int x = cursor("cursorX"), z = cursor("cursorZ");
		press(KEY_6);
		assertTrue(cursor("cursorX") > x);
		press(LEFT);
		assertEquals(x, cursor("cursorX"));
		press(RIGHT);
		assertTrue(cursor("cursorX") > x);
		press(KEY_4);
		assertEquals(x, cursor("cursorX"));
		press(KEY_8);
		assertTrue(cursor("cursorZ") > z);
		press(UP);
		assertEquals(z, cursor("cursorZ"));
		press(DOWN);
		assertTrue(cursor("cursorZ") > z);
		press(KEY_2);
		assertEquals(z, cursor("cursorZ"));
	}

	@Test
	public void matchingTwoFreeTilesSlidesThemOffAndScores() {
		int[] pair = freePair(true);
		moveTo(pair[0]);
		// The first 5 selects the tile under the cursor, a second 5 on the same tile drops the
		// selection, and a third selects it again.
		press(KEY_5);
		assertEquals(cursor("cursorX"), cursor("selX"));
		press(KEY_5);
		assertEquals(-1, cursor("selX"));
		press(KEY_5);
		moveTo(pair[1]);
		press(CENTRE);
		// Uses await rather than an assert, because the count may only change on later ticks.
		await(board, "tileCount", 42);
		assertTrue(board.getScore() > 0);
		assertTrue(played("clearMusic"));
	}

	@Test
	public void aMismatchDropsTheSelectionAndATileThatIsNotFreeWarns() {
		int[] pair = freePair(false);
		moveTo(pair[0]);
		press(KEY_5);
		moveTo(pair[1]);
		press(KEY_5);
		assertEquals(-1, cursor("selX"));
		assertEquals(44, board.tileCount);

		/* Tiles put on both sides of a free tile make it not free. */
		int[][] positions = (int[][]) get(board, "positions");
		int[][][] grid = (int[][][]) get(board, "grid");
		int i = 0;
		while (positions[i][0] == 0 || positions[i][0] == 16) i++;
		// Neighbours sit two columns away because a tile covers two grid cells.
		grid[positions[i][1]][positions[i][0] - 2][positions[i][2]] = 1;
		grid[positions[i][1]][positions[i][0] + 2][positions[i][2]] = 1;
		moveTo(i);
		press(KEY_5);
		// A tile that is not free is expected to show the centre colour of image 26.
		assertEquals(colour(image(26)), pixel(screen(), tileX(positions[i]), tileY(positions[i])));
		assertTrue(played("noTileMusic"));
	}

	@Test
	public void matchingTheJokersTurnsAllTilesFaceUp() {
		final int[] pair = freePair(false);
		onPhone(new Runnable() {
			public void run() {
				int[][] positions = (int[][]) get(board, "positions");
				int[][][] grid = (int[][][]) get(board, "grid");
				int found = 0;
				// Every cell holding 1 swaps its value with the next tile of the pair, so the pair
				// ends up holding those values.
				for (int y = 0; y < 5; y++)
					for (int x = 0; x < 18; x++)
						for (int z = 0; z < 12; z++)
							if (grid[y][x][z] == 1) {
								int[] p = positions[pair[found++]];
								grid[y][x][z] = grid[p[1]][p[0]][p[2]];
								grid[p[1]][p[0]][p[2]] = 1;
							}
			}
		});
		moveTo(pair[0]);
		press(KEY_5);
		moveTo(pair[1]);
		press(KEY_5);
		await(board, "tileCount", 42);
		assertTrue(played("jokerMusic"));
		assertTilesShown(true);
	}

	@Test
	public void theHintShufflesTheTilesAndPointsAtTheCursorForASecond() {
		int[] before = tiles();
		// There is one hint. Key 0 spends it: tick calls useHint and shuffleTiles, then sets
		// hintTimer to one second of ticks.
		press(KEY_0);
		assertEquals(0, board.getHints());
		int[] after = tiles();
		assertFalse(Arrays.equals(before, after));
		// After sorting, the two grids must be equal, so the shuffle only moved the values.
		Arrays.sort(before);
		Arrays.sort(after);
		assertTrue(Arrays.equals(before, after));
		int arrow = colour(image(28));
		assertTrue(shows(screen(), arrow));
		// 1200 ms is longer than the one-second hintTimer, so the arrows must be gone.
		sleep(1200);
		assertFalse(shows(screen(), arrow));

		before = tiles();
		press(KEY_0);
		// With no hints left, tick skips the shuffle, so the grid stays the same.
		assertTrue(Arrays.equals(before, tiles()));
	}

	@Test
	public void runningOutOfTimeEndsTheGame() {
		// Three ticks remain; once the timer reaches 0 or less, tick ends the game with GAME_OVER.
		board.setTimer(3);
		await(canvas, "message", GAME_OVER);
		assertTrue(rows(screen()).contains(text(GAME_OVER)));
		sleep(200);
		assertEquals(0, board.getTimer());
	}

	@Test
	public void clearingALayoutAddsTheTimeBonusAndStartsTheNextWithItsDeck() {
		int total = 0;
		// Layout 1 follows the clearing of level 0 and gets the long deck (88 tiles). At layout 4,
		// 4 % 4 wraps back to level 0 with 44 tiles. The bonus is the whole seconds left, so 150 s
		// left adds 150.
		for (int layout = 1; layout <= 4; layout++) {
			leaveTwoTiles(3, 3);
			matchFreePair();
			int pairScore = board.getScore();
			await(canvas, "message", LEVEL_CLEAR);
			assertEquals(pairScore + board.getTimer() / GameCanvas.getTicksPerSecond(), board.getScore());
			total += board.getScore();
			press(KEY_5);
			assertEquals(layout % 4, get(canvas, "level"));
			assertEquals(layout % 4 == 0 ? 44 : 88, board.tileCount);
			assertEquals(total, get(canvas, "totalScore"));
		}
	}

	@Test
	public void aStuckBoardEndsTheGameOnceTheHintIsSpentAndFiveStartsAgain() {
		// Faces 3 and 4 can't be matched. The message must stay -1 until key 0 spends the hint;
		// after that the board is complete with 2 tiles, which gives GAME_OVER.
		leaveTwoTiles(3, 4);
		sleep(200);
		assertEquals(-1, get(canvas, "message"));
		press(KEY_0);
		await(canvas, "message", GAME_OVER);
		// While a message shows, only event 5 or 17 is taken, so 6 changes nothing.
		press(KEY_6);
		assertEquals(GAME_OVER, get(canvas, "message"));
		// CENTRE becomes event 17. After GAME_OVER it resets totalScore and starts layout 0 again.
		press(CENTRE);
		assertEquals(-1, get(canvas, "message"));
		assertEquals(0, get(canvas, "level"));
		assertEquals(44, board.tileCount);
		assertEquals(0, get(canvas, "totalScore"));
	}

	@Test
	public void theScreenShowsScoreTimeHintsAndMessages() {
		leaveTwoTiles(3, 3);
		matchFreePair();
		await(canvas, "message", LEVEL_CLEAR);
		List<String> rows = rows(screen());
		// Score and time are both drawn at y 2, so they read as one row.
		assertTrue(rows.contains(text(SCORE) + number(board.getScore()) + text(TIME)
				+ number(board.getTimer() / GameCanvas.getTicksPerSecond())));
		assertTrue(rows.contains(text(HINTS) + number(1)));
		assertTrue(rows.contains(text(LEVEL_CLEAR)));

		/* Centred from a left edge other than 0: between that edge and the wrap width. */
		final Image drawn = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		onPhone(new Runnable() {
			public void run() {
				ImageBank.setGraphics(drawn.getGraphics());
				BitmapFont.drawTextById(PAUSED, 40, 0, false, 1);
			}
		});
		int width = BitmapFont.getFontWidth(0);
		// Centres in the space left of the wrap width, for example 40 + (176 - 40 - 10 * 6) / 2 =
		// 78.
		int left = 40 + (GameCanvas.getScreenWidth() - 40 - BitmapFont.getTextLength(PAUSED) * width) / 2;
		// The glyph id of the first character of PAUSED, taken from row 0 of glyphIds.
		int first = ((int[][]) get(BitmapFont.class, "glyphIds"))[0][BitmapFont.getText(PAUSED)[0]];
		assertEquals(colour(first), pixel(drawn, left + width / 2, 4));
	}

	@Test
	public void pauseStopsTheGameAndShowsTheHelpUntilAKeyIsPressed() {
		show((GameCanvas2) get(main, "gameCanvas"));
		// While paused, tick returns before the board, so the timer must not move.
		main.pauseApp();
		int timer = board.getTimer();
		sleep(300);
		assertEquals(timer, board.getTimer());
		List<String> rows = rows(screen());
		assertEquals(text(PAUSED), rows.remove(0));
		String help = "";
		// The help text wraps over several rows, so they are joined before being compared.
		for (String row : rows) help += row;
		assertEquals(text(HELP), help);

		// A key while paused only clears paused and queues nothing.
		press(KEY_6);
		sleep(300);
		assertTrue(board.getTimer() < timer);
	}

	@Test
	public void theSoundsPlayToTheirEndThroughTheEmulatorsMidiPlayer() {
		for (String sound : new String[] {"clearMusic", "jokerMusic", "noTileMusic"}) {
			MidiPlayer midi = (MidiPlayer) get(board, sound);
			midi.play();
			// The player reaches CLOSED once the sound has played to its end.
			await(get(midi, "player"), "state", Player.CLOSED);
		}
	}

	/* Helpers. */

	private void show(GameCanvas2 shown) {
		// Later helpers read the canvas and board fields set here, so show must run first.
		canvas = shown;
		board = (TileBoard) get(canvas, "board");
		Display.getDisplay(main).setCurrent(canvas);
	}

	/** Runs an action on the phone's event thread, between two paints, and waits for it. */
	private void onPhone(Runnable action) {
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs actions in order, so the countdown runs only after the action has
		// finished.
		Display.getDisplay(main).callSerially(action);
		Display.getDisplay(main).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses a key as the emulator does, and waits for the tick that takes it. */
	private void press(final int keyCode) {
		onPhone(new Runnable() {
			public void run() {
				canvas.keyPressed(keyCode);
			}
		});
		// tick resets pendingKey before the board handles the key, so the short sleep covers the
		// rest of that tick.
		await(canvas, "pendingKey", -1);
		sleep(30);
	}

	/** Moves the cursor with 4 and 6 to a free tile of the board's list. */
	private void moveTo(int index) {
		// Loops until the cursor is on the board (cursorX other than -1) at the wanted index,
		// stepping with 6 up the list and 4 down it.
		while (cursor("cursorX") == -1 || cursor("cursorIndex") != index) {
			press(cursor("cursorIndex") < index ? KEY_6 : KEY_4);
		}
	}

	/** Selects the first two free tiles. */
	private void matchFreePair() {
		moveTo(0);
		press(KEY_5);
		moveTo(1);
		press(KEY_5);
	}

	/** Takes all tiles off the board but two free ones, of the faces given. */
	private void leaveTwoTiles(final int faceA, final int faceB) {
		onPhone(new Runnable() {
			public void run() {
				int[][][] grid = (int[][][]) get(board, "grid");
				for (int y = 0; y < 5; y++)
					for (int x = 0; x < 18; x++)
						Arrays.fill(grid[y][x], 0);
				// The grid stores a face as face + 1; two cells at x 0 and 4 on layer 0 keep both
				// tiles free.
				grid[0][0][10] = faceA + 1;
				grid[0][4][10] = faceB + 1;
				board.shuffleTiles();
			}
		});
		// Checks that tileCount counts 2 after shuffleTiles.
		assertEquals(2, board.tileCount);
	}

	/** Two free tiles of the same face, or of two faces, as indexes of the board's list. */
	private int[] freePair(boolean sameFace) {
		int[][] positions = (int[][]) get(board, "positions");
		int[][][] grid = (int[][][]) get(board, "grid");
		// The first freeCount entries of positions are the free tiles.
		int freeCount = cursor("freeCount");
		for (int i = 0; i < freeCount; i++)
			for (int j = i + 1; j < freeCount; j++) {
				int[] a = positions[i], b = positions[j];
				// Returns the first pair i < j whose faces match when sameFace is true, or differ
				// when it is false.
				if ((grid[a[1]][a[0]][a[2]] == grid[b[1]][b[0]][b[2]]) == sameFace) return new int[] {i, j};
			}
		throw new AssertionError("no such pair");
	}

	private int cursor(String name) {
		return (Integer) get(board, name);
	}

	private int[] tiles() {
		int[] tiles = new int[5 * 18 * 12];
		int[][][] grid = (int[][][]) get(board, "grid");
		// Flattens y, x, z in that order, with 216 = 18 * 12 cells per layer: i = 230 gives y 1, x
		// 1, z 2.
		for (int i = 0; i < tiles.length; i++) tiles[i] = grid[i / 216][i / 12 % 18][i % 12];
		return tiles;
	}

	private boolean played(String sound) {
		// Any state other than REALIZED counts as played, whether started or closed.
		return ((Player) get(get(board, sound), "player")).getState() != Player.REALIZED;
	}

	/** Checks that each tile on top is drawn face up when it is free or revealed, and face down else. */
	private void assertTilesShown(boolean revealed) {
		Image screen = screen();
		int[][] positions = (int[][]) get(board, "positions");
		int[][][] grid = (int[][][]) get(board, "grid");
		// Steps by 2, since a tile spans two cells in x and z; y goes down from layer 4 to the
		// topmost tile.
		for (int x = 0; x < 18; x += 2)
			for (int z = 0; z < 12; z += 2) {
				int y = 4;
				while (y >= 0 && grid[y][x][z] <= 0) y--;
				if (y < 0) continue;
				int[] tile = {x, y, z};
				boolean faceUp = revealed;
				for (int i = 0; i < cursor("freeCount"); i++) faceUp |= Arrays.equals(tile, positions[i]);
				// A face-up tile shows image face - 1; a face-down tile shows image 27.
				assertEquals(colour(image(faceUp ? grid[y][x][z] - 1 : 27)), pixel(screen, tileX(tile), tileY(tile)));
			}
	}

	/** The middle of a tile on the screen. */
	private int tileX(int[] tile) {
		int width = (Integer) get(TileBoard.class, "tileWidth");
		// Each layer shifts 2 px up and left: with width 20 and originX 10, tile x 4 on y 1 gives
		// 10 + 40 - 2 + 10 = 58.
		return (Integer) get(TileBoard.class, "originX") + tile[0] * width / 2 - 2 * tile[1] + width / 2;
	}

	private int tileY(int[] tile) {
		int height = (Integer) get(TileBoard.class, "tileHeight");
		return (Integer) get(TileBoard.class, "originY") + tile[2] * height / 2 - 2 * tile[1] + height / 2;
	}

	private int image(int index) {
		return ((int[]) get(canvas, "images"))[index];
	}

	/** What the canvas shows, painted as the phone paints it. */
	private Image screen() {
		final Image screen = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		onPhone(new Runnable() {
			public void run() {
				canvas.paint(screen.getGraphics());
			}
		});
		return screen;
	}

	/** The colour in the middle of an image of the ImageBank. */
	private int colour(final int imageId) {
		final Image drawn = Image.createImage(ImageBank.getImageWidth(imageId), ImageBank.getImageHeight(imageId));
		onPhone(new Runnable() {
			public void run() {
				ImageBank.setGraphics(drawn.getGraphics());
				ImageBank.drawImage(imageId, 0, 0);
			}
		});
		return pixel(drawn, drawn.getWidth() / 2, drawn.getHeight() / 2);
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	private static boolean shows(Image screen, int colour) {
		for (int y = 0; y < screen.getHeight(); y++)
			for (int x = 0; x < screen.getWidth(); x++)
				if (pixel(screen, x, y) == colour) return true;
		return false;
	}

	/** The rows of glyphs on the screen, top down, each as its glyph ids without word breaks. */
	private List<String> rows(Image screen) {
		int[] glyphs = ((int[][]) get(BitmapFont.class, "glyphIds"))[0];
		// Glyph ids below the newline character are taken as the printable glyphs.
		int[] colours = new int[BitmapFont.getNewlineChar()];
		for (int i = 0; i < colours.length; i++) colours[i] = colour(glyphs[i]);
		List<String> rows = new ArrayList<String>();
		for (int y = 0; y < screen.getHeight(); y++) {
			String row = "";
			for (int x = 0; x < screen.getWidth(); x++) {
				int pixel = pixel(screen, x, y);
				for (int i = 0; i < colours.length; i++)
					if (colours[i] == pixel) {
						row += (char) i;
						// After a match, skips the rest of that glyph's width, so each glyph adds
						// one character.
						x += BitmapFont.getFontWidth(0) - 1;
						break;
					}
			}
			// A glyph spans several pixel lines, so repeated rows are dropped.
			if (row.length() > 0 && !rows.contains(row)) rows.add(row);
		}
		return rows;
	}

	private static String text(int textId) {
		String text = "";
		for (byte glyph : BitmapFont.getText(textId)) if (glyph != BitmapFont.getNewlineChar()) text += (char) glyph;
		return text;
	}

	private static String number(int value) {
		String digits = "";
		// Maps each digit to glyph id 0 to 9, the way rows reads digits back.
		for (char digit : String.valueOf(value).toCharArray()) digits += (char) (digit - '0');
		return digits;
	}

	/** Waits up to three seconds for a field to take a value. */
	private static void await(Object owner, String name, Object value) {
		// Up to 300 polls of 10 ms each, three seconds in all; the final assert reports the value
		// found.
		for (int i = 0; i < 300 && !value.equals(get(owner, name)); i++) sleep(10);
		assertEquals(value, get(owner, name));
	}

	private static void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Reads a field that the game keeps to itself; a class for a static one. */
	private static Object get(Object owner, String name) {
		try {
			// getDeclaredField finds only fields of that exact class; for a static field,
			// field.get ignores the owner.
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
