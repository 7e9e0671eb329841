import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus: the running game driven by keys from the title, and the rules of the menu builder
 * (MenuView.rebuildMenu). The builder's rules run first, before the game's own loop owns the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static String joined() throws Exception {
		return String.join(" ", Harness.labels());
	}

	private static void build(int state) {
		MenuView.screenState = (byte) state;
		MenuView.rebuildMenu();
	}

	/** Waits until the game's loop has built screen state and drawn a frame after it. */
	private static void shows(final int state) throws Exception {
		Harness.waitFor(() -> MenuView.screenState == state && (Byte) Harness.menu("previousState") == state, 10000);
		final int frame = GameScreen.elapsed;
		Harness.waitFor(() -> GameScreen.elapsed != frame, 10000);
	}

	/** A text screen holds its whole table, wrapped into lines. */
	private static void assertText(String table) throws Exception {
		assertTrue(Harness.labels().length > 1);
		String text = ResourceLoader.instance.loadText(table);
		assertEquals(text.replaceAll("\\s", ""), joined().replaceAll("\\s", ""));
	}

	// The menu builder: it rebuilds only when the screen changes, and then with the
	// cursor at the top; the main menu's extra entries follow GameScreen.moduleReady and .progress; the
	// unit list (26) names each turret (kind 31), and the screen after it (27) is the chosen one's
	@Test
	public void builderRules() throws Exception {
		Harness.midlet();
		MenuView.font = new FontRenderer();
		GameScreen.strings = new String[70];
		for (int i = 0; i < GameScreen.strings.length; i++) {
			GameScreen.strings[i] = "#" + i;
		}
		try {
			build(1);
			assertEquals("#2 #68 #7 #8 #9 #10", joined());

			MenuView.cursorIndex = 3;
			GameScreen.progress = 2;
			build(1);
			assertEquals(3, MenuView.cursorIndex);
			assertEquals("#2 #68 #7 #8 #9 #10", joined());

			MenuView.scrollOffset = 1;
			build(3);
			assertEquals(0, MenuView.cursorIndex);
			assertEquals(0, MenuView.scrollOffset);

			GameScreen.moduleReady = true;
			build(1);
			assertEquals("#2 #4 #3 #6 #68 #7 #8 #9 #10", joined());

			Battle.actors = new Entity[] {new Entity(), new Entity(), new Entity()};
			Battle.actors[0].type = Battle.actors[2].type = 31;
			Battle.spriteCount = 3;
			build(26);
			assertEquals("#57 #57 #23", joined());
			MenuView.cursorIndex = 1;
			build(27);
			assertEquals(22, Harness.menu("titleIndex"));
		} finally {
			// hands the builder back for the game's own start (its loop builds screen 0 anew)
			GameScreen.moduleReady = false;
			GameScreen.progress = 0;
			MenuView.screenState = 0;
			Battle.actors = null;
			Battle.spriteCount = 0;
		}
	}

	// The menus, driven by keys from the title through the game's own loop
	@Test
	public void menusDrivenByKeys() throws Exception {
		Harness.startGame();
		Harness.waitFor(() -> MenuView.loadProgress > 102 && MenuView.loadProgress < 125, 20000);
		Harness.press(53);
		shows(0); // "Turn on sound?": no / yes
		assertEquals(2, Harness.labels().length);
		Harness.press(53);
		shows(1);

		// the end screen (29, after the last mission), About never opened: its one item opens
		// About (15), whose screen takes a soft key and an arrow key
		MenuView.screenState = 29;
		shows(29);
		Harness.press(53);
		shows(15);
		Harness.press(-2);
		Harness.press(-7);
		shows(1);

		Harness.choose(2); // new game: the difficulty screen
		shows(5);
		Harness.press(-7);
		shows(1);
		Harness.choose(7); // options
		shows(3);
		Harness.press(-7);
		shows(1);

		Harness.choose(8); // help shows the "he" table
		shows(14);
		assertText("he");
		MenuView.render(Image.createImage(240, 320).getGraphics());
		Harness.press(-7);
		shows(1);
		Harness.choose(9); // about shows the "ab" table; '#' and digits typed there are kept, and
		shows(15); // the centre key, which adds no digit, leaves it
		assertText("ab");
		MenuView.render(Image.createImage(240, 320).getGraphics());
		Harness.press(35);
		Harness.press(50);
		Harness.press(-5);
		shows(1);
		assertEquals("#2", MenuView.inputText);

		Harness.choose(10); // exit asks first; "no" (the top item) returns to the menu
		shows(8);
		assertEquals(2, Harness.labels().length);
		Harness.press(53);
		shows(1);
		assertTrue(GameScreen.running);
	}

	// The mission list names each mission as its own level text ("tg" row) does
	@Test
	public void missionListNamesEachMissionAsItsText() throws Exception {
		Harness.startGame();
		GameScreen.progress = 11;
		build(4);
		String[][] texts = ResourceLoader.instance.readStrings("tg", 61);
		for (int k = 0; k < 11; k++) {
			assertTrue(Harness.labels()[k] + " / " + texts[k][0], texts[k][0].startsWith("Mission " + (k + 1) + ": " + Harness.labels()[k] + "."));
		}
	}
}
