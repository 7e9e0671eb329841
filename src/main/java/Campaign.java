import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The terminal mini-game opened from a level terminal's menu (screen 25, MenuView action 29) while
 * GameScreen.inMiniGame is set: 4 and 6 move a gun under rows of creeping blocks, 5 shoots. Leaving
 * ('#' in GameScreen, or 5 after the last stage) only clears inMiniGame, so the terminal menu,
 * still on screen 25, comes back.
 */
final class Campaign {
	// The play area lies between GameScreen's top bar (0..34) and bottom bar (284..320).
	private static final int TOP = 34;
	private static final int COLS = 8;
	private static final int CELL_W = 240 / COLS;
	// Rows 0..ROWS-2 hold blocks; the last row is the gun's.
	private static final int ROWS = 10;
	private static final int CELL_H = 250 / ROWS;
	private static final int STAGES = 5;

	private static final int PLAYING = 0;
	private static final int CLEARED = 1;
	private static final int LOST = 2;
	private static final int FINISHED = 3;

	// Current stage, 0-based. MenuView sets it to 0 before start(), which begins a new game.
	static int stage;
	// Rows already standing when a stage starts (MenuView uses 3).
	static int startRows;
	// Gun column, 0..COLS-1.
	static int gunColumn;

	private static byte[][] grid;
	private static Random random;
	private static int state = FINISHED;
	private static int score;
	private static int rowsLeft;
	private static int dropDelay;
	private static int timer;
	// The beam is drawn for beamFrames frames up to beamY.
	private static int beamFrames;
	private static int beamY;
	private static int blink;

	/**
	 * Called once when the game loads. No terminal is open then, so the mode is switched off
	 * whatever the settings load left in GameScreen.inMiniGame.
	 */
	static void init() {
		grid = new byte[ROWS - 1][COLS];
		random = new Random();
		stage = 0;
		score = 0;
		state = FINISHED;
		GameScreen.inMiniGame = false;
	}

	/**
	 * Starts the current stage: startRows rows stand filled, and 4 + 2 * stage more enter from the
	 * top, faster on each stage. Stage 0 also resets the score.
	 */
	static void start() {
		if (grid == null) {
			init();
			GameScreen.inMiniGame = true;
		}

		if (stage <= 0) {
			stage = 0;
			score = 0;
		}

		for (int r = 0; r < ROWS - 1; r++) {
			for (int c = 0; c < COLS; c++) {
				grid[r][c] = 0;
			}
		}

		int filled = startRows;
		if (filled < 0) {
			filled = 0;
		}
		if (filled > ROWS - 3) {
			filled = ROWS - 3;
		}

		for (int r = 0; r < filled; r++) {
			fillRow(grid[r]);
		}

		rowsLeft = 4 + 2 * stage;
		// 77 ms frames: 24 frames is about 1.8 s per step on stage 0, 12 frames on stage 4.
		dropDelay = 24 - 3 * stage;
		if (dropDelay < 12) {
			dropDelay = 12;
		}

		timer = 0;
		beamFrames = 0;
		blink = 0;
		state = PLAYING;
	}

	/**
	 * One frame: blocks step down every dropDelay frames, or at once when the field is empty
	 * and rows are still to come.
	 */
	static void update() {
		blink++;

		if (beamFrames > 0) {
			beamFrames--;
		}

		if (state != PLAYING || grid == null) {
			return;
		}

		if (++timer >= dropDelay || (rowsLeft > 0 && isEmpty())) {
			timer = 0;
			drop();
		}
	}

	/**
	 * Fires up the gun's column while playing; otherwise moves on from the shown result: the
	 * next stage, a new game after a loss, or back to the terminal after the last stage.
	 */
	static void confirm() {
		switch (state) {
			case PLAYING:
				fire();
				break;

			case CLEARED:
				stage++;
				start();
				break;

			case LOST:
				stage = 0;
				start();
				break;

			default:
				stage = 0;
				GameScreen.inMiniGame = false;
				break;
		}
	}

	/**
	 * Moves the gun one column, left when left is true; it stops at the edges.
	 */
	static void moveGun(boolean left) {
		if (state != PLAYING) {
			return;
		}

		if (left) {
			if (gunColumn > 0) {
				gunColumn--;
			}
		} else if (gunColumn < COLS - 1) {
			gunColumn++;
		}
	}

	static void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		FontRenderer font = GameScreen.font;

		if (font != null && GameScreen.strings != null && GameScreen.strings[55] != null) {
			String title = GameScreen.strings[55];
			font.draw(g, title, 240 - font.stringWidth(title) >> 1,
					34 - font.height() >> 1, 20);
		}

