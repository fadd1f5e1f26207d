package app.selrevik.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the radio link (test code, named in robolectric.properties): each socket the app
 * opens to a device goes to the ValveController registered for its address; with none there, the
 * socket's connect() fails.
 */
@Implements(BluetoothDevice.class)
public class ShadowValveDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	/**
	 * The uuid is ignored here. On Android it picks the service the socket connects to.
	 */
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ValveController controller = ValveController.at(device.getAddress());
		if (controller == null) {
			socket.close();
		} else {
			controller.attach(socket);
		}
		return socket;
	}
}
