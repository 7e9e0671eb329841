import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.bluetooth.LocalDevice;
import org.junit.BeforeClass;
import org.junit.Test;
import com.intel.bluetooth.BlueCoveImpl;

/**
 * The two-player match: DialogState sessions on devices of BlueCove's in-process emulator, and the packets
 * GameScreen writes and applies (the game waits on its title screen; this thread loads a match level as
 * MenuView does and runs the game's frames).
 */
public class MatchTest {
	private static GameScreen game;

	/** Each thread keeps its own emulated device and hands it to the threads it starts. */
	@BeforeClass
	public static void emulator() throws Exception {
		java.io.File config = java.io.File.createTempFile("emu", ".properties");
		config.deleteOnExit();
		java.nio.file.Files.write(config.toPath(), "deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n".getBytes());
		System.setProperty("bluecove.emulator.properties", config.getPath());
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", "0"); // server in this JVM
		BlueCoveImpl.useThreadLocalBluetoothStack();
		Field stack = BlueCoveImpl.class.getDeclaredField("threadStack"), local;
		stack.setAccessible(true);
		Object holder = stack.get(null);
		(local = holder.getClass().getDeclaredField("threadLocal")).setAccessible(true);
		local.set(holder, new InheritableThreadLocal<Object>());
		BlueCoveImpl.getThreadBluetoothStackID(); // the game's device
	}

	/** A session on a new emulated device, which this thread then uses. */
	private static DialogState device() throws Exception {
		BlueCoveImpl.setThreadBluetoothStackID(null);
		BlueCoveImpl.getThreadBluetoothStackID();
		return new DialogState(385);
	}

	// The host offers the match, the joiner finds and connects; packets cross both ways; cancel ends both.
	@Test
	public void sessionsExchangePacketsAndCancelEndsBoth() throws Exception {
		Object gameDevice = BlueCoveImpl.getThreadBluetoothStackID();
		try {
			DialogState host = device();
			String hostName = LocalDevice.getLocalDevice().getFriendlyName();
			DialogState.hosting = true; // as MenuView's host item
			host.send();
			DialogState joiner = device();
			DialogState.hosting = false; // as MenuView.searchForHost, then select on screen 22
			DialogState.hostName = null;
			DialogState.open = joiner.findHost = true;
			joiner.send();
			Harness.waitFor(() -> !DialogState.open, 20000);
			assertEquals(hostName, DialogState.hostName);
			DialogState.open = true;
			joiner.findHost = false;
			joiner.send();
			Harness.waitFor(() -> joiner.status != 0 && host.status != 0 && host.dataReady && joiner.dataReady, 10000);
			assertTrue(host.connected && joiner.connected && host.isServer && !joiner.isServer);
			host.outBuffer[0] = joiner.outBuffer[384] = 11;
			joiner.outBuffer[0] = host.outBuffer[384] = 22;
			host.dataReady = joiner.dataReady = false;
			Harness.waitFor(() -> host.dataReady && joiner.dataReady, 5000);
			assertArrayEquals(new byte[] {22, 11, 11, 22},
					new byte[] {host.inBuffer[0], host.inBuffer[384], joiner.inBuffer[0], joiner.inBuffer[384]});
			host.dataReady = false;
			joiner.cancel();
			assertFalse(joiner.connected);
			Harness.waitFor(() -> !host.connected && host.dataReady, 5000);
		} finally {
			BlueCoveImpl.setThreadBluetoothStackID(gameDevice);
		}
	}

