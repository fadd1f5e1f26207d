package app.selrevik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import app.selrevik.R;
import app.selrevik.library.Filesync;
import app.selrevik.library.Modbus;
import app.selrevik.stubs.Start;
import app.selrevik.stubs.ValveController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the app as a user does, with a ValveController paired: shared by the job tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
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

		// The tests write the device's card files into this folder.
		device = Start.pairDevice(folder.newFolder("card"));
	}

	@After
	public void removeDevice() {
		// Otherwise a device paired here would go on answering in the next test.
		ValveController.removeAll();
	}

	Main1 start() {
		// setup() runs create, start and resume.
		main = Robolectric.buildActivity(Main1.class).setup();
		return main.get();
	}

	void connect() {
		Start.connect(main.get());
	}

	void startConnected() throws Exception {
		start();
		connect();
		// The connect goes through the Bluetooth threads, so wait for the status text.
		until(() -> status().startsWith("Status: Connected"));
	}

	String status() {
		return ((TextView) main.get().findViewById(R.id.textStatus)).getText().toString();
	}

	// Lets the app's 60 ms ticks run, and the device answer, until the condition holds.
	static void until(Callable<Boolean> condition) throws Exception {
		// A 30 s limit in wall time, not in looper time.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Moves the paused main looper's clock on by one 60 ms tick and runs what is due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
			// Gives other threads time to post their bytes between ticks.
			Thread.sleep(1);
		}
	}
}
