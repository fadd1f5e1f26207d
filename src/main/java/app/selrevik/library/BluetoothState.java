package app.selrevik.library;

/**
 * States of the serial-port connection, the messages that BluetoothService posts to
 * BluetoothSPP, and the extra through which DeviceList returns the chosen address.
 */
public class BluetoothState {
	/**
	 * Values returned by getServiceState() and carried in arg1 of MESSAGE_STATE_CHANGE.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_DEVICE_NAME = 4;

	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_ADDRESS = "device_address";

	/**
	 * Same text as DEVICE_ADDRESS, but used in the result Intent rather than the message Bundle,
	 * so the two do not meet.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