	// A joiner whose saved mission is 2 (mission 1 won) finds the host and joins through the menu's
	// screen 22, and loads the host's mission 1.
	@Test
	public void joinerLoadsTheHostsMission() throws Exception {
		if (game == null) {
			game = Harness.startGame();
		}
		Harness.waitFor(() -> MenuView.loadProgress > 102, 20000); // the title's start has read the record
		Object gameDevice = BlueCoveImpl.getThreadBluetoothStackID();
		DialogState host = device();
		try {
			DialogState.hosting = true; // as MenuView's host item
			host.send();
			BlueCoveImpl.setThreadBluetoothStackID(gameDevice);
			GameScreen.currentLevel = 2; // as loadSettings reads it once mission 1 is won
			MenuView.screenState = 22;
			DialogState.hostName = null;
			MenuView.handleSelect(); // the search
			Harness.waitFor(() -> !DialogState.open, 20000);
			MenuView.handleSelect(); // Start: connects and loads
			assertTrue(GameScreen.link.connected && Battle.demoMode);
			assertEquals(1, GameScreen.currentLevel);
		} finally {
			BlueCoveImpl.setThreadBluetoothStackID(gameDevice);
			GameScreen.link.cancel();
			host.cancel();
		}
	}

	/** Loads a match level on this side as MenuView does. */
	private static DialogState load(boolean host) throws Exception {
		if (game == null) {
			game = Harness.startGame();
		}
		DialogState.hosting = GameScreen.link.isServer = host;
		Battle.demoMode = true;
		Battle.initGame(1);
		MenuView.screenState = 2;
		return GameScreen.link;
	}

	/** A match level with the link up and the start handshake done (the peer has loaded and is ready). */
	private static DialogState match(boolean host) throws Exception {
		DialogState packet = load(host);
		packet.connected = true;
		for (packet.inBuffer[0] = packet.inBuffer[1] = 1; !GameScreen.started;) {
			frame(packet);
		}
		packet.inBuffer[0] = packet.inBuffer[1] = 0;
		return packet;
	}

	/** A packet has arrived, and the game runs its frame. */
	private static void frame(DialogState packet) {
		packet.dataReady = true;
		game.runFrame();
	}

	/** The peer's packet arrives at every frame until the start count-down lets the next one apply. */
	private static void receive(DialogState packet, byte[] sent) {
		for (System.arraycopy(sent, 0, packet.inBuffer, 0, sent.length); GameScreen.syncCountdown > 0;) {
			frame(packet);
		}
	}

	private static int word(byte[] b, int at) {
		return (short) (b[at] << 8 | b[at + 1] & 0xff);
	}

	private static void kill(int unit, int state, boolean active) {
		Actor actor = Battle.units[unit];
		actor.dead = true;
		actor.health = -1;
		actor.animState = (byte) state;
		actor.active = active;
	}

	// The joiner sends its player (position, view angle, sector, weapon, shot; health bytes, first and last
	// swapped); after the count-down the host moves, arms and fires its peer slot and applies kills.
	@Test
	public void joinerPacketDrivesThePeerSlotOnTheHost() throws Exception {
		DialogState packet = match(false);
		int last = Battle.actorCount - 1, x = Battle.units[0].x >> 16, z = Battle.units[0].z >> 16;
		Battle.camAngleX = 270;
		Battle.currentWeapon = 2;
		Battle.shotFired = true; // the player fired this frame
		kill(2, 7, true);
		kill(3, 7, false);
		Battle.units[4].health = 50;
		frame(packet);
		Battle.shotFired = false;
		byte[] sent = packet.outBuffer.clone();
		assertArrayEquals(new int[] {x, z, 270, Battle.cameraAngle, 2, 1},
				new int[] {word(sent, 0), word(sent, 4), word(sent, 6), sent[8], sent[12], sent[14]});
		assertArrayEquals(new byte[] {100, 100, -7, -125, 50, 100}, Arrays.copyOfRange(sent, 19, 20 + last));

		packet = match(true);
		Actor peer = Battle.units[last];
		peer.spread = 0; // its aim spread, which a shot widens (the other units fire too)
		receive(packet, sent);
		assertTrue("nothing applied during the count-down", peer.x == 0 && peer.spread == 0);
		frame(packet);
		assertArrayEquals(new int[] {x, z, 270, 2}, new int[] {peer.x >> 16, peer.z >> 16, peer.direction, peer.weapon});
		assertTrue("armed and fired", peer.armed && peer.spread > 0);
		Actor[] units = Battle.units;
		assertTrue(units[2].dead && units[2].health == 0 && units[2].animState == 7);
		assertTrue(units[3].dead && units[3].health == -31 && units[4].health == 50);
	}

