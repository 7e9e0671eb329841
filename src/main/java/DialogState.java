import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The two-player Bluetooth match session. One side hosts an RFCOMM service and accepts one peer,
 * the other finds that service and connects to it. Both then swap outBuffer and inBuffer as
 * fixed-size packets on the session's own thread until either side cancels or the link drops.
 */
final class DialogState implements Runnable {
	/** The match service's 128-bit UUID, as javax.bluetooth writes it. */
	private static final String SERVICE_UUID = "27794f00d5cb4c418b88e26ab573db3c";

	/** True when this side hosts the match (MenuView calls it confirmed). */
	static volatile boolean hosting;

	/** True while a search or a connection is under way; the level load clears it after a join. */
	static volatile boolean open;

	/**
	 * The name of the peer whose service the last search found, or null if it found none. MenuView
	 * also reads it through the instance, as link.hostName: Java allows one field of the name.
	 */
	static volatile String hostName;

	/** True while the link is up. */
	volatile boolean connected;

	/** True when a packet has arrived in inBuffer; the game clears it once it has read the packet. */
	volatile boolean dataReady;

	/** True when this side hosts the link that runs or ran last. */
	volatile boolean isServer;

	/** For a joining side: true makes send() search for a host, false connects to the one found. */
	volatile boolean findHost;

	/** The link's state: 0 while it is being made, 1 once it is up, -1 when there is none. */
	volatile int status;

	/** The last packet from the peer. */
	final byte[] inBuffer;

	/** The packet sent to the peer at each exchange. */
	final byte[] outBuffer;

	/** Devices found by the current inquiry; ServiceSearcher adds to it. */
	final Vector devices = new Vector();

	private final LocalDevice localDevice;
	private volatile Thread worker;
	private ServiceSearcher searcher;
	private int transaction;
	private String url;
	private StreamConnectionNotifier notifier;
	private StreamConnection link;
	private InputStream input;
	private OutputStream output;

	/**
	 * Sets up packets of the given size. Throws when the device has no usable Bluetooth, so
	 * that the caller can leave the two-player mode out.
	 */
	DialogState(final int size) throws BluetoothStateException {
		this.inBuffer = new byte[size];
		this.outBuffer = new byte[size];
		this.localDevice = LocalDevice.getLocalDevice();
	}

	/**
	 * Starts the session's next step on a new thread: host the match when hosting is set, else
	 * search for a host when findHost is set, else connect to the host found by the last search.
	 */
	final void send() {
		this.isServer = hosting;
		this.connected = false;
		this.dataReady = false;
		this.status = 0;
		(this.worker = new Thread(this)).start();
	}

	/**
	 * Leaves the session: stops the search or the link and closes the connection.
	 */
	final void cancel() {
		this.worker = null;
		if (this.searcher != null) {
			try {
				final DiscoveryAgent agent = this.localDevice.getDiscoveryAgent();
				agent.cancelInquiry(this.searcher);
				agent.cancelServiceSearch(this.transaction);
			} catch (Throwable t) {
			}
		}
		close(this.notifier);
		close(this.input);
		close(this.output);
		close(this.link);
		open = false;
		this.ended();
	}

	public final void run() {
		final Thread self = Thread.currentThread();
		StreamConnectionNotifier notifier = null;
		StreamConnection link = null;
		DataInputStream input = null;
		OutputStream output = null;
		try {
			if (this.isServer) {
				try {
					this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
				} catch (BluetoothStateException e) {
				}
				this.notifier = notifier = (StreamConnectionNotifier) Connector.open(
						"btspp://localhost:" + SERVICE_UUID + ";name=Match");
				this.link = link = notifier.acceptAndOpen();
				notifier.close();
			} else if (this.findHost) {
				this.search(self);
				return;
			} else {
				this.link = link = (StreamConnection) Connector.open(this.url);
			}
			this.input = input = link.openDataInputStream();
			this.output = output = link.openOutputStream();
			final byte[] packet = new byte[this.inBuffer.length];
			if (this.worker != self) {
				return;
			}
			this.connected = true;
			this.status = 1;
			// Each side writes its packet and then reads the peer's, so one packet at most is on
			// the way each way. The next one goes once the game has read this one, which also
			// keeps outBuffer from being sent while the game is filling it.
			while (this.worker == self) {
				output.write(this.outBuffer);
				output.flush();
				input.readFully(packet);
				System.arraycopy(packet, 0, this.inBuffer, 0, packet.length);
				this.dataReady = true;
				while (this.dataReady && this.worker == self) {
					Thread.sleep(10L);
				}
			}
		} catch (Throwable t) {
		} finally {
			close(notifier);
			close(input);
			close(output);
			close(link);
			if (this.worker == self) {
				this.worker = null;
				this.ended();
			}
		}
	}

	/**
	 * Runs an inquiry, then asks each device found for the match service, and keeps the first
	 * one that offers it: its URL for connecting, and its name in hostName.
	 */
	private void search(final Thread self) throws IOException, InterruptedException {
		final DiscoveryAgent agent = this.localDevice.getDiscoveryAgent();
		final ServiceSearcher searcher = this.searcher = new ServiceSearcher(this);
		final UUID[] uuids = { new UUID(SERVICE_UUID, false) };
		this.devices.removeAllElements();
		synchronized (searcher) {
			agent.startInquiry(DiscoveryAgent.GIAC, searcher);
			searcher.wait();
		}
		for (int i = 0; i < this.devices.size() && this.worker == self; i++) {
			final RemoteDevice device = (RemoteDevice) this.devices.elementAt(i);
			synchronized (searcher) {
				this.transaction = agent.searchServices(null, uuids, device, searcher);
				searcher.wait();
			}
			if (searcher.serviceRecord != null) {
				this.url = searcher.serviceRecord.getConnectionURL(
						ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				String name = null;
				try {
					name = device.getFriendlyName(false);
				} catch (IOException e) {
				}
				hostName = name == null || name.length() == 0 ? device.getBluetoothAddress() : name;
				return;
			}
		}
	}

	/**
	 * Marks the link as gone. dataReady is raised so that nothing waits for a packet that
	 * cannot come, and a link that never came up counts as failed.
	 */
	private void ended() {
		this.connected = false;
		this.dataReady = true;
		if (this.status != 1) {
			this.status = -1;
			open = false;
		}
	}

	private static void close(final Object resource) {
		try {
			if (resource instanceof Connection) {
				((Connection) resource).close();
			} else if (resource instanceof InputStream) {
				((InputStream) resource).close();
			} else if (resource instanceof OutputStream) {
				((OutputStream) resource).close();
			}
		} catch (Throwable t) {
		}
	}
}
