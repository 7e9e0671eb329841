import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start: NET_Lizard.startApp makes the splash (Battle), whose check refuses without its
 * payload; behind the check, the splash's own loop ends by handing the display to GameScreen.
 */
public class StartTest {
	// The start. The refusal ends the MIDlet's context, so the hand-over is checked first.
	@Test
	public void splashHandsOverBehindCheckAndRefusesWithoutPayload() throws Exception {
		final NET_Lizard midlet = Harness.midlet();
		final Display display = Display.getDisplay(midlet);

		// Behind the check: a splash made without it (its constructor runs the check), shown,
		// runs its loop to the end, where shutdownGame makes the game canvas current.
		Battle splash = new Battle();
		Field owner = Battle.class.getDeclaredField("midlet");
		owner.setAccessible(true);
		owner.set(null, midlet);
		display.setCurrent(splash);
		// setCurrent is asynchronous and Battle.run spins on isShown without a pause, which the
		// JIT may never see change, so the splash is on screen before its loop starts
		Harness.waitFor(splash::isShown, 5000);
		splash.startThread();
		Harness.waitFor(() -> NET_Lizard.canvas != null && display.getCurrent() == NET_Lizard.canvas, 20000);

		// The start itself: without the payload the check refuses and calls notifyDestroyed,
		// which ends the MIDlet's context in MicroEmulator.
		assertNotNull(MIDletBridge.getMIDletContext(midlet));
		try {
			midlet.startApp();
		} catch (NullPointerException afterEnd) {
			// MicroEmulator has no display for a MIDlet whose context has ended
		}
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