	// The host sends a 19-byte record per actor from byte 7, its peer slot first and its own player last
	// (view angle, armed weapon, own-team health 101, death codes); the joiner applies them to its actors.
	@Test
	public void hostRecordsDriveTheJoinersActors() throws Exception {
		DialogState packet = match(true);
		int last = Battle.actorCount - 1, mine = 7 + 19 * last, x = Battle.units[0].x >> 16, z = Battle.units[0].z >> 16;
		Battle.camAngleX = 270;
		Battle.currentWeapon = 3;
		kill(2, 9, true); // state 9 goes as 8
		kill(3, 7, false); // removed: -1
		frame(packet);
		byte[] sent = packet.outBuffer.clone();
		assertEquals(Battle.units[last].x >> 16, word(sent, 7));
		assertArrayEquals(new int[] {x, z, 270, 3 | 0x80, 0, 101, 8, -1},
				new int[] {word(sent, mine), word(sent, mine + 4), word(sent, mine + 6), sent[mine + 12] & 0xff,
						sent[mine + 13], sent[mine + 14], sent[7 + 19 * 2 + 13], sent[7 + 19 * 3 + 13]});

		packet = match(false);
		kill(1, 7, true); // an own-team actor dead here: health 101 brings it back
		receive(packet, sent);
		frame(packet);
		Actor[] units = Battle.units;
		Actor peer = units[last];
		assertArrayEquals(new int[] {x, z, 270, 3}, new int[] {peer.x >> 16, peer.z >> 16, peer.direction, peer.weapon});
		assertTrue(peer.armed && !units[1].dead);
		assertTrue(units[2].dead && units[2].animState == 8 && units[3].dead && units[3].health == -31);

		// between packets the joiner's own player, whose record is the first, is left to its keys
		int x0 = units[0].x, y0 = units[0].y;
		packet.inBuffer[7 + 10] = 1;
		packet.dataReady = false;
		game.runFrame();
		assertTrue(units[0].x == x0 && units[0].y == y0);
	}

	/** Runs a frame on another thread, which must wait there until the peer's packet comes. */
	private static void waitsForThePeer(DialogState packet, int at, int command) throws Exception {
		Thread frame = new Thread(() -> frame(packet));
		frame.start();
		Thread.sleep(300);
		assertTrue(frame.isAlive() && Battle.demoMode);
		assertEquals(command, packet.outBuffer[at]);
		packet.dataReady = true;
		frame.join(10000);
		assertFalse(frame.isAlive());
	}

	// Leaving: the peer's quit command (byte 14 = 3 to the host) and a link lost mid-match end the match
	// and return to the main menu; a host still waiting for its peer stays in its level. A host that ends the
	// match (its exit reached) and a joiner told to reload send their command (3, 2) and wait for the peer's
	// packet before they go on.
	@Test
	public void lostLinkEndsTheMatch() throws Exception {
		DialogState packet = match(true);
		packet.inBuffer[14] = 3;
		frame(packet);
		assertFalse(Battle.demoMode);
		assertEquals(1, MenuView.screenState);
		packet.inBuffer[14] = 0;
		match(false).connected = false;
		game.runFrame();
		assertFalse(Battle.demoMode);
		assertEquals(1, MenuView.screenState);
		load(true).connected = false;
		game.runFrame();
		assertTrue(Battle.demoMode);
		assertEquals(2, MenuView.screenState);

		packet = match(true);
		GameScreen.pendingCommand = 2;
		waitsForThePeer(packet, 0, 3);
		assertFalse(Battle.demoMode);
		packet = match(false);
		packet.inBuffer[0] = 2;
		waitsForThePeer(packet, 14, 2);
		assertTrue(Battle.demoMode && GameScreen.syncCountdown == 5); // reloaded
	}
}
