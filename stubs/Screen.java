import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for an outside module (an advert or portal banner drawn over GameScreen), not part of
 * the game. It takes no key, paints nothing and keeps no area, image or overlay.
 */
final class Screen {
	private Screen() {
	}

	static void init(Canvas canvas, FontRenderer font) {
	}

	static void setArea(int top, int height) {
	}

	static void setImage(Image image) {
	}

	static void setOverlay(Object overlay) {
	}

	static boolean handleKeyPressed(int key) {
		return false;
	}

	static boolean handleKeyReleased() {
		return false;
	}

	static boolean paint(Graphics g) {
		return false;
	}
}
