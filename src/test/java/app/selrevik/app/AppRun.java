package app.selrevik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.selrevik.R;
import app.selrevik.library.DeviceList;
import app.selrevik.library.Filesync;
import app.selrevik.library.Modbus;
import app.selrevik.stubs.ValveController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

/** Runs the app as a user does, with a ValveController paired: shared by the job tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	static final String ADDRESS = "00:11:22:33:44:55";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	ValveController device;
	ActivityController<Main1> main;

	@Before
	public void pairDevice() throws Exception {
		// The app's statics outlive a test: start each from a fresh driver and identity.
		Modbus.init_parameters();
		Filesync.init_parameters();
		Filesync.v_idendification_model = "";
		Parm.device_software_id = null;
		Modbus.v_bluetooth_ready = 0;

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		((ShadowBluetoothDevice) shadowOf(paired)).setName("VALVE-7");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));

		device = new ValveController(ADDRESS, folder.newFolder("card"));
		device.setUint32(40001, 10203);
		device.setString(40003, 40012, "DID-SW-001");
		device.setString(40035, 40050, "Plant 4 Valve VA-10234");
		device.setString(40051, 40066, "VC-200");
		device.registers.put(49998, 1);
		device.registers.put(49203, 1);
	}

	@After
	public void removeDevice() {
		ValveController.removeAll();
	}

	Main1 start() {
		main = Robolectric.buildActivity(Main1.class).setup();
		return main.get();
	}

	// Menu Connect, then the first row of DeviceList, whose result goes back to Main1.
	void connect() {
		Main1 activity = main.get();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_device_connect));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<DeviceList> list = Robolectric.buildActivity(DeviceList.class, request).setup();
		ListView rows = (ListView) list.get().findViewById(app.selrevik.bluetotohspp.library.R.id.list_devices);
		shadowOf(rows).performItemClick(0);
		shadowOf(activity).receiveResult(request, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
	}

	String status() {
		return ((TextView) main.get().findViewById(R.id.textStatus)).getText().toString();
	}

	// Lets the app's 60 ms ticks run, and the device answer, until the condition holds.
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
			Thread.sleep(1);
		}
	}
}
