import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends GameCanvas {

	/** Number of strings in the global text file, the info text file holds the others. */
	private static final int GLOBAL_TEXTS = 6;

	/** Text ids. */
	private static final int TEXT_SCORE = 0;
	private static final int TEXT_TIME = 1;
	private static final int TEXT_HINTS = 2;
	private static final int TEXT_LEVEL_CLEAR = 3;
	private static final int TEXT_GAME_OVER = 4;
	private static final int TEXT_PAUSED = 5;
	private static final int TEXT_HELP = 6;

	/** Number of board layouts. */
	private static final int LAYOUTS = 4;

	/** Time limit of a level in seconds. */
	private static final int TIME_LIMIT = 180;

	/** Key events of the arrow keys and the centre key, key codes -1 to -5. */
	private static final int [] ARROW_EVENTS = {11, 12, 13, 14, 17};

	/** Tile and marker images, then the hint arrows: top, bottom, left, right. */
	private int [] images = new int[32];

	/** The tile board. */
	private TileBoard board;

	/** Current layout. */
	private int level;

	/** Score of the cleared levels. */
	private int totalScore;

	/** Key event handed to the next tick, -1 when none. */
	private int pendingKey = -1;

	/** True while the game is paused. */
	private boolean paused;

	/** Hint arrows display countdown. */
	private int hintTimer;

	/** Text id of the level end message, -1 while the level runs. */
	private int message;

	public GameCanvas2(Main midlet) {

		/* Load the font and the texts. */
		BitmapFont.loadFontInfo(1);
		ImageBank.initImages(80);
		BitmapFont.loadFont("/font.pak");
		BitmapFont.loadTextFile("/global.txt", GLOBAL_TEXTS);
		BitmapFont.loadTextFile("/info.txt", -1);
		BitmapFont.setWrapWidth(getScreenWidth());
		BitmapFont.setClipHeight(getScreenHeight());

		/* Load the tile and marker images. */
		ImageBank.openPak("/tiles.pak");
		for(int i=0; i<images.length; i++) {
			images[i] = ImageBank.loadPakImage();
		}

		MidiPlayer.setVolume(isSoundEnabled() ? 100 : 0);

		board = new TileBoard(images, 0);
		startLevel(0);
		startLoop();
	}

	/**
	 * Start a layout: the first one with the short deck, the others with the long deck.
	 */
	private void startLevel(int layout) {
		level = layout % LAYOUTS;
		board.startLevel(level, level > 0, true);
		board.setTimer(TIME_LIMIT * getTicksPerSecond());
		message = -1;
	}

	/**
	 * Pause the game until a key is pressed.
	 */
	public final void pause() {
		paused = true;
	}

	public final void tick() {

		/* Take the pending key event. */
		int event = pendingKey;
		pendingKey = -1;

		/* Nothing reaches the board while paused. */
		if(paused) return;

		/* Level ended: 5 or the centre key goes on. */
		if(message != -1) {
			if(event == 5 || event == 17) {
				if(message == TEXT_GAME_OVER) {
					totalScore = 0;
					startLevel(0);
				}
				else {
					totalScore += board.getScore();
					startLevel(level+1);
				}
			}
			return;
		}

		/* Key 0 spends the hint. */
		hintTimer = (hintTimer > 0) ? hintTimer-1 : 0;
		if(event == 0 && board.getHints() > 0) {
			board.useHint();
			board.shuffleTiles();
			hintTimer = getTicksPerSecond();
		}

		board.handleKey(event > 0 ? event : 0);

		/* Out of time. */
		if(board.getTimer() <= 0) {
			board.endGame();
			message = TEXT_GAME_OVER;
		}
		/* Level cleared, or no move left. */
		else if(board.isComplete()) {
			if(board.tileCount == 0) {
				board.addScore(board.getTimer()/getTicksPerSecond());
				message = TEXT_LEVEL_CLEAR;
			}
			else {
				message = TEXT_GAME_OVER;
			}
		}
	}

	public final void render(Graphics g) {
		g.setColor(0x004000);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		int lineY = getScreenHeight() - BitmapFont.getFontHeight(0) - 2;

		if(paused) {
			BitmapFont.drawTextById(TEXT_PAUSED, 0, 20, false, 1);
			BitmapFont.layoutTextById(TEXT_HELP, 4, 40, false, 0);
			return;
		}

		board.paintBoard();
		if(hintTimer > 0) {
			board.paintHintArrows(images[28], images[29], images[30], images[31]);
		}

		/* Score, time left and hints left. */
		int digitsX = 6 * BitmapFont.getFontWidth(0);
		BitmapFont.drawTextById(TEXT_SCORE, 2, 2, false, 0);
		BitmapFont.drawNumber(totalScore + board.getScore(), 2 + digitsX, 2, false);
		BitmapFont.drawTextById(TEXT_TIME, 100, 2, false, 0);
		BitmapFont.drawNumber(board.getTimer()/getTicksPerSecond(), 100 + digitsX, 2, false);
		BitmapFont.drawTextById(TEXT_HINTS, 2, lineY, false, 0);
		BitmapFont.drawNumber(board.getHints(), 2 + digitsX, lineY, false);

		if(message != -1) {
			BitmapFont.drawTextById(message, 0, lineY - 14, false, 1);
		}
	}

	protected final void keyPressed(int event) {
		if(paused) {
			paused = false;
		}
		else if(event >= '0' && event <= '9') {
			pendingKey = event - '0';
		}
		else if(event >= -5 && event <= -1) {
			pendingKey = ARROW_EVENTS[-event-1];
		}
	}

	protected final void keyReleased(int event) {
	}
}
