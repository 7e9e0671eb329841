import javax.microedition.midlet.MIDlet;

/**
 * Test helper: the MIDlet MicroEmulator starts headless, so that the game's own MIDlet and canvas
 * have a display to run on.
 */
public class TestMIDlet extends MIDlet {
	static volatile boolean started;

	protected void startApp() {
		started = true;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
