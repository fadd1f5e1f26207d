/*
 * Connects one RFCOMM socket and reads from it on two successive threads. connect cancels any
 * earlier threads, starts a ConnectThread and posts CONNECTING; on success the ConnectThread calls
 * connected, which starts a ConnectedThread, posts the device name and then CONNECTED, while a
 * failure or a lost link calls ended, which posts NONE. mState and both thread fields are guarded
 * by this object's monitor. connected and ended compare the calling thread with the current
 * fields, so a thread that was cancelled cannot change the state of a newer connection.
 */
package app.selrevik.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The serial-port connection: a thread that connects the socket, then a thread that reads it.
 * State changes and every read's bytes are posted to the handler of BluetoothSPP.
 */
class BluetoothService {
	private static final String TAG = "Bluetooth Service";

	// Serial-port profile for a device, and an app's own service record for an Android device.
	private static final UUID UUID_OTHER_DEVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final UUID UUID_ANDROID_DEVICE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = BluetoothState.STATE_NONE;

	BluetoothService(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Each call posts a MESSAGE_STATE_CHANGE carrying the new state in arg1, even if the state is
	 * unchanged.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(BluetoothState.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	synchronized int getState() {
		return mState;
	}

	synchronized void connect(BluetoothDevice device, boolean isAndroid) {
		// Closing the earlier sockets makes a blocked connect or read throw; because the fields
		// are cleared here, that thread's later ended or connected call is ignored.
		cancel();
		mConnectThread = new ConnectThread(device, isAndroid ? UUID_ANDROID_DEVICE : UUID_OTHER_DEVICE);
		mConnectThread.start();
		// connected and ended need this lock too, so the new thread's outcome is always posted
		// after this CONNECTING message.
		setState(BluetoothState.STATE_CONNECTING);
	}

	private synchronized void connected(ConnectThread thread, BluetoothSocket socket, BluetoothDevice device) {
		if (mConnectThread != thread) { // cancelled meanwhile
			close(socket);
			return;
		}
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// Posted before STATE_CONNECTED, so BluetoothSPP already holds the name and address when
		// it calls onDeviceConnected.
		Message msg = mHandler.obtainMessage(BluetoothState.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothState.DEVICE_NAME, device.getName());
		bundle.putString(BluetoothState.DEVICE_ADDRESS, device.getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(BluetoothState.STATE_CONNECTED);
	}

	/**
	 * Not synchronized itself; both callers, connect and stop, hold the lock.
	 */
	private void cancel() {
		if (mConnectThread != null) {
			close(mConnectThread.mmSocket);
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			close(mConnectedThread.mmSocket);
			mConnectedThread = null;
		}
	}

	synchronized void stop() {
		cancel();
		setState(BluetoothState.STATE_NONE);
	}

	/**
	 * The lock covers only the state check and the read of the thread field; the write itself runs
	 * outside it, so a slow write does not block connect or stop.
	 */
	void write(byte[] out, int offset) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != BluetoothState.STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out, offset);
	}

	// A failed connect or a lost connection of a thread that is still the current one.
	private synchronized void ended(Thread thread) {
		// Compared by identity; a thread that cancel replaced finds neither field equal to it, and
		// no NONE is posted for it.
		if (thread == mConnectThread || thread == mConnectedThread) {
			mConnectThread = null;
			mConnectedThread = null;
			setState(BluetoothState.STATE_NONE);
		}
	}

	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close() of socket failed", e);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private final UUID mmUuid;
		/**
		 * Volatile because run assigns it on the connect thread while cancel reads it on the
		 * caller's thread.
		 */
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device, UUID uuid) {
			mmDevice = device;
			mmUuid = uuid;
		}

		public void run() {
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(mmUuid);
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "Connect failed", e);
				// mmSocket is still null if creating the socket threw; close skips null.
				close(mmSocket);
				ended(this);
				return;
			}
			connected(this, mmSocket, mmDevice);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "Socket streams not available", e);
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;
			try {
				// read returns -1 at end of stream, which ends the loop; each chunk is copied
				// because the buffer is reused, and a chunk may split a reply anywhere, so the
				// Modbus driver reassembles them.
				while ((bytes = mmInStream.read(buffer)) >= 0) {
					mHandler.obtainMessage(BluetoothState.MESSAGE_READ, Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "Connection lost", e);
			}
			ended(this);
		}

		void write(byte[] buffer, int offset) {
			try {
				// Sends the bytes from offset to the end; an 8-byte telegram with offset 0 sends
				// all 8.
				mmOutStream.write(buffer, offset, buffer.length - offset);
				mmOutStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}
	}
}
