/*
 * Collects Bluetooth discovery results for a DialogState. Each discovered device is appended to
 * the dialog's device list, and a discovered service record is kept in serviceRecord. When an
 * inquiry or a service search completes, a thread waiting on this object's monitor is woken.
 */
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class ServiceSearcher implements DiscoveryListener {
	public ServiceRecord serviceRecord;

	private final DialogState dialog;

	public ServiceSearcher(DialogState dialog) {
		this.dialog = dialog;
	}

	public final void deviceDiscovered(final RemoteDevice remoteDevice,
			final DeviceClass deviceClass) {
		this.dialog.devices.addElement(remoteDevice);
	}

	/**
	 * Wakes any thread waiting on this object for the inquiry to end.
	 */
	public final void inquiryCompleted(final int discType) {
		synchronized (this) {
			this.notify();
		}
	}

	public final void serviceSearchCompleted(final int transId, final int respCode) {
		synchronized (this) {
			this.notify();
		}
	}

	public final void servicesDiscovered(final int transId,
			final ServiceRecord[] records) {
		// Keeps only the first record of each batch, and a later batch replaces it.
		this.serviceRecord = records[0];
	}
}
