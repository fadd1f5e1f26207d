/*
 * Wraps BluetoothService for the screens: setupService builds the service with a handler bound to
 * the main looper, connect takes the address that DeviceList put in the Intent and starts a
 * connection, and sendmodbus writes telegrams on the open link. The handler turns the service's
 * state messages into at most one listener callback per change and passes each received chunk to
 * the Modbus driver. setupService must run before connect and sendmodbus, which use the service
 * without a null check.
 */
package app.selrevik.library;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Serial-port link to one device over the Android Bluetooth API. The listener's callbacks and the
 * received bytes, which go to Modbus.modbus_message_rx_add, all arrive on the main thread.
 */
public class BluetoothSPP {

	public interface BluetoothConnectionListener {
		void onDeviceConnected(String name, String address);

		void onDeviceDisconnected();

		void onDeviceConnectionFailed();
	}

	private final BluetoothAdapter mBluetoothAdapter;
	private BluetoothService mChatService;
	private BluetoothConnectionListener mBluetoothConnectionListener;

	/**
	 * Chooses which service UUID connect asks for; startService and setDeviceTarget both only set
	 * it, so it must be set before connect to take effect.
	 */
	private boolean isAndroid = false;
	/**
	 * These two flags hold what the listener was last told, so a repeated state message produces
	 * no second callback.
	 */
	private boolean isConnected = false;
	private boolean isConnecting = false;
	private String mDeviceName;
	private String mDeviceAddress;

	public BluetoothSPP(Context context) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public boolean isBluetoothAvailable() {
		return mBluetoothAdapter != null;
	}

	public boolean isBluetoothEnabled() {
		// Only meaningful when isBluetoothAvailable is true; the adapter is null on a device
		// without Bluetooth.
		return mBluetoothAdapter.isEnabled();
	}

	public boolean isServiceAvailable() {
		return mChatService != null;
	}

	public void setupService() {
		mChatService = new BluetoothService(mHandler);
	}

	/**
	 * No thread starts here; the connection threads start only from connect.
	 */
	public void startService(boolean isAndroid) {
		this.isAndroid = isAndroid;
	}

	/**
	 * Closes any socket and posts STATE_NONE, which reaches the handler and fires
	 * onDeviceDisconnected if a link was up.
	 */
	public void stopService() {
		if (mChatService != null) {
			mChatService.stop();
		}
	}

	public void setDeviceTarget(boolean isAndroid) {
		this.isAndroid = isAndroid;
	}

	public int getServiceState() {
		// STATE_NONE until setupService has created the service.
		return mChatService != null ? mChatService.getState() : BluetoothState.STATE_NONE;
	}

	public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
		mBluetoothConnectionListener = listener;
	}

	// The address that DeviceList returned.
	public void connect(Intent data) {
		String address = data.getExtras().getString(BluetoothState.EXTRA_DEVICE_ADDRESS);
		// isAndroid is read at this moment, so a later setDeviceTarget affects only the next
		// connect.
		mChatService.connect(mBluetoothAdapter.getRemoteDevice(address), isAndroid);
	}

	public void disconnect() {
		if (mChatService != null) {
			mChatService.stop();
		}
	}

	// Writes one telegram from v_offset on, and counts it.
	public void sendmodbus(byte[] telegram, int v_offset) {
		// BluetoothService.write drops the telegram unless the state is CONNECTED; the counter
		// goes up either way.
		mChatService.write(telegram, v_offset);
		Modbus.v_Modbus_telegramcounter++;
	}

	/**
	 * Bound to the main looper, so handleMessage runs on the main thread whichever service thread
	 * posted the message.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothState.MESSAGE_READ:
				Modbus.modbus_message_rx_add((byte[]) msg.obj);
				break;
			case BluetoothState.MESSAGE_DEVICE_NAME:
				mDeviceName = msg.getData().getString(BluetoothState.DEVICE_NAME);
				mDeviceAddress = msg.getData().getString(BluetoothState.DEVICE_ADDRESS);
				break;
			case BluetoothState.MESSAGE_STATE_CHANGE:
				// Each change is told once: a connected link that ends, a connect that succeeds
				// or one that fails.
				if (isConnected && msg.arg1 != BluetoothState.STATE_CONNECTED) {
					isConnected = false;
					if (mBluetoothConnectionListener != null) {
						mBluetoothConnectionListener.onDeviceDisconnected();
					}
				}
				// Trace: CONNECTING sets isConnecting; CONNECTED then clears it, sets isConnected
				// and fires onDeviceConnected; a later NONE fires onDeviceDisconnected. CONNECTING
				// followed by NONE fires onDeviceConnectionFailed. A new connect while connected
				// posts CONNECTING, which first reports the disconnect.
				if (msg.arg1 == BluetoothState.STATE_CONNECTING) {
					isConnecting = true;
				} else if (isConnecting) {
					isConnecting = false;
					if (msg.arg1 == BluetoothState.STATE_CONNECTED) {
						isConnected = true;
						if (mBluetoothConnectionListener != null) {
							mBluetoothConnectionListener.onDeviceConnected(mDeviceName, mDeviceAddress);
						}
					} else if (mBluetoothConnectionListener != null) {
						mBluetoothConnectionListener.onDeviceConnectionFailed();
					}
				}
				break;
			}
		}
	};
}
