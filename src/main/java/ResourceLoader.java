import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Reads the game's resources and texts, and keeps its settings and progress record.
 *
 * Resources are read only through Battle.openResource, which answers null until the splash has
 * ended; before that every resource counts as absent. A name without a leading slash is taken
 * from the root of the archive, so "cu" and "/cu" name the same file.
 *
 * Text files (loadText, readStrings) are UTF-8; a byte order mark at the start is skipped. Lines
 * end with LF; a CR before the LF (or a lone CR) is dropped, and one line end at the very end of
 * the file does not start another line. loadText gives the whole file with its lines joined by
 * '\n'. wrapText turns a text into one string per line, so a strings file holds one string per
 * line, the line number being the string's index (an empty line is an empty string).
 * readStrings reads a table: one row per line, the fields of a row separated by the character
 * whose code the caller gives (61, '=', for "tg"); a line without that character is a row of one
 * field. No escapes: a field cannot hold a line break or the separator.
 *
 * Settings and progress live in data, kept in the record store RECORD_STORE as one record. It is
 * read when this class is first used; sync() writes it back when dirty is set; load() writes it
 * and loads the game's values from it. Layout (index: meaning, value on a first run):
 *   0: music volume 0..100, 60
 *   1: flag read into GameScreen.gameOver (1 = set), 1
 *   2: 1 = GameScreen.inMiniGame off, 0 = on, 1
 *   3: flag read into GameScreen.autoAim (overridden by 21), 1
 *   4..10: unused, 0
 *   11: GameScreen.turnSpeed (turn speed, 0..GameScreen.maxTurnSpeed), 0
 *   12: 1 = music on (GameScreen.musicOff clear), 1
 *   13: 1 = GameScreen.eventFired clear, 0 = set, 1
 *   14: unused, 0
 *   15: 1 = GameScreen.invertY, 0
 *   16: 1 = GameScreen.vibrationOn, 1
 *   17: current level (GameScreen.currentLevel; 0 is read as 1), 1
 *   18: Language difficulty, 0
 *   19: highest level reached (GameScreen.progress, at most 15), 0
 *   20: GameScreen.animation, 0
 *   21: flag read into GameScreen.autoAim, 1
 *   22 + 18 * (level - 1), for levels 1..LEVELS: that level's record of 18 bytes (difficulty,
 *       weapon bit mask, 7 ammo bytes, 7 clip bytes, Battle.weaponCursor, Battle.currentWeapon
 *       (the weapon in hand)), all 0.
 *   The 11 level times (two bytes each, high byte first) follow the current level's record
 *   right after its last byte (over the next levels' records), so the last TIME_BYTES bytes
 *   leave room for them after level LEVELS.
 * These first-run values are what Battle.loadSettings would store for defaults.
 */
final class ResourceLoader {
	/** The record store holding data. */
	private static final String RECORD_STORE = "settings";

	/** Levels that have an 18-byte record in data. */
	private static final int LEVELS = 16;

	/** Room after the last level record for the 11 two-byte level times. */
	private static final int TIME_BYTES = 22;

	/** The settings and progress record; see the class comment for its layout. */
	static byte[] data = new byte[22 + 18 * LEVELS + TIME_BYTES];

	/** Set by callers when data has changed; sync() writes data only while it is set. */
	static boolean dirty;

	/** The shared reader. */
	static final ResourceLoader instance;

	static {
		setFirstRun();
		readRecord();
		instance = new ResourceLoader();
	}

	private ResourceLoader() {
	}

	/** Gives data its first-run values (see the class comment); the other bytes stay as they are. */
	private static void setFirstRun() {
		data[0] = 60;
		data[1] = 1;
		data[2] = 1;
		data[3] = 1;
		data[12] = 1;
		data[13] = 1;
		data[16] = 1;
		data[17] = 1;
		data[21] = 1;
	}

	/**
	 * Writes data (see sync) and loads the game's settings and progress from it through
	 * Battle.loadSettings. A cleared record (byte 17, the current level, is 0; every save writes 1
	 * or more) takes loadSettings' first-run path (GameScreen.firstRun), on data given its first-run
	 * values again, so that a later start reads the same values.
	 */
	static void load() {
		sync();
		if (data[17] == 0) {
			setFirstRun();
			GameScreen.firstRun = true;
		}
		Battle.loadSettings(false, true);
	}

	/**
	 * Copies the stored record over data. Without a stored record (a first run) or if the store
	 * cannot be read, data keeps its first-run values. A shorter record leaves the rest of data as
	 * it is; a longer one is cut to data's length.
	 */
	private static void readRecord() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(RECORD_STORE, false);
			if (store.getNumRecords() > 0) {
				byte[] stored = store.getRecord(1);
				if (stored != null) {
					System.arraycopy(stored, 0, data, 0, Math.min(stored.length, data.length));
				}
			}
		} catch (Exception e) {
		} finally {
			close(store);
		}
	}

	/**
	 * Writes data to the record store if dirty is set, then clears dirty. If writing fails, dirty
	 * stays set so the next call tries again. data itself is left as it is.
	 */
	static synchronized void sync() {
		if (!dirty) {
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(RECORD_STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			dirty = false;
		} catch (Exception e) {
		} finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds a resource name from keys without reading any text from them: a slash, then each key
	 * as a signed decimal number, with '_' between two keys. For example {1953300480} gives
	 * "/1953300480" and {12, -5} gives "/12_-5". Callers append numbers and other decode results
	 * as they are: decode({1869766502}) + 2 is "/18697665022", and decode(a) + 0 + decode(b) is
	 * "/<a>0/<b>", a file inside the folder "<a>0".
	 */
	static String decode(int[] keys) {
		StringBuffer name = new StringBuffer("/");
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				if (i > 0) {
					name.append('_');
				}
				name.append(keys[i]);
			}
		}
		return name.toString();
	}

	/**
	 * Opens a resource through Battle.openResource, or gives null if it is absent or the splash
	 * has not ended.
	 */
	private static InputStream open(String name) {
		if (name == null) {
			return null;
		}
		if (!name.startsWith("/")) {
			name = "/".concat(name);
		}
		try {
			return Battle.openResource(ResourceLoader.class, name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads a resource: all of it when len is negative, otherwise its first len bytes (fewer if it
	 * is shorter). Gives null if the resource is absent or cannot be read.
	 */
	byte[] readBytes(String name, int len) {
		InputStream in = open(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int left = len < 0 ? Integer.MAX_VALUE : len;
			while (left > 0) {
				int n = in.read(buffer, 0, Math.min(buffer.length, left));
				if (n < 0) {
					break;
				}
				out.write(buffer, 0, n);
				left -= n;
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Gives the size of a resource in bytes, or -1 if it is absent.
	 */
	int resourceSize(String name) {
		InputStream in = open(name);
		if (in == null) {
			return -1;
		}
		int size = 0;
		try {
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer, 0, buffer.length)) > 0) {
				size += n;
			}
		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return size;
	}

	/**
	 * Reads a UTF-8 text file and gives its text with the lines joined by '\n' (see the class
	 * comment), or null if the file is absent.
	 */
	String loadText(String name) {
		byte[] bytes = readBytes(name, -1);
		if (bytes == null) {
			return null;
		}
		int start = 0;
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB
				&& (bytes[2] & 0xFF) == 0xBF) {
			start = 3;
		}
		String raw;
		try {
			raw = new String(bytes, start, bytes.length - start, "UTF-8");
		} catch (Exception e) {
			raw = new String(bytes, start, bytes.length - start);
		}
		StringBuffer text = new StringBuffer(raw.length());
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '\r') {
				if (i + 1 < raw.length() && raw.charAt(i + 1) == '\n') {
					continue;
				}
				c = '\n';
			}
			text.append(c);
		}
		int end = text.length();
		if (end > 0 && text.charAt(end - 1) == '\n') {
			text.setLength(end - 1);
		}
		return text.toString();
	}

	/**
	 * Reads a text table: element [row][field] is field number field of line number row, the
	 * fields being separated by the character with code separator. Gives null if the file is
	 * absent.
	 */
	String[][] readStrings(String name, int separator) {
		String text = loadText(name);
		if (text == null) {
			return null;
		}
		String[] lines = split(text, '\n');
		String[][] table = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			table[i] = split(lines[i], (char) separator);
		}
		return table;
	}

	/**
	 * Splits text at every separator; n separators give n + 1 parts, empty ones included.
	 */
	private static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int at;
		while ((at = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, at));
			start = at + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Turns a text into lines: it always breaks at '\n', and when wrap is set and width is
	 * positive it also breaks between words so that each line is at most width pixels wide in
	 * font (a word wider than that is broken between characters). Spaces at a wrap point are
	 * dropped. An empty text line gives an empty string. A null text gives no lines.
	 */
	String[] wrapText(String text, FontRenderer font, int width, boolean wrap) {
		if (text == null) {
			return new String[0];
		}
		String[] paragraphs = split(text, '\n');
		if (!wrap || width <= 0 || font == null) {
			return paragraphs;
		}
		Vector lines = new Vector();
		for (int p = 0; p < paragraphs.length; p++) {
			wrapParagraph(paragraphs[p], font, width, lines);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static void wrapParagraph(String text, FontRenderer font, int width, Vector lines) {
		int length = text.length();
		if (length == 0 || font.stringWidth(text) <= width) {
			lines.addElement(text);
			return;
		}
		int start = 0;
		while (start < length) {
			// Whole words are added while the line still fits.
			int end = start;
			while (end < length) {
				int next = text.indexOf(' ', end + 1);
				if (next < 0) {
					next = length;
				}
				if (font.stringWidth(text.substring(start, next)) > width) {
					break;
				}
				end = next;
			}
			if (end == start) {
				// The first word alone is too wide: it is broken after the last character that
				// fits, keeping at least one character.
				end = start + 1;
				while (end < length && text.charAt(end) != ' '
						&& font.stringWidth(text.substring(start, end + 1)) <= width) {
					end++;
				}
			}
			lines.addElement(text.substring(start, end));
			start = end;
			while (start < length && text.charAt(start) == ' ') {
				start++;
			}
		}
	}

	/**
	 * Reads an image through Battle.openResource. Throws a RuntimeException if it is absent or not
	 * an image the platform can decode; callers catch it and go on without the image.
	 */
	static Image loadImage(String name) {
		InputStream in = open(name);
		if (in == null) {
			throw new RuntimeException("no image ".concat(String.valueOf(name)));
		}
		try {
			return Image.createImage(in);
		} catch (IOException e) {
			throw new RuntimeException("bad image ".concat(String.valueOf(name)));
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
