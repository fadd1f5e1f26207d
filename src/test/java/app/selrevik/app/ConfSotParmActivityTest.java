/*
 * Drives the second screen the way a user does, through the main screen's buttons, menus and
 * dialogs, against a simulated ValveController whose registers each test seeds. Each test reads
 * the screen's rows or the device's registers and waits with until, which idles the main looper in
 * 60 ms steps, until the expected values appear. rows and row rely on the layout alternating a
 * name view and a value view, starting with a name. The SOT tests open a second activity on top of
 * the control panel and drive both lifecycles in the order Android uses.
 */
package app.selrevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.selrevik.R;
import app.selrevik.library.Modbus;
import app.selrevik.stubs.ValveController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The second screen's jobs: control panel, clock, SOT settings and file sync. */
public class ConfSotParmActivityTest extends AppRun {

	ConfSotParmActivity screen;
	ActivityController<ConfSotParmActivity> controller;

	// Connects, then presses the main screen's button and opens what it starts.
	private ConfSotParmActivity open(int button) throws Exception {
		// Waits until the status shows Connected before the click, so the new screen starts with a
		// live link.
		startConnected();
		main.get().findViewById(button).performClick();
		return openNext(main.get());
	}

	private ConfSotParmActivity openNext(android.app.Activity from) {
		// Builds the screen from the Intent that the given activity started next, with the extras
		// the app put in it.
		controller = Robolectric.buildActivity(ConfSotParmActivity.class,
				shadowOf(from).getNextStartedActivity()).setup();
		screen = controller.get();
		return screen;
	}

	private void press(int id) {
		screen.findViewById(id).performClick();
	}

	// What the rows show: the value under each name.
	private List<String> rows() {
		ViewGroup layout = (ViewGroup) screen.findViewById(R.id.linearLayout1);
		List<String> values = new ArrayList<String>();
		// Names sit at even indices and values at odd ones; a spinner's value is its selected
		// item.
		for (int i = 1; i < layout.getChildCount(); i += 2) {
			View value = layout.getChildAt(i);
			values.add(value instanceof Spinner ? ((Spinner) value).getSelectedItem().toString()
					: ((TextView) value).getText().toString());
		}
		return values;
	}

	private EditText row(int n) {
		ViewGroup layout = (ViewGroup) screen.findViewById(R.id.linearLayout1);
		// Value n is child 2n + 1; row(2) is child 5, the third value.
		return (EditText) layout.getChildAt(2 * n + 1);
	}

