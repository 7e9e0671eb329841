/*
 * Drives the game's full-screen menus as a static state machine keyed by screenState. The input
 * handlers (handleSelect, handleBack, moveUp, moveDown, adjustLeft, adjustRight) change settings
 * held in GameScreen, PowerLevel and Battle and set a new screenState. rebuildMenu then sees the
 * change, packs that state's items through appendChars and unpacks them in buildItems, which also
 * runs layoutItems to compute row geometry. render reads those arrays and that geometry each
 * frame, or draws the load screen, the host prompt, the wrapped text view or the typed scrolling
 * text instead. Every field is static and shared by these methods, so rebuildMenu must run after a
 * state change and before the next render reads itemLabels, itemFlags and itemAnim.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuView {
	/**
	 * Flipped together with GameScreen.worldPaused in togglePause, and set false by every action
	 * that starts or resumes play.
	 */
	static boolean menuShown;
	/**
	 * Toggled only by a code typed on state 15 in handleSelect.
	 */
	static boolean cheatMode = false;

	/**
	 * Used by drawSidePanel to centre each label vertically inside its slot; it is not assigned in
	 * this class.
	 */
	static int labelHeight;
	/**
	 * Number of entries in the current list. In packed mode appendChars raises it by one per item;
	 * in text mode it is the number of wrapped lines.
	 */
	private static int itemCount;
	/**
	 * Index of the first visible row; render and drawList draw rows scrollOffset to scrollOffset +
	 * visibleRows - 1. On state 10 moveUp and moveDown change it directly.
	 */
	static int scrollOffset = 0;
	/**
	 * Index into GameScreen.strings for the heading, and -1 hides the heading. On states 25 and 27
	 * drawTitle prints it as a number instead, and on 27 it holds the chosen unit's flag (20 +
	 * unit).
	 */
	private static int titleIndex = 0;

	static Image spriteSheet;
	/**
	 * Driven frame by frame by runWaitLoop while a level is loading.
	 */
	static GameScreen gameLoop;

	/**
	 * Built one character at a time on state 18 and capped at 10 characters.
	 */
	private static String nameInput = "";
	/**
	 * Checked against the typed codes when state 15 is confirmed. Action 5 clears it on entry to
	 * that state.
	 */
	static String inputText = "";
	/**
	 * First line of the current page drawn by drawScrollingText; it grows once the window is full.
	 */
	static short firstLine;

	/**
	 * Rows that fit in the list area, capped at itemCount by layoutItems.
	 */
	private static int visibleRows;

	/**
	 * Selected item in list mode. On state 18 it is a cell 0 to 29 of a character grid six cells
	 * wide.
	 */
	static short cursorIndex;
	/**
	 * The geometry fields below are all recomputed by layoutItems on each rebuild.
	 */
	private static short listAreaHeight;
	private static short textY;
	private static short listTop;
	private static short itemHeight;
	private static short rowHeight;
	private static short centerY;
	private static short textInset;
	/**
	 * Number of characters of the current line already shown by drawScrollingText.
	 */
	static short charIndex;

	private static String packedItems;
	private static String[] itemLabels;

	/**
	 * Width of the widest of the four side panel strings plus 5 pixels, computed in layoutItems.
	 */
	private static byte maxLabelWidth = 0;
	/**
	 * Starts at -1, a value screenState never holds at start, so the first rebuildMenu call always
	 * builds the initial menu.
	 */
	private static byte previousState = -1;

	static byte screenState = 0;
	/**
	 * Number of lines of the current page already fully typed.
	 */
	static byte lineCount;
	/**
	 * Highlighted slot, 0 to 2, in drawSidePanel.
	 */
	static byte selectedSlot;
	private static byte pendingDirection = 0;
	/**
	 * Frames to wait between lines and between pages of the scrolling text.
	 */
	static byte delayTicks;
	/**
	 * Index of the page of Battle.texts being shown.
	 */
	static byte pageIndex;

	private static byte[] itemActions;
	private static byte[] itemFlags;
	/**
	 * Per-row slide counter from 0 to 8. It rises on the selected row and falls on the others, and
	 * render uses it to move each label from the left edge to the centre.
	 */
	private static byte[] itemAnim;
	static byte[][] spriteFrames;
	private static boolean debugFlag1;
	private static boolean allMissionsUnlocked = false;
	/**
	 * Set by rebuildMenu for states 14, 15 and 28. The wrapped lines are then drawn by drawList,
	 * the up and down keys scroll instead of moving the cursor, and select goes back.
	 */
	private static boolean textMode = false;

	static boolean showScrollingText;
	static boolean inputEnabled;
	/**
	 * While true, render draws only the loading screen, whatever screenState is.
	 */
	static boolean loadScreenShown = false;

	static FontRenderer font;

	private static short savedCursor = 0;
	private static short lastCursor = 0;

	/**
	 * 0 to 100 draws the progress bar at that percent, 101 blanks the bottom strip, and 102
	 * alternates with 100 each frame.
	 */
	static byte loadProgress;

	/**
	 * Called from rebuildMenu between the reset of packedItems and buildItems. Since it is
	 * private, nothing outside this class can append items.
	 */
	private static void appendChars(
		int c0,
		int c1,
		int c2
	) {
		// Each menu item is packed as three chars appended to packedItems: a string-table index, an
		// action code and a flag. The cast to char keeps only the low 16 bits, so a negative flag
		// such as -1 is stored as 0xFFFF and becomes -1 again only through the (byte) cast in
		// buildItems.
		packedItems = new StringBuffer().append(packedItems).append((char) c0).toString();
		packedItems = new StringBuffer().append(packedItems).append((char) c1).toString();
		packedItems = new StringBuffer().append(packedItems).append((char) c2).toString();
		// itemCount must grow by exactly one per call, because buildItems reads itemCount * 3
		// chars from packedItems.
		itemCount++;
	}

	/**
	 * Rebuilds only when screenState differs from the state of the last rebuild, so it can be
	 * called every frame and does its work once per state change. It resets cursor and scroll,
	 * appends the items of the new state, builds the arrays, and on state 1 brings back the cursor
	 * position saved on a sub menu.
	 */
	static final void rebuildMenu() {
		if (previousState == screenState) {
			return;
		}

		// Recorded before the switch, so state 10, which returns early, is also marked as built
		// and is not retried each frame.
		previousState = screenState;
		byte state = screenState;

		short prevCursor = cursorIndex;
		// pendingDirection is never set below zero (handleSelect sets it to 1),
		// so in practice the cursor and the scroll are reset to the top on every rebuild.
		if (pendingDirection < 0) {
			cursorIndex = prevCursor;
			scrollOffset = 0;
		} else {
			cursorIndex = 0;
			scrollOffset = 0;
		}

		// itemFlags is not cleared with the other arrays, which is what lets case 27 read the
		// previous state's flags.
		itemLabels = null;
		itemActions = null;
		itemCount = 0;
		packedItems = "";
		textMode = false;

		switch (state) {
			// Two entries whose flags set the sound state in handleSelect; their action 0 then
			// moves on to state 1.
			case 0:
				titleIndex = 15;
				// Flags -1 and -2 are handled by handleSelect: -1 switches saving off and sets
				// PowerLevel.volume to 0, while -2 switches saving on and sets it to 60.
				appendChars(0, 0, -1);
				appendChars(1, 0, -2);
				break;

			// Entries appear only when their condition holds, so the same action can sit at
			// different positions from one build to the next; handleSelect goes by the action
			// code, not the position.
			case 1:
				titleIndex = 5;
				appendChars(2, 1, 0);

				if (GameScreen.moduleReady) {
					appendChars(4, 35, 0);
				}
				if (GameScreen.progress > 0) {
					// Flag 120 marks the entry that reloads currentLevel in action 9, not
					// a mission number.
					appendChars(3, 9, 120);
				}
				if (GameScreen.progress > 0 || allMissionsUnlocked) {
					appendChars(6, 7, 0);
				}
				if (GameScreen.link != null) {
					appendChars(50, 21, 0);
				}

				appendChars(68, 32, 0);
				appendChars(7, 2, 0);
				appendChars(8, 4, 0);
				appendChars(9, 5, 0);
				appendChars(10, 14, 0);
				break;

			case 2:
				// -1 makes drawTitle skip the heading on this state.
				titleIndex = -1;
				appendChars(3, 6, 0);

				if (!Battle.demoMode) {
					appendChars(24, 17, 0);
				} else if (DialogState.hosting) {
					appendChars(24, 17, 0);
				}

				// Items with action 0 and a setting flag 1 to 9 are settings rows: render appends
				// the current value and handleSelect changes it without leaving the menu.
				appendChars(16, 0, 1);
				appendChars(17, 0, 2);
				appendChars(41, 0, 4);
				appendChars(61, 0, 6);
				appendChars(67, 0, 8);
				appendChars(58, 0, 9);
				appendChars(25, 12, 0);
				appendChars(10, 13, 0);
				break;

			case 3:
				titleIndex = 7;
				appendChars(16, 0, 1);
				appendChars(44, 0, 3);
				appendChars(17, 0, 2);
				appendChars(41, 0, 4);
				appendChars(61, 0, 6);
				appendChars(67, 0, 8);
				appendChars(58, 0, 9);
				appendChars(42, 15, 0);
				appendChars(23, 0, 0);
				// savedCursor keeps the cursor from before the reset above. It is restored only
				// when state 1 is rebuilt.
				savedCursor = prevCursor;
				break;

			case 4:
				// titleIndex is not assigned in this case, so the heading of the previous state
				// stays.
				if (allMissionsUnlocked) {
					for (int k = 0; k < 12; k++) {
						// Label index: missions 1 to 10 (k 0 to 9) use strings 31 to 40, k 10 uses
						// 31 + 10 + 19 = 50 + 10 = 60, and k 11 uses string 10. Flag 100 + k marks
						// a mission entry, and action 9 turns the cursor position back into level
						// k + 1.
						appendChars(k < 10 ? 31 + k : (k == 11 ? 10 : 31 + k + 19), 9, 100 + k);
					}
				} else {
					// Only missions up to the current progress are listed, capped at 12.
					// allMissionsUnlocked lists all 12.
					int maxMissions = GameScreen.progress > 12 ? 12 : GameScreen.progress;
					for (int k = 0; k < maxMissions; k++) {
						appendChars(k < 10 ? 31 + k : (k == 11 ? 10 : 31 + k + 19), 9, 100 + k);
					}
				}

				appendChars(23, 0, 0);
				savedCursor = prevCursor;
				break;

			case 5:
				titleIndex = 22;
				// Flags 11 and 12 become difficulty 0 and 1 in action 9 through flag minus 11.
				appendChars(20, 9, 11);
				appendChars(21, 9, 12);
				appendChars(23, 0, 0);
				savedCursor = prevCursor;
				break;

			case 6:
				titleIndex = 47;
				appendChars(0, 3, 0);
				appendChars(1, 10, 0);
				break;

			case 7:
				titleIndex = 47;
				appendChars(0, 3, 0);
				appendChars(1, 11, 0);
				break;

			case 8:
				titleIndex = 47;
				appendChars(0, 0, 0);
				appendChars(1, 11, 0);
				savedCursor = prevCursor;
				break;

			case 9:
				titleIndex = 43;
				appendChars(0, 2, 0);
				appendChars(1, 16, 0);
				break;

			case 10:
				// Returns before buildItems, so no list arrays are built and layout is not
				// recomputed; render handles state 10 with drawScrollingText.
				return;

			case 14:
				titleIndex = 8;
				// In text mode buildItems leaves itemActions and itemFlags untouched, and every
				// select on these screens goes back through handleBack.
				itemLabels = loadStrings("he");
				itemCount = itemLabels.length;
				textMode = true;
				savedCursor = prevCursor;
				break;

			case 15:
				titleIndex = 9;
				itemLabels = loadStrings("ab");
				itemCount = itemLabels.length;
				textMode = true;
				savedCursor = prevCursor;
				break;

			case 16:
				titleIndex = 48;
				appendChars(23, 2, 0);
				break;

			case 17:
				appendChars(58, 101, 0);
				appendChars(59, 102, 0);
				appendChars(60, 103, 0);
				break;

			case 19:
				// No items are added, so itemCount stays 0 and this state is driven only by
				// select, which restarts the level or goes to the main menu.
				titleIndex = 28;
				savedCursor = prevCursor;
				break;

			case 20:
				appendChars(51, 22, 0);
				appendChars(52, 23, 0);
				appendChars(23, 0, 0);
				savedCursor = prevCursor;
				break;

			case 25:
				// drawTitle shows string 56 followed by this number on state 25.
				titleIndex = Battle.terminalIndex;
				appendChars(53, 24, 0);
				appendChars(54, 30, 0);
				appendChars(55, 29, 0);
				break;

			case 26:
				titleIndex = 53;

				// One entry is listed for each actor of type 31; the other actors are skipped.
				for (int unit = 0; unit < Battle.spriteCount; unit++) {
					if (Battle.actors[unit].type == 31) {
						// Flags 20+unit carry the unit index; render subtracts 20 to show it, and
						// state 27 reads back the flag of the item the cursor was on.
						appendChars(57, 25, 20 + unit);
					}
				}

				appendChars(23, 27, 0);
				break;

			case 27:
				// This reads the flag of the item selected on state 26 before the rebuild replaces
				// itemFlags, so the arrays from the previous state must still be in place at this
				// point; the cursor was on it before the reset above.
				titleIndex = itemFlags[prevCursor];
				appendChars(58, 28, 0);
				// The middle entry carries the unit flag, which render and handleSelect use to
				// find the unit's turret record.
				appendChars(59, 0, titleIndex);
				appendChars(23, 24, 0);
				break;

			case 28:
				titleIndex = 54;
				String[][] missionTexts = ResourceLoader.instance.readStrings("tg", 61);

				// Example: currentLevel 1 gives row 11 and currentLevel 9 gives row 19, which is
				// clamped to 18. Rows above 18 are never read.
				int briefingRow = (GameScreen.currentLevel - 1) + 11;
				if (briefingRow > 18) {
					briefingRow = 18;
				}

				String briefing = missionTexts[briefingRow][0];
				String[] wrapped = ResourceLoader.instance.wrapText(briefing, font, 219, true);

				itemLabels = new String[wrapped.length];
				for (int k = 0; k < itemLabels.length; k++) {
					itemLabels[k] = new String(wrapped[k]);
				}

				itemCount = itemLabels.length;
				textMode = true;
				break;

			case 29:
				appendChars(10, 31, 0);
				break;

			case 30:
				appendChars(68, 33, 0);
				appendChars(69, 34, 0);
				appendChars(23, 0, 0);
				savedCursor = prevCursor;
				break;

			default:
				break;
		}

		buildItems();

		// Example: savedCursor 9 with visibleRows 6 gives scrollOffset 9 - 6 + 1 = 4, so rows 4 to
		// 9 are shown and the cursor sits on the last visible row.
		if (state == 1) {
			cursorIndex = savedCursor;
			if (itemCount < cursorIndex) {
				cursorIndex = (byte) (itemCount - 1);
			}
			if (visibleRows <= cursorIndex) {
				scrollOffset = cursorIndex - visibleRows + 1;
			}
		}
	}

	/**
	 * layoutItems runs first and caps visibleRows with itemCount, so itemCount must already be
	 * final when this is called.
	 */
	private static void buildItems() {
		layoutItems();

		if (!textMode) {
			// each item is stored as three chars: label index, action, flag
			int encodedLen = itemCount * 3;

			itemLabels = new String[itemCount];
			itemActions = new byte[itemCount];
			itemFlags = new byte[itemCount];

			for (int i = 0; i < encodedLen; i += 3) {
				// The first char of each triple is used directly as an index into
				// GameScreen.strings.
				itemLabels[i / 3] = GameScreen.strings[packedItems.charAt(i)];
				itemActions[i / 3] = (byte) packedItems.charAt(i + 1);
				// Flags go through a byte, so values from -128 to 127 survive; the largest flag
				// used is 120.
				itemFlags[i / 3] = (byte) packedItems.charAt(i + 2);
			}
		}
	}

	/**
	 * Clears lastKey, then runs a frame about every 77 ms until lastKey becomes nonzero. The
	 * caller is blocked meanwhile, and an exception from runFrame ends the wait quietly. Action 9
	 * uses it to hold the loading screen after initGame until a key is read.
	 */
	static void runWaitLoop() {
		try {
			gameLoop.lastKey = 0;
			while (gameLoop.lastKey == 0) {
				try {
					Thread.sleep(77L);
				} catch (Exception ex) {
				}
				gameLoop.runFrame();
			}
		} catch (Exception ex) {
			return;
		}
	}

	static void render(Graphics gr) {
		if (loadScreenShown) {
			// At 101 only the bottom strip is blanked, and the bar and level name are not drawn.
			if (loadProgress != 101) {
				gr.setColor(48698);
				gr.fillRect(0, 34, 240, 1);
				gr.fillRect(0, 286, 240, 1);

				// At exactly 15 percent the hint for the current level is read from row
				// currentLevel - 1 and drawn below the top line.
				if (loadProgress == 15) {
					String[][] hints = ResourceLoader.instance.readStrings("hh", 61);
					String hint = hints[GameScreen.currentLevel - 1][0];
					String[] lines = ResourceLoader.instance.wrapText(hint, GameScreen.font, 240, true);

					for (int i = 0; i < lines.length; i++) {
						int x = (240 - font.stringWidth(lines[i])) >> 1;
						int y = 34 + i * font.lineHeight + 3;
						font.draw(gr, lines[i], x, y, 20);
					}
				}

				gr.setColor(48698);
				gr.fillRect(30, 302, 180, 2);

				if (loadProgress <= 100) {
					gr.setColor(65280);
					// Bar width scales to 180 pixels; at 50 percent it is 180 * 50 / 100 = 90.
					gr.fillRect(30, 300, (180 * loadProgress) / 100, 6);

					// At 100 the value swaps with 102 on each frame, and the bar is only drawn at
					// 100 or below, so the full bar blinks.
					if (loadProgress == 100) {
						loadProgress = 102;
					}
				} else if (loadProgress == 102) {
					loadProgress = 100;
				}

				if (GameScreen.currentLevel != 0) {
					// Same label mapping as the mission list: levels 1 to 10 use strings 31 to 40,
					// level 11 uses string 60, and level 12 is replaced by string 10 below.
					String label = GameScreen.strings[GameScreen.currentLevel <= 10 ? 30 + GameScreen.currentLevel : 49 + GameScreen.currentLevel];
					if (GameScreen.currentLevel == 12) {
						label = GameScreen.strings[10];
					}

					// Centres a black band with two accent lines across the screen height of 320.
					int barY = (320 - font.height()) >> 1;
					gr.setColor(0);
					gr.fillRect(0, barY - 2, 240, font.height() + 4);
					gr.setColor(48698);
					gr.fillRect(0, barY - 2, 240, 1);
					gr.fillRect(0, barY + font.height() + 2, 240, 1);
					font.draw(gr, label, (240 - font.stringWidth(label)) >> 1, barY, 20);
				}
			} else {
				gr.setColor(0);
				gr.fillRect(0, 286, 240, 34);
			}
		} else {
			if (screenState == 10) {
				drawScrollingText(gr);
				return;
			}

			if (screenState == 22) {
				int promptIdx;
				drawTitle(gr, true);

				// Prompt 63 is shown while the dialog is open, 64 when no host name is known, and
				// 65 once a host name exists.
				if (DialogState.open) {
					promptIdx = 63;
				} else if (DialogState.hostName == null) {
					promptIdx = 64;
				} else {
					promptIdx = 65;
				}

				gr.setColor(48698);
				gr.fillRect(0, 34, 240, 1);
				gr.fillRect(0, 286, 240, 1);

				// promptIdx 65 means a reply text exists, so the link's hostName is shown
				// instead of a fixed prompt.
				if (promptIdx == 65) {
					font.draw(gr, GameScreen.link.hostName,
						(240 - font.stringWidth(GameScreen.link.hostName)) >> 1,
						(320 - font.lineHeight) >> 1, 20);
					font.draw(gr, GameScreen.strings[65], 0,
						320 - ((34 + font.lineHeight) >> 1), 20);
				} else {
					font.draw(gr, GameScreen.strings[promptIdx],
						(240 - font.stringWidth(GameScreen.strings[promptIdx])) >> 1,
						(320 - font.lineHeight) >> 1, 20);

					if (promptIdx == 64) {
						font.draw(gr, GameScreen.strings[66], 0,
							320 - ((34 + font.lineHeight) >> 1), 20);
					}
				}

				font.draw(gr, GameScreen.strings[23],
					240 - font.stringWidth(GameScreen.strings[23]),
					320 - ((34 + font.lineHeight) >> 1), 20);
				return;
			}

			if (!textMode) {
				drawTitle(gr, true);

				// Draws only the visible window of rows; itemAnim has 20 entries indexed by row.
				for (int row = scrollOffset; row < visibleRows + scrollOffset; row++) {
					String label = itemLabels[row];

					if (itemFlags[row] != 0) {
						switch (itemFlags[row]) {
							case 1:
								// Volume is shown as a percent only when it is nonzero and sound
								// is on, otherwise as string 12.
								String volumeText = new StringBuffer()
									.append(PowerLevel.volume != 0 && GameScreen.soundOn ? new StringBuffer().append(PowerLevel.volume).append("%").toString() : GameScreen.strings[12])
									.toString();
								label = new StringBuffer().append(label).append(" ").append(volumeText).toString();
								break;
							case 2:
								label = new StringBuffer().append(label).append(" ")
									.append(GameScreen.vibrationOn ? GameScreen.strings[11] : GameScreen.strings[12])
									.toString();
								break;
							case 3:
								label = new StringBuffer().append(label).append(" ")
									.append(!GameScreen.musicOn ? GameScreen.strings[45] : GameScreen.strings[46])
									.toString();
								break;
							case 4:
								label = new StringBuffer().append(label).append(" ").append(GameScreen.turnSpeed).toString();
								break;
							case 5:
								label = new StringBuffer().append(label).append(" ")
									.append(GameScreen.gameOver ? GameScreen.strings[11] : GameScreen.strings[12])
									.toString();
								break;
							case 6:
								label = new StringBuffer().append(label).append(" ")
									.append(GameScreen.smoothTurning ? GameScreen.strings[11] : GameScreen.strings[12])
									.toString();
								break;
							case 8:
								label = new StringBuffer().append(label).append(" ")
									.append(GameScreen.autoAim ? GameScreen.strings[11] : GameScreen.strings[12])
									.toString();
								break;
							case 9:
								label = new StringBuffer().append(label).append(" ")
									.append(GameScreen.keyLayout == 0 ? "A" : "B").toString();
								break;
						}

						if (screenState == 26) {
							// Flags on this state are 20 + unit, so a flag of 23 shows unit 3.
							label = new StringBuffer().append(label).append(" ").append(itemFlags[row] - 20).toString();
						}

						// Only the middle entry of state 27 has a nonzero flag, so only that row
						// gets the unit's on/off value.
						if (screenState == 27 && itemFlags[row] != 0) {
							int unitCount = Battle.turretRecords.length / 5;
							for (int u = 0; u < unitCount; u++) {
								// Battle.turretRecords is read as records of 5 bytes: byte 0 is the unit id
								// and byte 4 is an on/off value.
								if (Battle.turretRecords[u * 5] == itemFlags[row] - 20) {
									label = new StringBuffer().append(label).append(" ").append(
										Battle.turretRecords[u * 5 + 4] == 1 ? GameScreen.strings[11] : GameScreen.strings[12]
									).toString();
								}
							}
						}
					}

						int stripeOffset = 0;
						// The selected row gets stripes and a 10 pixel shift of its box to the
						// right, and its slide counter rises toward 8; other rows fall back toward
						// 0.
						if (row == cursorIndex) {
							stripeOffset = 10;
							drawStripes(gr, listTop + (cursorIndex - scrollOffset) * rowHeight);
						if (itemAnim[row] < 8) {
							itemAnim[row]++;
						}
					} else {
						if (itemAnim[row] > 0) {
							itemAnim[row]--;
						}
					}

					gr.setColor(48698);
					gr.fillRect(0, listTop + (row - scrollOffset) * rowHeight + textInset,
						stripeOffset + 180, itemHeight);

					gr.setColor(0);
					gr.fillRect(stripeOffset + 10,
						listTop + (row - scrollOffset) * rowHeight + textInset + 1,
						170, itemHeight - 2);

					int accentY = listTop + (row - scrollOffset) * rowHeight + textInset + itemHeight;
					int accentX = stripeOffset + 180;

					gr.setColor(48698);
					gr.drawLine(accentX, accentY - 1,
						accentX + (itemHeight >> 1), accentY - (itemHeight >> 1) - 1);
					gr.drawRect(accentX, listTop + (row - scrollOffset) * rowHeight + textInset,
						itemHeight >> 1, itemHeight >> 1);
					gr.fillRect(0, 34, 240, 1);
					gr.fillRect(0, 286, 240, 1);

					gr.setColor(0);
					gr.fillRect(accentX,
						listTop + (row - scrollOffset) * rowHeight + textInset + 1,
						itemHeight >> 1, (itemHeight >> 1) - 2);

					drawWedge(gr, accentX, accentY - (itemHeight >> 1) - 1, (itemHeight >> 1) + 1);

					// Slides from x 20 at counter 0 to the centred x at counter 8. For a label 100
					// pixels wide, centred x is 70, so counter 4 gives 20 + (50 * 4 >> 3) = 45.
					int textX = 20 + ((((240 - font.stringWidth(label)) >> 1) - 20) * itemAnim[row] >> 3);
					font.draw(gr, label, textX,
						listTop + (row - scrollOffset) * rowHeight + textY, 20);
				}

				// Right soft key label: string 10 on the main menu, string 3 on state 2, string 23
				// elsewhere, and none on state 29.
				int softKeyIdx = 23;
				if (screenState == 1) {
					softKeyIdx = 10;
				}
				if (screenState == 2) {
					softKeyIdx = 3;
				}
				if (screenState != 29) {
					font.draw(gr, GameScreen.strings[softKeyIdx],
						240 - font.stringWidth(GameScreen.strings[softKeyIdx]) - 1,
						320 - ((34 + font.lineHeight) >> 1), 20);
				}

				int scrollX = GameScreen.screenCenterX - 5;
				// Up and down arrows appear only when rows are hidden above or below the window.
				if (scrollOffset > 0) {
					gr.fillTriangle(scrollX, listTop, scrollX + 10, listTop,
						scrollX + 5, listTop - 10);
				}

				if (visibleRows + scrollOffset < itemCount) {
					gr.fillTriangle(scrollX, 320 - listTop, scrollX + 10, 320 - listTop,
						scrollX + 5, 320 - listTop + 10);
				}
			} else {
				drawList(gr);
			}
		}
	}

	/**
	 * Highlights one row by drawing every second scanline across its rowHeight.
	 */
	private static void drawStripes(Graphics g, int y) {
		g.setColor(26112);

		for (int i = 0; i < rowHeight; i++) {
			if ((i & 1) == 0) {
				g.drawLine(0, y, 240, y);
			}
			y++;
		}
	}

	/**
	 * Draws a 27 pixel square icon in the bottom right corner, with its corner pixels blacked out
	 * and a black square crossed by two vertical lines and one horizontal line.
	 */
	static void drawSoftKeyIcon(Graphics gr, int unused1, int unused2, int unused3, int unused4) {
		gr.setColor(48698);
		gr.fillRect(212, 290, 27, 27);

		gr.setColor(27937);
		gr.drawRect(212, 290, 27, 27);

		gr.setColor(0);
		gr.fillRect(212, 290, 1, 1);
		gr.fillRect(239, 290, 1, 1);
		gr.fillRect(212, 317, 1, 1);
		gr.fillRect(239, 317, 1, 1);
		gr.fillRect(216, 294, 19, 19);

		gr.setColor(48698);
		gr.fillRect(222, 294, 1, 19);
		gr.fillRect(228, 294, 1, 19);
		gr.fillRect(216, 298, 19, 1);
	}

	/**
	 * Text mode view: scanlines over the list area, the wrapped lines, a scrollbar at x 233, and a
	 * header box that drawTitle fills with the title.
	 */
	private static void drawList(Graphics gr) {
		gr.setColor(0);

		for (int y = 0; y < 252; y += 2) {
			gr.fillRect(0, y + 34, 240, 1);
		}

		for (int row = scrollOffset; row < visibleRows + scrollOffset; row++) {
			// A line that starts with '|' is drawn centred without its first character; other
			// lines start at x 10.
			if (itemLabels[row].length() > 0 && itemLabels[row].charAt(0) == '|') {
				font.draw(gr, itemLabels[row], 1, itemLabels[row].length() - 1,
					(240 - font.stringWidth(itemLabels[row])) >> 1,
					listTop + (row - scrollOffset) * rowHeight + textY, 20);
			} else {
				font.draw(gr, itemLabels[row], 10,
					listTop + (row - scrollOffset) * rowHeight + textY, 20);
			}
		}

		int trackHeight = visibleRows * rowHeight;
		// scrollRange is zero when every line fits; the thumb then fills the track from its top.
		int scrollRange = itemCount - visibleRows;
		// Requires at least one line. Example: 10 visible rows of 20 pixels give a 200 pixel
		// track; with 40 lines the thumb is 50 pixels, and scrollOffset 15 of a range of 30 puts
		// it 15 * 150 / 30 = 75 pixels down.
		int thumbHeight = (visibleRows * trackHeight) / itemCount;
		int thumbY = listTop + (scrollRange == 0 ? 0 : scrollOffset * (trackHeight - thumbHeight) / scrollRange);

		gr.setColor(30464);
		gr.fillRect(233, listTop, 5, 320 - (listTop << 1));

		gr.setColor(65280);
		gr.fillRect(233, thumbY, 5, thumbHeight);

		gr.setColor(48698);
		gr.fillRect(0, textY, 190, itemHeight);

		gr.setColor(0);
		gr.fillRect(20, 1 + textY, 170, itemHeight - 2);

		int accentY = itemHeight + textY;

		gr.setColor(48698);
		gr.drawLine(190, accentY - 1, 190 + (itemHeight >> 1),
			accentY - (itemHeight >> 1) - 1);
		gr.drawRect(190, textY, itemHeight >> 1, itemHeight >> 1);

		gr.setColor(0);
		gr.fillRect(190, 1 + textY, itemHeight >> 1, (itemHeight >> 1) - 2);

		drawWedge(gr, 190, accentY - (itemHeight >> 1) - 1, (itemHeight >> 1) + 1);

		gr.setColor(48698);
		gr.fillRect(0, 34, 240, 1);
		gr.fillRect(0, 286, 240, 1);

		font.draw(gr, GameScreen.strings[23],
			240 - font.stringWidth(GameScreen.strings[23]) - 1,
			320 - ((34 + font.lineHeight) >> 1), 20);

		drawTitle(gr, false);
	}

	/**
	 * Three slots, each three quarters of rowHeight tall; rowHeight 28 gives slots of 14 + 7 = 21
	 * pixels. Its labels are strings 14, 27 and 28, the same strings layoutItems measures for
	 * maxLabelWidth.
	 */
	static void drawSidePanel(Graphics gr) {
		int iconH = (rowHeight >> 1) + (rowHeight >> 2);

		gr.setColor(0);
		gr.fillRect(0, 34, maxLabelWidth, iconH * 3);

		gr.setColor(65280);
		gr.drawRect(0, 34 + iconH * selectedSlot, maxLabelWidth, iconH);

		gr.setColor(21760);
		gr.fillRect(2, 36 + iconH * selectedSlot, maxLabelWidth - 3, iconH - 3);

		int labelY = (iconH - labelHeight) >> 1;
		labelY += 34;

		font.draw(gr, GameScreen.strings[14],
			(maxLabelWidth - font.stringWidth(GameScreen.strings[14])) >> 1,
			labelY, 20);

		labelY += iconH;
		font.draw(gr, GameScreen.strings[27],
			(maxLabelWidth - font.stringWidth(GameScreen.strings[27])) >> 1,
			labelY, 20);

		labelY += iconH;
		font.draw(gr, GameScreen.strings[28],
			(maxLabelWidth - font.stringWidth(GameScreen.strings[28])) >> 1,
			labelY, 20);
	}

	/**
	 * Expects loadResources to have filled spriteFrames and spriteSheet.
	 */
	public static final void drawSprite(
		Graphics gr,
		int index,
		int x,
		int y
	) {
		x += spriteFrames[index][4];
		y += spriteFrames[index][5];

		// Each spriteFrames entry is 6 bytes: source x and y in the sheet (read unsigned), width,
		// height, and signed x and y draw offsets. The clip limits drawing to that frame, and it
		// is reset to the full 240x320 screen afterwards.
		gr.setClip(x, y, spriteFrames[index][2], spriteFrames[index][3]);
		gr.drawImage(spriteSheet,
			x - (spriteFrames[index][0] & 255),
			y - (spriteFrames[index][1] & 255), 20);
		gr.setClip(0, 0, 240, 320);
	}

	/**
	 * Types the pages of Battle.texts one character per call, then one line at a time, waiting
	 * delayTicks frames between steps. lineCount, charIndex, firstLine, pageIndex and delayTicks
	 * hold its progress between frames.
	 */
	static final void drawScrollingText(Graphics gr) {
		if (!showScrollingText) {
			return;
		}

		String[] currentPage = Battle.texts[pageIndex];
		int visibleLines = lineCount;
		// Lines that fit in the 51 pixel text window; with lineHeight 12 this is 4, so at most 3
		// completed lines are drawn above the line being typed.
		int pageHeight = (43 + 8) / font.lineHeight;

		if (visibleLines > pageHeight - 1) {
			visibleLines = pageHeight - 1;
		}

		for (int i = 0; i < visibleLines; i++) {
			font.draw(gr, currentPage[i + firstLine],
				0, 269 + font.lineHeight * i, 20);
		}

		// Once the whole page is typed, wait out delayTicks and then advance to the next page. The
		// last page stays.
		if (lineCount >= currentPage.length) {
			if (delayTicks != 0) {
				delayTicks--;
				return;
			}
			if (Battle.texts.length - 1 > pageIndex) {
				pageIndex++;
				lineCount = 0;
				charIndex = 0;
				delayTicks = 5;
				firstLine = 0;
			}
		} else {
			// Each call shows one more character of the current line.
			charIndex++;

			if (currentPage[lineCount].length() <= charIndex) {
				if (delayTicks != 0) {
					delayTicks--;
				} else {
					delayTicks = 5;
					if (Battle.texts.length - 1 == pageIndex) {
						// The last page waits 15 frames after a line instead of 5.
						delayTicks = 15;
					}
					charIndex = 0;

					if (visibleLines < pageHeight - 1) {
						for (int i = 0; i < visibleLines + 1; i++) {
							font.draw(gr, currentPage[i],
								0, 269 + font.lineHeight * i, 20);
						}
					}

					lineCount++;
					// After the window is full, each new line scrolls the view down by one line
					// through firstLine.
					if (lineCount >= pageHeight) {
						firstLine++;
					}
					return;
				}
			}

			// The partly typed line is drawn under the completed lines.
			font.draw(gr, currentPage[lineCount],
				0, charIndex, 0, 269 + font.lineHeight * visibleLines, 20);
		}
	}

	/**
	 * With fillBg the title is centred in a black 34 pixel bar at the top; without it the title
	 * goes inside the header box drawn by drawList at textY.
	 */
	private static void drawTitle(
		Graphics g,
		boolean fillBg
	) {
		if (fillBg) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 34);
		}

		if (titleIndex >= 0) {
			String title;

			if (screenState == 27) {
				title = new StringBuffer().append(GameScreen.strings[57]).append(" ").append(titleIndex - 20).toString();
			} else if (screenState == 25) {
				title = new StringBuffer().append(GameScreen.strings[56]).append(" ").append(titleIndex).toString();
			} else {
				title = GameScreen.strings[titleIndex];
			}

			font.draw(g, title,
				(240 - font.stringWidth(title)) >> 1,
				fillBg ? (34 - font.height()) >> 1 : textY + ((itemHeight - font.lineHeight) >> 1),
				20);
		}
	}

	/**
	 * Draws a 27 pixel square icon in the bottom left corner, with its corner pixels blacked out
	 * and a black cross inside.
	 */
	static void drawBackIcon(Graphics gr, int unused1, int unused2, int unused3, int unused4) {
		gr.setColor(48698);
		gr.fillRect(1, 290, 27, 27);

		gr.setColor(27937);
		gr.drawRect(1, 290, 27, 27);

		gr.setColor(0);
		gr.fillRect(1, 290, 1, 1);
		gr.fillRect(28, 290, 1, 1);
		gr.fillRect(1, 317, 1, 1);
		gr.fillRect(28, 317, 1, 1);
		gr.fillRect(12, 295, 6, 18);
		gr.fillRect(6, 301, 18, 6);
	}

	/**
	 * Draws rows from maxWidth - 1 pixels wide down to 0, one per line, forming a wedge; maxWidth
	 * 4 gives rows of 3, 2, 1 and 0 pixels.
	 */
	private static void drawWedge(
		Graphics gr,
		int x,
		int y,
		int maxWidth
	) {
		for (int i = maxWidth - 1; i >= 0; i--) {
			gr.fillRect(x, y, i, 1);
			y++;
		}
	}

	/**
	 * Clears the known host, marks the dialog open so state 22 shows prompt 63, and asks the link
	 * to look for a host.
	 */
	private static void searchForHost() {
		GameScreen.link.hostName = null;
		DialogState.hostName = null;
		DialogState.hosting = false;
		DialogState.open = true;
		GameScreen.link.findHost = true;
		GameScreen.link.send();
	}

	/**
	 * Tries, in order: the host prompt (22), the level end (19), name entry (18), the text
	 * screens, the scrolling text (10), then the settings flag of the selected item, and finally
	 * its action code. Settings flags from 1 to 9 return at once; flags -3, -2 and -1 and other
	 * values go on to the action.
	 */
	static void handleSelect() {
		pendingDirection = 1;

		if (screenState == 22) {
			if (!DialogState.open) {
				if (DialogState.hostName == null) {
					searchForHost();
				} else {
					DialogState.hosting = false;
					DialogState.open = true;
					GameScreen.link.findHost = false;
					GameScreen.link.status = 0;
					GameScreen.link.send();

					boolean gotResponse = false;
					// Polls about every 7 ms until the link's status becomes 1 (success) or -1
					// (failure). This blocks the caller and never times out.
					do {
						try {
							Thread.sleep(7L);
						} catch (Exception ex) {
						}
						if (GameScreen.link.status == 1) {
							gotResponse = true;
							break;
						}
					} while (GameScreen.link.status != -1);

					if (gotResponse) {
						Battle.demoMode = true;
						loadScreenShown = true;
						loadProgress = 0;
						Battle.initGame(1);
						loadScreenShown = false;
						screenState = 2;
						GameScreen.worldPaused = false;
						menuShown = false;
					}
				}
				return;
			}
			return;
		}

		if (screenState == 19) {
			// With more than one unit the level is reloaded and play resumes; otherwise the main
			// menu is shown.
			if (Battle.units.length != 1) {
				screenState = 2;
				GameScreen.worldPaused = false;
				menuShown = false;
				Battle.loadLevel(GameScreen.currentLevel);
				return;
			}
			screenState = 1;
			return;
		}

		if (screenState == 18) {
			// Cell 29 deletes the last character and the other cells add one: 0 to 25 give 'a' to
			// 'z' (cell 2 gives 'c'), 26 a space, 27 '(' and 28 ')'. Appending stops at 10
			// characters.
			if (cursorIndex == 29) {
				if (nameInput.length() != 0 && nameInput != "") {
					nameInput = nameInput.substring(0, nameInput.length() - 1);
				}
				return;
			}

			if (nameInput.length() <= 9) {
				char c = (char) (97 + cursorIndex);

				if (cursorIndex == 26) {
					c = ' ';
				}
				if (cursorIndex == 27) {
					c = '(';
				}
				if (cursorIndex == 28) {
					c = ')';
				}

				nameInput = new StringBuffer().append(nameInput).append(c).toString();
			}
			return;
		}

		if (textMode) {
			// codes typed on this screen toggle hidden flags
			if (inputEnabled && screenState == 15) {
				// charAt(0..4) needs at least 5 characters; a shorter input matches no code.
				if (inputText != null && inputText.length() >= 5) {
					if (inputText.charAt(0) == '#' && inputText.charAt(1) == '2' &&
						inputText.charAt(2) == '2' && inputText.charAt(3) == '2' &&
						inputText.charAt(4) == '5') {
						allMissionsUnlocked = !allMissionsUnlocked;
					}

					if (inputText.charAt(0) == '#' && inputText.charAt(1) == '7' &&
						inputText.charAt(2) == '7' && inputText.charAt(3) == '7' &&
						inputText.charAt(4) == '5') {
						debugFlag1 = !debugFlag1;
					}

					if (inputText.charAt(0) == '#' && inputText.charAt(1) == '8' &&
						inputText.charAt(2) == '8' && inputText.charAt(3) == '8' &&
						inputText.charAt(4) == '5') {
						cheatMode = !cheatMode;
					}
				}
			}

			handleBack();
			return;
		}

		if (screenState == 10) {
			togglePause();
			return;
		}

		if (itemFlags[cursorIndex] != 0 && itemActions[cursorIndex] != 10) {
			switch (itemFlags[cursorIndex]) {
				case -3:
					GameScreen.running = false;
					break;

				case -2:
					GameScreen.soundOn = true;
					GameScreen.playMenuMusic();
					PowerLevel.volume = 60;
					break;

				case -1:
					GameScreen.soundOn = false;
					PowerLevel.volume = 0;
					break;

				case 1:
					adjustRight();
					return;

				case 2:
					GameScreen.vibrationOn = !GameScreen.vibrationOn;
					if (GameScreen.vibrationOn) {
						GameScreen.vibrateIfEnabled();
					}
					return;

				case 3:
					GameScreen.musicOn = !GameScreen.musicOn;
					return;

				case 4:
					// turnSpeed cycles from 0 to maxTurnSpeed inclusive.
					++GameScreen.turnSpeed;
					if (GameScreen.turnSpeed > GameScreen.maxTurnSpeed) {
						GameScreen.turnSpeed = 0;
					}
					return;

				case 5:
					GameScreen.gameOver = !GameScreen.gameOver;
					return;

				case 6:
					GameScreen.smoothTurning = !GameScreen.smoothTurning;
					return;

				case 7:
					// Here cursorIndex itself is used as the turretRecords record index.
					if (Battle.turretRecords[cursorIndex * 5 + 4] == 1) {
						Battle.turretRecords[cursorIndex * 5 + 4] = 0;
					} else {
						Battle.turretRecords[cursorIndex * 5 + 4] = 1;
					}
					return;

				case 8:
					GameScreen.autoAim = !GameScreen.autoAim;
					return;

				case 9:
					++GameScreen.keyLayout;
					if (GameScreen.keyLayout >= 2) {
						GameScreen.keyLayout = 0;
					}
					return;

				default:
					break;
			}

			// On state 27 the unit flag toggles the matching turret record and returns; if no
			// record matches, the item's action runs instead.
			if (screenState == 27 && itemFlags[cursorIndex] != 0) {
				int unitCount = Battle.turretRecords.length / 5;
				for (int u = 0; u < unitCount; u++) {
					if (Battle.turretRecords[u * 5] == itemFlags[cursorIndex] - 20) {
						if (Battle.turretRecords[u * 5 + 4] == 1) {
							Battle.turretRecords[u * 5 + 4] = 0;
						} else {
							Battle.turretRecords[u * 5 + 4] = 1;
						}
						return;
					}
				}
			}
		}

		switch (itemActions[cursorIndex]) {
			case 0:
				screenState = 1;
				break;

			case 1:
				screenState = 5;
				break;

			case 2:
				screenState = 3;
				break;

			case 3:
				screenState = 2;
				break;

			case 4:
				screenState = 14;
				break;

			case 5:
				screenState = 15;
				inputText = "";
				break;

			case 6:
				togglePause();
				break;

			case 7:
				screenState = 4;
				break;

			case 9: {
				// Picks the level: flag 120 continues from the saved currentLevel, flags 100 to
				// 111 use the list position (cursor 2 gives level 3), and flags 10 to 12 set the
				// difficulty and start level 1. It then shows the loading screen and waits for a
				// key before play resumes in state 2.
				int level = 1;
				Battle.lastEventId = 0;

				if (itemFlags[cursorIndex] == 120) {
					Battle.loadSettings(false, false);
					level = GameScreen.currentLevel;
				}

				if (itemFlags[cursorIndex] >= 100 && itemFlags[cursorIndex] != 120) {
					GameScreen.currentLevel = (byte) (level = cursorIndex + 1);
					Battle.loadSettings(true, false);
				}

				if (itemFlags[cursorIndex] <= 12 && itemFlags[cursorIndex] >= 10) {
					Language.difficulty = (byte) (itemFlags[cursorIndex] - 11);
					Battle.clearWeapons();
				}

				GameScreen.currentLevel = (byte) level;
				loadScreenShown = true;
				loadProgress = 0;
				Battle.initGame(level);
				runWaitLoop();
				loadScreenShown = false;
				screenState = 2;
				GameScreen.worldPaused = false;
				menuShown = false;
				break;
			}

			case 10:
				// A negative argument makes enterState end on the main menu.
				enterState((byte) -1);
				break;

			case 11:
				GameScreen.running = false;
				break;

			case 12:
				screenState = 6;
				break;

			case 13:
				screenState = 7;
				break;

			case 14:
				screenState = 8;
				break;

			case 15:
				screenState = 9;
				break;

			case 16:
				// Zeroes every entry of ResourceLoader.data, marks it dirty and reloads, then
				// shows state 16.
				screenState = 16;
				for (int k = 0; k < ResourceLoader.data.length; k++) {
					ResourceLoader.data[k] = 0;
				}
				ResourceLoader.dirty = true;
				ResourceLoader.load();
				break;

			case 17:
				// Without a session the current level is reloaded; in a session only the host
				// queues command 1.
				if (!Battle.demoMode) {
					loadScreenShown = true;
					loadProgress = 0;
					Battle.loadLevel(GameScreen.currentLevel);
					loadScreenShown = false;
					GameScreen.worldPaused = false;
					menuShown = false;
				} else if (DialogState.hosting) {
					GameScreen.pendingCommand = 1;
				}
				break;

			case 35:
				GameScreen.pendingInit = false;
				InputHandler.reset();
				break;

			case 18:
				Battle.clearWeapons();
				Language.difficulty = 1;
				loadScreenShown = true;
				loadProgress = 0;
				Battle.initGame(1);
				loadScreenShown = false;
				screenState = 2;
				GameScreen.worldPaused = false;
				menuShown = false;
				break;

			case 19:
				screenState = 19;
				break;

			case 20:
				menuShown = false;
				GameScreen.currentLevel = -1;
				break;

			case 21:
				screenState = 20;
				break;

			case 22:
				// Starts a session as host and begins level 1 at once.
				DialogState.hosting = true;
				GameScreen.link.send();
				Battle.demoMode = true;
				loadScreenShown = true;
				loadProgress = 0;
				Battle.initGame(1);
				loadScreenShown = false;
				screenState = 2;
				GameScreen.worldPaused = false;
				menuShown = false;
				break;

			case 23:
				screenState = 22;
				searchForHost();
				break;

			case 24:
				screenState = 26;
				break;

			case 25:
				screenState = 27;
				break;

			case 27:
				screenState = 25;
				break;

			case 28:
				// Takes the unit chosen on state 26, whose flag is held in titleIndex, as the
				// camera and deactivates its actor; togglePause on state 27 reverses this.
				menuShown = false;
				GameScreen.worldPaused = false;
				Battle.cameraSlot = (byte) (titleIndex - 20);
				Battle.actors[Battle.cameraSlot].active = false;
				break;

			case 29:
				GameScreen.inMiniGame = true;
				Campaign.stage = 0;
				Campaign.startRows = 3;
				Campaign.start();
				Campaign.gunColumn = 0;
				break;

			case 30:
				screenState = 28;
				break;

			case 31:
				enterState((byte) 15);
				break;

			case 32:
				screenState = 30;
				break;

			case 33:
				GameScreen.clearImage();
				break;

			case 34:
				GameScreen.clearOverlay();
				break;
		}
	}

	/**
	 * Toggles worldPaused and menuShown together, so they must stay in step. On state 27
	 * this reactivates the unit taken in action 28 and clears Battle.cameraSlot.
	 */
	private static void togglePause() {
		// Toggles only on states 2 and 25.
		if (screenState == 2 || screenState == 25) {
			GameScreen.worldPaused = !GameScreen.worldPaused;
			menuShown = !menuShown;
		}

		// On state 27 this only runs when the world is not paused, and then it pauses.
		if (screenState == 27 && !GameScreen.worldPaused) {
			GameScreen.worldPaused = !GameScreen.worldPaused;
			menuShown = !menuShown;
			Battle.actors[Battle.cameraSlot].active = true;
			Battle.cameraSlot = -1;
		}
	}

	static void handleBack() {
		// Back is ignored on state 29.
		if (screenState == 29) {
			return;
		}

		if (ScriptRunner.running) {
			ScriptRunner.runLoop();
			return;
		}

		// togglePause runs before the state change, so backing out of states 2, 25 or 27 also flips
		// the session.
		togglePause();

		// Back from the main menu (1) goes to state 8, whose entries return to state 1 or stop the
		// game. States not listed keep their value.
		switch (screenState) {
			case 0:
			case 3:
			case 4:
			case 5:
			case 8:
			case 14:
			case 15:
			case 20:
			case 30:
				screenState = 1;
				break;

			case 1:
				screenState = 8;
				break;

			case 6:
			case 7:
			case 25:
				screenState = 2;
				break;

			case 22:
				screenState = 20;
				break;

			case 26:
			case 28:
				screenState = 25;
				break;

			case 27:
				screenState = 26;
				break;
		}
	}

	/**
	 * Loads once. Bytes are grouped six per frame and any trailing bytes are ignored. On any
	 * failure both fields stay null, so the next call tries again.
	 */
	public static final void loadResources() {
		if (spriteFrames != null || spriteSheet != null) {
			return;
		}

		try {
			byte[] data = ResourceLoader.instance.readBytes("ccc", -1);
			spriteFrames = new byte[data.length / 6][6];
			int dataLen = data.length / 6;

			for (int i = 0; i < dataLen; i++) {
				int base = i * 6;
				for (int j = 0; j < 6; j++) {
					spriteFrames[i][j] = data[base + j];
				}
			}

			spriteSheet = ResourceLoader.loadImage("ccu");
		} catch (Exception ex) {
			spriteSheet = null;
			spriteFrames = null;
		}
	}

	static final void layoutItems() {
		// Made once with 20 entries and kept across rebuilds.
		if (itemAnim == null) {
			itemAnim = new byte[20];
		}

		if (!textMode) {
			maxLabelWidth = (byte) font.stringWidth(GameScreen.strings[5]);
			maxLabelWidth = (byte) Math.max(font.stringWidth(GameScreen.strings[14]), maxLabelWidth);
			maxLabelWidth = (byte) Math.max(font.stringWidth(GameScreen.strings[27]), maxLabelWidth);
			maxLabelWidth = (byte) Math.max(font.stringWidth(GameScreen.strings[28]), maxLabelWidth);
			maxLabelWidth = (byte) (maxLabelWidth + 5);

			centerY = 160;
			listAreaHeight = 208;
			// Example with font height 14: rowHeight 34, itemHeight 24, textY 10 and textInset 5.
			// 208 / 34 gives 6 visible rows, so listTop is 160 - (204 >> 1) = 58.
			rowHeight = (short) (font.height() + 20);
			itemHeight = (short) (font.height() + 10);
			textY = (short) ((rowHeight - font.height()) >> 1);
			textInset = (short) ((rowHeight - itemHeight) >> 1);
			visibleRows = listAreaHeight / rowHeight;

			if (visibleRows > itemCount) {
				visibleRows = itemCount;
			}

			listTop = (short) (centerY - ((visibleRows * rowHeight) >> 1));
		} else {
			centerY = 160;
			listAreaHeight = 230;
			// Text lines are packed tighter; font height 14 gives rows of 18 and 230 / 18 = 12
			// lines.
			rowHeight = (short) (font.height() + 4);
			textY = (short) (rowHeight - font.height() >> 1);
			visibleRows = listAreaHeight / rowHeight;

			if (visibleRows > itemCount) {
				visibleRows = itemCount;
			}

			listTop = (short) (centerY - ((visibleRows * rowHeight) >> 1));
		}
	}

	/**
	 * Throttles held movement keys. The first call passes and sets a count of 13, then calls
	 * return false as it falls to 10, after which every call passes until repeatDelay is reset
	 * elsewhere.
	 */
	private static boolean tickDelay() {
		if (GameScreen.repeatDelay <= 0) {
			GameScreen.repeatDelay = 13;
		} else if (GameScreen.repeatDelay != 10) {
			GameScreen.repeatDelay--;
			return false;
		}
		return true;
	}

	static final void moveDown() {
		if (!tickDelay()) {
			return;
		}

		// The name grid is six cells wide, so down moves 6; from 25 it would reach 31, past cell
		// 29, so the cursor stays at 25.
		if (screenState == 18) {
			cursorIndex += 6;
			if (cursorIndex > 29) {
				cursorIndex -= 6;
			}
			return;
		}

		if (screenState == 10) {
			scrollOffset++;
			return;
		}

		// The cursor wraps from the last item to the top and the window follows it down one row at
		// a time.
		if (!textMode) {
			cursorIndex++;
			if (cursorIndex >= itemCount) {
				cursorIndex = 0;
				scrollOffset = 0;
			}
			if (cursorIndex >= visibleRows + scrollOffset) {
				scrollOffset++;
			}
		} else if (visibleRows < itemCount) {
			if (visibleRows + scrollOffset < itemCount) {
				scrollOffset++;
			}
		}
	}

	static final void adjustLeft() {
		if (screenState == 18) {
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = 0;
			}
			return;
		}

		if (itemFlags == null || itemFlags.length == 0) {
			return;
		}

		// Volume goes down in steps of 10. Reaching 0 switches sound off, and pressing left at 0
		// jumps to 100 with sound on.
		if (itemFlags[cursorIndex] == 1) {
			if (PowerLevel.volume != 0) {
				PowerLevel.volume -= 10;
				if (PowerLevel.volume == 0) {
					GameScreen.soundOn = false;
					GameScreen.stopSound();
				}
				PowerLevel.applyVolume();
			} else {
				GameScreen.soundOn = true;
				GameScreen.playMenuMusic();
				PowerLevel.volume = 100;
				PowerLevel.applyVolume();
			}
		}

		if (itemFlags[cursorIndex] == 2) {
			GameScreen.vibrationOn = !GameScreen.vibrationOn;
		}

		if (itemFlags[cursorIndex] == 3) {
			GameScreen.musicOn = !GameScreen.musicOn;
		}

		// turnSpeed wraps from 0 to maxTurnSpeed.
		if (itemFlags[cursorIndex] == 4) {
			GameScreen.turnSpeed--;
			if (GameScreen.turnSpeed < 0) {
				GameScreen.turnSpeed = GameScreen.maxTurnSpeed;
			}
		}
	}

	static final void adjustRight() {
		if (screenState == 18) {
			cursorIndex++;
			if (cursorIndex > 29) {
				cursorIndex = 29;
			}
			return;
		}

		if (itemFlags == null || itemFlags.length == 0) {
			return;
		}

		// Volume goes up in steps of 10. The step from 0 to 10 switches sound on, and pressing
		// right at 100 wraps to 0 with sound off.
		if (itemFlags[cursorIndex] == 1) {
			if (PowerLevel.volume != 100) {
				PowerLevel.volume += 10;
				if (PowerLevel.volume == 10) {
					GameScreen.soundOn = true;
					GameScreen.playMenuMusic();
				}
				PowerLevel.applyVolume();
			} else {
				GameScreen.soundOn = false;
				PowerLevel.volume = 0;
				PowerLevel.applyVolume();
				GameScreen.stopSound();
			}
		}

		if (itemFlags[cursorIndex] == 2) {
			GameScreen.vibrationOn = !GameScreen.vibrationOn;
		}

		if (itemFlags[cursorIndex] == 3) {
			GameScreen.musicOn = !GameScreen.musicOn;
		}

		if (itemFlags[cursorIndex] == 4) {
			GameScreen.turnSpeed++;
			if (GameScreen.turnSpeed > GameScreen.maxTurnSpeed) {
				GameScreen.turnSpeed = 0;
			}
		}
	}

	static final void moveUp() {
		if (!tickDelay()) {
			return;
		}

		// Up moves 6 cells back in the name grid and stays put if that would go below 0.
		if (screenState == 18) {
			cursorIndex -= 6;
			if (cursorIndex < 0) {
				cursorIndex += 6;
			}
			return;
		}

		if (screenState == 10) {
			if (scrollOffset > 0) {
				scrollOffset--;
			}
			return;
		}

		if (!textMode) {
			cursorIndex--;
			// The cursor wraps from the top to the last item and shows the last page; 9 items with
			// 6 visible rows give scrollOffset 3.
			if (cursorIndex < 0) {
				cursorIndex = (short) (itemCount - 1);
				scrollOffset = itemCount - visibleRows;
			}
			if (cursorIndex < scrollOffset) {
				scrollOffset--;
			}
		} else if (scrollOffset > 0) {
			scrollOffset--;
		}
	}

	/**
	 * A negative state returns to the main menu. Any existing save session is cancelled before
	 * Battle.releaseResources.
	 */
	static void enterState(byte state) {
		menuShown = true;
		GameScreen.worldPaused = true;

		if (Battle.demoMode) {
			GameScreen.link.cancel();
			Battle.demoMode = false;
		}

		loadScreenShown = true;
		loadProgress = 0;
		Battle.releaseResources();
		// screenState is set to 1 first and replaced only by a state of 0 or more, then the menu
		// music restarts.
		screenState = 1;
		loadScreenShown = false;

		if (state >= 0) {
			screenState = state;
		}

		GameScreen.stopSound();
		GameScreen.playMenuMusic();
	}

	/**
	 * Wraps the text to 219 pixels, the same width used for the briefing, which keeps the lines
	 * clear of the scrollbar at x 233.
	 */
	private static final String[] loadStrings(String key) {
		String data = ResourceLoader.instance.loadText(key);
		return ResourceLoader.instance.wrapText(data, font, 219, true);
	}
}
