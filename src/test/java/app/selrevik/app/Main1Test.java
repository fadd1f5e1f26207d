/*
 * Drives Main1 under Robolectric through its menu items as a user would, and checks the status
 * text, button visibility, the latest toast and the intents it starts. The task loop updates the
 * screen outside the test's own calls, so tests poll with until before asserting. Device registers
 * are changed before start so that the connect reads the changed values.
 */
package app.selrevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import app.selrevik.R;
import app.selrevik.library.Filesync;
import app.selrevik.stubs.ValveController;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs: start, connect, disconnect, About and the app's permissions. */
public class Main1Test extends AppRun {

	private int visibility(int id) {
		return main.get().findViewById(id).getVisibility();
	}

	@Test
	public void startWithBluetoothOnStartsTheServiceAndTheTaskLoop() throws Exception {
		Main1 activity = start();
		assertTrue(activity.bt.isServiceAvailable());
		// Cleared first so the wait passes only when the task loop writes the
		// connect-with-bluetooth text again, not on a value left by an earlier test.
		Filesync.v_filesync_status = "";
		until(() -> Filesync.v_filesync_status.equals(Filesync.v_text_filesync_status_connect_with_bluetooth));
		assertEquals(View.GONE, visibility(R.id.btnTestJJ));
	}

	// Bluetooth off at start: the enable prompt, and after it a connect that reads the device.
	@Test
	public void bluetoothEnabledThroughThePromptStartsTheTaskLoop() throws Exception {
		// With the adapter off, start asks for Bluetooth through an activity started for a result.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Main1 activity = start();
		Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());

		// The adapter is switched on before the OK result arrives, since the result alone leaves
		// it off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
		connect();
		until(() -> status().equals("Status: Connected to Plant 4 Valve VA-10234"));
	}

	@Test
	public void connectShowsTheSupportedDeviceAndItsButtons() throws Exception {
		startConnected();
		assertEquals("Status: Connected to Plant 4 Valve VA-10234", status());
		assertEquals(View.VISIBLE, visibility(R.id.btnTestJJ));
		assertEquals(View.VISIBLE, visibility(R.id.btnFront3));
	}

	@Test
	public void anotherSoftwareIdIsAnUnsupportedDevice() throws Exception {
		// Registers 40003..40012 hold the software id and are set before start; the status still
		// names the device by its tag.
		device.setString(40003, 40012, "DID-SW-002");
		start();
		connect();
		until(() -> status().startsWith("Status: Unsupported Device"));
		assertEquals("Status: Unsupported Device Plant 4 Valve VA-10234", status());
		assertEquals(View.GONE, visibility(R.id.btnTestJJ));
		assertEquals(View.GONE, visibility(R.id.btnFront3));
	}

	@Test
	public void anAddressWithNoDeviceFailsToConnect() throws Exception {
		// With no controller registered, every socket the app opens is closed, so the connect
		// fails.
		ValveController.removeAll();
		start();
		connect();
		until(() -> status().equals("Status : Bluetooh Connection failed"));
	}

	@Test
	public void disconnectHidesTheButtons() throws Exception {
		startConnected();
		// The wait is on the button, so the status and menu are checked only after the disconnect
		// reaches the screen.
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_disconnect));
		until(() -> visibility(R.id.btnTestJJ) == View.GONE);
		assertEquals("Status : Bluetooth Not Connected", status());
		assertEquals(View.GONE, visibility(R.id.btnFront3));
		assertNotNull(main.get().menu.findItem(R.id.menu_device_connect));
	}

	@Test
	public void aboutTellsTheDeviceWhenConnected() throws Exception {
		start();
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_device_about));
		// Before a connect, About ends with the not-connected line; after it, the text ends with
		// the model, software id, version and tag.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\n\nNot connected with device"));

		connect();
		until(() -> status().startsWith("Status: Connected"));
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_device_about));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(
				"\nModel : VC-200\nSoftware Id : DID-SW-001\nSw: 1.02.03\nTag: Plant 4 Valve VA-10234"));
	}

	@Test
	public void appPermissionsOpensTheAppsSettings() {
		start();
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_app_permissions));
		// The data URI names the app's own package.
		Intent settings = shadowOf(main.get()).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals("package:app.selrevik", settings.getDataString());
	}
}