	private static void answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
	}

	@Test
	public void controlPanelShowsTheLiveStatusAndSendsTheCommands() throws Exception {
		device.registers.put(43102, 1);
		device.registers.put(43103, 2);
		device.registers.put(43104, 3);
		// 5000 appears as "50.00 %", hundredths of a percent.
		device.registers.put(40300, 5000);
		open(R.id.btnTestJJ);
		until(() -> rows().equals(List.of(" ", "Pass", "Fail", "Warning", "50.00 %")));
		assertEquals(View.GONE, screen.findViewById(R.id.btn9).getVisibility());

		int[] buttons = { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn6, R.id.btn7 };
		// The code each confirmed button writes to 43101: btn1 writes 1, btn4 writes 99, btn7
		// writes 22.
		int[] codes = { 1, 2, 3, 99, 21, 22 };
		for (int i = 0; i < buttons.length; i++) {
			press(buttons[i]);
			answer(DialogInterface.BUTTON_POSITIVE);
			int code = codes[i];
			until(() -> device.get(43101) == code);
		}

		// Reset to 0, so any write made after the cancelled dialog would show up in 43101.
		device.registers.put(43101, 0);
		press(R.id.btn1);
		answer(DialogInterface.BUTTON_NEGATIVE);
		int[] liveReads = { 0 };
		// The condition is false for its first 50 calls, so the looper idles 50 steps of 60 ms
		// before the check below.
		until(() -> ++liveReads[0] > 50);
		assertEquals(0, device.get(43101));
	}

	@Test
	public void clockIsReadTakenFromThePhoneAndWritten() throws Exception {
		// Register and value pairs: year 40907 = 2031, month 40906 = 12, day 40905 = 24, hour
		// 40903 = 13, minute 40902 = 45, second 40901 = 30.
		int[] clock = { 40907, 2031, 40906, 12, 40905, 24, 40903, 13, 40902, 45, 40901, 30 };
		for (int i = 0; i < clock.length; i += 2) {
			device.registers.put(clock[i], clock[i + 1]);
		}
		open(R.id.btnTestJJ);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_conf_time));
		press(R.id.btn1);
		until(() -> rows().equals(List.of("2031 YYYY", "12 MO", "24 DD", "13 HH", "45 MM", "30 SS")));

		// btn3 fills the rows from the phone's clock, and btn2 then writes them to the device.
		press(R.id.btn3);
		String year = Calendar.getInstance().get(Calendar.YEAR) + " YYYY";
		until(() -> rows().get(0).equals(year));
		press(R.id.btn2);
		until(() -> device.get(40907) != 2031);
		for (int i = 0; i < clock.length; i += 2) {
			// Each clock register on the device must equal the app's copy in Parm.mbValue.
			assertEquals((int) Parm.mbValue.get(clock[i]), device.get(clock[i]));
		}
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), device.get(40907));
	}

	// The SOT settings screen, opened by btn9's handler on the control panel (btn9 is hidden
	// there), with the panel paused and stopped below it as Android does. Gives the panel.
	private ActivityController<ConfSotParmActivity> readSotSettings() throws Exception {
		// Expected display: 43611 = 2 shows "Yes", 43612 = 5000 shows "5.000 sec", 43614 = 250
		// shows "2.50 bar", 43615 = 600 shows "6.00 bar" and 43616 = 20000 shows "20.000 sec";
		// 43613 has no row.
		int[] settings = { 43611, 2, 43612, 5000, 43613, 7, 43614, 250, 43615, 600, 43616, 20000 };
		for (int i = 0; i < settings.length; i += 2) {
			device.registers.put(settings[i], settings[i + 1]);
		}
		open(R.id.btnTestJJ);
		ActivityController<ConfSotParmActivity> panel = controller;
		press(R.id.btn9);
		// The panel is paused before the new screen is created and stopped after it, as Android
		// does.
		panel.pause();
		openNext(panel.get());
		panel.stop();
		// Zeroing the app's copy proves that the value asserted below came from the device's
		// reply.
		Parm.mbValue.put(43614, 0);
		press(R.id.btn1);
		// First the read job leaves the waiting state 4, then it returns to 4, so the wait covers
		// this job and not an earlier one.
		until(() -> Modbus.v_modbus_task_state_sdcard != 4);
		// The driver's own read job keeps what the device answered.
		until(() -> Modbus.v_modbus_task_state_sdcard == 4);
		assertEquals(250, (int) Parm.mbValue.get(43614));
		until(() -> rows().equals(List.of("Yes", "5.000 sec", "2.50 bar", "6.00 bar", "20.000 sec")));
		return panel;
	}

	@Test
	public void sotSettingsAreReadAndAnEditedStartPressureLowIsWritten() throws Exception {
		ActivityController<ConfSotParmActivity> panel = readSotSettings();
		// Bar in hundredths: "3.75" becomes 375 in 43614; the other registers must keep their
		// seeded values.
		row(2).setText("3.75");
		press(R.id.btn2);
		until(() -> device.get(43614) == 375);
		assertEquals(7, device.get(43613));
		assertEquals(5000, device.get(43612));

		// Back on the control panel, its live status goes on.
		screen.finish();
		controller.pause();
		panel.restart().resume();
		controller.stop().destroy();
		screen = panel.get();
		// "Fail" can appear only if the panel's polling runs again after the return.
		device.registers.put(43102, 2);
		until(() -> rows().contains("Fail"));
	}

	@Test
	public void sotSettingsWriteReachesTheDevice() throws Exception {
		readSotSettings();
		// Seconds in thousandths: "7.5" becomes 7500 in 43612, while the unedited 43614 stays 250.
		row(1).setText("7.5");
		press(R.id.btn2);
		until(() -> device.get(43612) == 7500);
		assertEquals(250, device.get(43614));
	}

	private static void writeFile(File card, String path, byte[] content, int crc) throws Exception {
		File file = new File(card, "VALCON/VA-10234/" + path);
		file.getParentFile().mkdirs();
		// The file on the simulated card is the content followed by two CRC bytes, high byte
		// first.
		byte[] data = java.util.Arrays.copyOf(content, content.length + 2);
		data[content.length] = (byte) (crc >> 8);
		data[content.length + 1] = (byte) crc;
		Files.write(file.toPath(), data);
	}

	private static void writeFile(File card, String path, String text) throws Exception {
		byte[] content = text.getBytes(StandardCharsets.ISO_8859_1);
		// The CRC the device computes, so this file passes the check.
		writeFile(card, path, content, ValveController.crc16(content, content.length));
	}

	private static File phone(String path) {
		return new File(Environment.getExternalStorageDirectory(), "VALCON/Plant4ValveVA-10234/" + path);
	}

	@Test
	public void fileSyncCopiesTheDevicesFilesOnce() throws Exception {
		File card = new File(folder.getRoot(), "card");
		StringBuilder log = new StringBuilder();
		// Thirty lines such as "0;100.5" through "29;71.5".
		for (int i = 0; i < 30; i++) {
			log.append(i).append(";").append(100 - i).append(".5\n");
		}
		writeFile(card, "PST/T0001.CSV", log.toString());
		writeFile(card, "SOT/T0002.CSV", "time;pressure\n0;6.20\n1;6.18\n2;6.10\n");
		// Written with a fixed CRC value; the test expects this file not to be copied.
		writeFile(card, "FST/T0003.CSV", "time;position\n".getBytes(), 0x1234);
		File oneByte = new File(card, "VALCON/VA-10234/EST/T0004.CSV");
		oneByte.getParentFile().mkdirs();
		// A single byte, too short to hold the two CRC bytes; the test expects no copy.
		Files.write(oneByte.toPath(), new byte[] { 'x' });

		open(R.id.btnFront3);
		sync();
		for (String path : new String[] { "PST/T0001.CSV", "SOT/T0002.CSV" }) {
			byte[] original = Files.readAllBytes(new File(card, "VALCON/VA-10234/" + path).toPath());
			// The card file, decoded as ISO-8859-1, must equal the phone copy decoded as UTF-8.
			assertEquals(new String(original, StandardCharsets.ISO_8859_1),
					new String(Files.readAllBytes(phone(path).toPath()), StandardCharsets.UTF_8));
		}
		assertFalse(phone("FST/T0003.CSV").exists());
		assertFalse(phone("EST/T0004.CSV").exists());
		// Two of the four files are not copied, so the status reads "Error".
		until(() -> rows().equals(List.of("Error", "4", "2", "4")));

		// Only the files that failed their CRC are read again, and counted as this sync's own.
		sync();
		until(() -> rows().equals(List.of("Error", "4", "2", "2")));

		// btn7 is hidden, but performClick still runs its listener, which lists the copied files.
		assertEquals(View.GONE, screen.findViewById(R.id.btn7).getVisibility());
		press(R.id.btn7);
		ListView list = (ListView) screen.findViewById(R.id.listview1);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(List.of(list.getAdapter().getItem(0), list.getAdapter().getItem(1))
				.contains("VALCON/Plant4ValveVA-10234/PST/T0001.CSV"));

		// With the two files that fail removed, the third sync finds two files and copies none
		// again.
		new File(card, "VALCON/VA-10234/FST/T0003.CSV").delete();
		oneByte.delete();
		sync();
		until(() -> rows().equals(List.of("Syncronization Finished", "2", "0", "0")));
	}

	private void sync() throws Exception {
		// Set to 2 first, so the wait for 1 ends only when this sync finishes and not on an
		// earlier sync's value.
		Main1.is_read_data_finished = 2;
		press(R.id.btn6);
		until(() -> Main1.is_read_data_finished == 1);
	}
}
