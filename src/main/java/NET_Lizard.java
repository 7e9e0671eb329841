import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp shows the splash canvas (Battle) once; when the splash's loop ends it calls
 * finishSplash and startGame, which hand the display over to the game canvas.
 */
public final class NET_Lizard extends MIDlet {
	static NET_Lizard instance;
	static GameScreen canvas;
	private boolean started;

	public NET_Lizard() {
		instance = this;
	}

	protected void startApp() {
		if (!started) {
			started = true;
			new Battle(this).startThread();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Called by the splash when its loop ends: creates the game canvas.
	 */
	void finishSplash() {
		canvas = new GameScreen();
	}

	/**
	 * Shows the game canvas and starts its loop.
	 */
	void startGame() {
		canvas.show();
	}

	/**
	 * Leaves the game.
	 */
	static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
