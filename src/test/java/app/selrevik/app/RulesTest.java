/*
 * Checks the Modbus driver directly: requests are taken off the transmit queue as hex text, and
 * replies are built with the driver's own CRC and fed in piece by piece. Two tests run against the
 * connected controller to see busy and corrupt replies retried, and two check how directory
 * entries and tags are parsed.
 */
package app.selrevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.selrevik.library.Modbus;

import java.util.Arrays;

import org.junit.Test;

/** The rules the jobs rest on: the driver's frames, replies, busy and corrupt answers, parsing. */
public class RulesTest extends AppRun {

	/**
	 * Peeks, then removes, so each call returns the next queued request in order.
	 */
	private static String sent() {
		String frame = Modbus.f_display_modbus_telegram_Tx(Modbus.modbus_message_tx_peek());
		Modbus.modbus_message_tx_remove();
		return frame;
	}

	// A read reply of slave 1 carrying data, with its CRC.
	private static byte[] readReply(byte[] data) {
		// 6 data bytes make an 11-byte reply; the CRC covers all but its own two bytes and is
		// stored low byte first.
		byte[] reply = new byte[data.length + 5];
		reply[0] = 1;
		reply[1] = 3;
		reply[2] = (byte) data.length;
		System.arraycopy(data, 0, reply, 3, data.length);
		int crc = 0xFFFF;
		for (int i = 0; i < reply.length - 2; i++) {
			crc = Modbus.math_crc16(reply[i], crc);
		}
		reply[reply.length - 2] = (byte) crc;
		reply[reply.length - 1] = (byte) (crc >> 8);
		return reply;
	}

	@Test
	public void requestsAreRtuFramesWithTheirCrc() {
		// 40001 goes out as address 0 and 46001 as 0x1770, and "READ1" is zero-padded to 3
		// registers. Map_Write only fills the local map, which Write_Block1 then sends from
		// 0x0384.
		Modbus.Driver_Modbus_Read1(1, 40001, 1);
		Modbus.Driver_Modbus_Write1(1, 40002, 3);
		Modbus.Driver_Modbus_Write_String(1, 46001, "CD\\ ");
		Modbus.Driver_Modbus_Write_String(1, 46001, "READ1");
		Modbus.Driver_Modbus_Map_Write(40901, 0x1234);
		Modbus.Driver_Modbus_Map_Write(40902, 7);
		Modbus.Driver_Modbus_Write_Block1(1, 40901, 2);
		assertEquals("01 03 00 00 00 01 84 0A", sent());
		assertEquals("01 06 00 01 00 03 98 0B", sent());
		assertEquals("01 10 17 70 00 02 04 43 44 5C 20 72 32", sent());
		assertEquals("01 10 17 70 00 03 06 52 45 41 44 31 00 2B DB", sent());
		assertTrue(sent().startsWith("01 10 03 84 00 02 04 12 34 00 07 "));
		assertTrue(Modbus.is_modbus_message_tx_empty());
	}

	// A read reply in three pieces fills the map from the start register of the read it answers.
	@Test
	public void aReplySplitOverSeveralReadsFillsTheMap() {
		Modbus.Driver_Modbus_Read1(1, 40001, 3);
		byte[] reply = readReply(new byte[] { 0, 1, (byte) 0x86, (byte) 0xA0, 'A', 'B' });
		Modbus.modbus_message_rx_add(Arrays.copyOfRange(reply, 0, 2));
		Modbus.modbus_message_rx_add(Arrays.copyOfRange(reply, 2, 7));
		// Only 7 of the 11 bytes are in, too few for a whole reply, so nothing is taken yet.
		assertTrue(Modbus.is_modbus_message_rx_empty());
		Modbus.modbus_message_rx_add(Arrays.copyOfRange(reply, 7, 11));
		assertTrue(Modbus.is_modbus_message_rx_crc_ok());
		// 0x000186A0 across 40001 and 40002 is 100000, and 'A','B' fill 40003.
		assertEquals(100000, Modbus.Driver_Modbus_Map_Read_uint32(40001));
		assertEquals("AB", Modbus.Driver_Modbus_Map_Read_String(40003, 40010));
	}

	@Test
	public void aBusyDeviceIsAskedAgainAfterAWait() throws Exception {
		startConnected();
		device.registers.put(40300, 4321);
		// The controller answers the next two requests with exception 6; busy back at 0 shows the
		// driver asked again.
		device.busy = 2;
		Modbus.Driver_Modbus_Read1(1, 40300, 1);
		until(() -> Modbus.Driver_Modbus_Map_Read(40300) == 4321);
		assertEquals(0, device.busy);
	}

	@Test
	public void aCorruptReplyIsDroppedAndTheRequestSentAgain() throws Exception {
		startConnected();
		device.registers.put(40300, 1234);
		// The next reply's last CRC byte is spoilt; the value arriving anyway shows the bad frame
		// was dropped and the read resent.
		device.corrupt = 1;
		Modbus.Driver_Modbus_Read1(1, 40300, 1);
		until(() -> Modbus.is_modbus_message_tx_empty() && Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting);
		assertEquals(1234, Modbus.Driver_Modbus_Map_Read(40300));
		assertTrue(Modbus.is_modbus_message_rx_empty());
	}

	// A directory entry read from 46201: its text up to the first ',' and the size after it.
	@Test
	public void directoryEntriesGiveTheNameAndTheFileSize() {
		Main1 activity = start();
		// 16 registers are 32 bytes, so the entry is zero-padded to fill the reply.
		Modbus.Driver_Modbus_Read1(1, 46201, 16);
		Modbus.modbus_message_rx_add(readReply(Arrays.copyOf("T0001.CSV,300,".getBytes(), 32)));
		assertEquals("T0001.CSV", Modbus.v_modbus_last_dir_string);
		assertEquals(300, activity.SDCard_Read_File_Size());

		Modbus.Driver_Modbus_Read1(1, 46201, 16);
		Modbus.modbus_message_rx_add(readReply(Arrays.copyOf("[PST];".getBytes(), 32)));
		assertEquals("[PST];", Modbus.v_modbus_last_dir_string);
	}

	@Test
	public void dirTagsKeepLettersDigitsAndDashes() {
		Main1 activity = start();
		// The short tag comes out upper-cased with spaces dropped and can be cut short, while the
		// long tag only drops spaces.
		assertEquals("VA-10234", activity.f_dir_tag(" Plant 4 Valve va-10234 "));
		assertEquals("AB1234", activity.f_dir_tag("AB 12345"));
		assertEquals("Plant4Valveva-10234", activity.f_long_dir_tag(" Plant 4 Valve va-10234 "));
	}
}
