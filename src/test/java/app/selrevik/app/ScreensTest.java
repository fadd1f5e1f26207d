/*
 * Builds the About screen and DeviceList directly with Robolectric, checking the About title and
 * that a scan lists a device found by broadcast.
 */
package app.selrevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.selrevik.library.DeviceList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The About screen and DeviceList's scan button. */
public class ScreensTest extends AppRun {

	@Test
	public void aboutShowsTheAppsName() {
		// setup runs create through resume, so the content view exists before it is read.
		About about = Robolectric.buildActivity(About.class).setup().get();
		ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
		assertEquals("VCDC MOBILE", ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void scanAddsTheDevicesFound() {
		DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
		list.findViewById(app.selrevik.bluetotohspp.library.R.id.button_scan).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		// The found device gets a name because each row shows the name, a newline and the address.
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		((ShadowBluetoothDevice) shadowOf(found)).setName("VALVE-8");
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// Running the main looper delivers the broadcast before the list is read; the found device
		// lands in row 1, so a row already sits at 0.
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) list.findViewById(app.selrevik.bluetotohspp.library.R.id.list_devices);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("VALVE-8\n00:11:22:33:44:66", rows.getAdapter().getItem(1));
	}
}
