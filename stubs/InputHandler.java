import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for an outside module (an advert or portal overlay that GameScreen lets take keys,
 * frames and the screen), not part of the game. It takes no key, paints nothing, is never ready
 * (the module is absent, so the main menu offers no item for it), never busy and never asks to
 * exit.
 */
final class InputHandler {
	private InputHandler() {
	}

	static void init(Canvas canvas, FontRenderer font) {
	}

	static boolean isReady() {
		return false;
	}

	static boolean shouldExit() {
		return false;
	}

	static boolean update(boolean idle) {
		return false;
	}

	static boolean isBusy() {
		return false;
	}

	static boolean consumeIdle() {
		return false;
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

	static void reset() {
	}
}
