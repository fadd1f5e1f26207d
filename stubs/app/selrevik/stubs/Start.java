package app.selrevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.selrevik.R;
import app.selrevik.app.Main1;
import app.selrevik.library.DeviceList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

/**
 * Stand-in for the phone that hosts the app (README's start command): Robolectric launches the
 * launcher activity with Bluetooth on and a ValveController paired whose card is stubs/card,
 * connects to it through the menu as a user does, lets the app run a few seconds and prints what
 * the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	// The phone's storage mounted, Bluetooth on and a controller paired at 00:11:22:33:44:55, a
	// supported device with card as its storage.
	public static ValveController pairDevice(File card) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		((ShadowBluetoothDevice) shadowOf(paired)).setName("VALVE-7");
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		ValveController device = new ValveController(paired.getAddress(), card);
		device.setUint32(40001, 10203);
		device.setString(40003, 40012, "DID-SW-001");
		device.setString(40035, 40050, "Plant 4 Valve VA-10234");
		device.setString(40051, 40066, "VC-200");
		device.registers.put(49998, 1);
		device.registers.put(49203, 1);
		return device;
	}

	// Menu Connect, then the first row of DeviceList, whose result goes back to Main1.
	public static void connect(Main1 main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_device_connect));
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		DeviceList list = Robolectric.buildActivity(DeviceList.class, request).setup().get();
		shadowOf((ListView) list.findViewById(app.selrevik.bluetotohspp.library.R.id.list_devices)).performItemClick(0);
		shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	@Test
	public void run() throws Exception {
		pairDevice(new File("stubs/card"));
		ActivityController<Main1> main = Robolectric.buildActivity(Main1.class).setup();
		connect(main.get());

		// Each tick moves the main looper's clock by 60 ms but waits only 20 ms, so app timers run
		// three times faster than on a phone.
		for (int tick = 0; tick < 50; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
			Thread.sleep(20);
		}
		System.out.println(main.get().getTitle());
		System.out.println(((TextView) main.get().findViewById(R.id.textStatus)).getText());
	}
}