		// Field: a dark grid, flashing red after a loss and green after a clear.
		int background = 0x002000;
		if (state == LOST && (blink & 2) != 0) {
			background = 0x400000;
		} else if ((state == CLEARED || state == FINISHED) && grid != null && (blink & 2) != 0) {
			background = 0x004000;
		}

		g.setColor(background);
		g.fillRect(0, TOP, 240, 250);
		g.setColor(0x004400);
		for (int c = 1; c < COLS; c++) {
			g.drawLine(c * CELL_W, TOP, c * CELL_W, TOP + 250 - 1);
		}
		g.setColor(65280);
		g.fillRect(0, TOP, 240, 1);
		g.fillRect(0, TOP + 249, 240, 1);

		if (grid != null) {
			for (int r = 0; r < ROWS - 1; r++) {
				for (int c = 0; c < COLS; c++) {
					int hits = grid[r][c];
					if (hits == 0) {
						continue;
					}

					int x = c * CELL_W;
					int y = TOP + r * CELL_H;
					g.setColor(hits > 1 ? 0xC0C000 : 48698);
					g.fillRect(x + 2, y + 2, CELL_W - 4, CELL_H - 4);
					g.setColor(hits > 1 ? 0x606000 : 26112);
					g.drawRect(x + 2, y + 2, CELL_W - 5, CELL_H - 5);
				}
			}
		}

		int gunX = gunColumn * CELL_W + (CELL_W >> 1);
		int gunY = TOP + (ROWS - 1) * CELL_H;

		if (beamFrames > 0) {
			g.setColor(16777215);
			g.fillRect(gunX - 1, beamY, 3, gunY - beamY);
		}

		if (state != LOST || (blink & 1) != 0) {
			g.setColor(65280);
			g.fillTriangle(gunX, gunY + 2, gunX - 10, gunY + CELL_H - 3, gunX + 10, gunY + CELL_H - 3);
		}

		// Bottom bar: stage of STAGES and score; left icon is 5, right icon is '#'.
		g.setColor(0);
		g.fillRect(0, 284, 240, 36);
		g.setColor(65280);
		g.fillRect(0, 284, 240, 1);

		if (font != null) {
			String text = (stage + 1) + "/" + STAGES + "  " + score;
			font.draw(g, text, 240 - font.stringWidth(text) >> 1,
					286 + (34 - font.height() >> 1), 20);
		}

		MenuView.drawBackIcon(g, 1, 290, 27, 27);
		MenuView.drawSoftKeyIcon(g, 212, 290, 27, 27);
	}

	/**
	 * Hits the lowest block in the gun's column. A block takes one hit per point it holds.
	 * GameScreen passes at most one key per frame, so a held 5 fires once a frame.
	 */
	private static void fire() {
		beamFrames = 2;
		beamY = TOP;

		for (int r = ROWS - 2; r >= 0; r--) {
			if (grid[r][gunColumn] != 0) {
				beamY = TOP + r * CELL_H + CELL_H - 2;
				if (--grid[r][gunColumn] == 0) {
					score += 10 * (stage + 1);
				}
				checkCleared();
				return;
			}
		}
	}

	/**
	 * Moves every row down by one and brings in the next row, if any. A block already on the
	 * last block row would enter the gun row, which loses the stage.
	 */
	private static void drop() {
		byte[] last = grid[ROWS - 2];
		for (int c = 0; c < COLS; c++) {
			if (last[c] != 0) {
				state = LOST;
				return;
			}
		}

		for (int r = ROWS - 2; r > 0; r--) {
			grid[r] = grid[r - 1];
		}
		grid[0] = last;

		for (int c = 0; c < COLS; c++) {
			last[c] = 0;
		}

		if (rowsLeft > 0) {
			rowsLeft--;
			fillRow(last);
		}

		checkCleared();
	}

	private static void checkCleared() {
		if (rowsLeft == 0 && isEmpty()) {
			state = stage + 1 >= STAGES ? FINISHED : CLEARED;
			blink = 0;
		}
	}

	private static boolean isEmpty() {
		for (int r = 0; r < ROWS - 1; r++) {
			for (int c = 0; c < COLS; c++) {
				if (grid[r][c] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Fills 40% of the cells of a row on stage 0, up to 60% on stage 4, and never leaves it empty.
	 * From stage 2 on some blocks take two hits.
	 */
	private static void fillRow(byte[] row) {
		boolean any = false;
		for (int c = 0; c < COLS; c++) {
			if (random.nextInt(10) < 4 + (stage >> 1)) {
				row[c] = (byte) (stage >= 2 && random.nextInt(4) == 0 ? 2 : 1);
				any = true;
			}
		}

		if (!any) {
			row[random.nextInt(COLS)] = 1;
		}
	}
}
