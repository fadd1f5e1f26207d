package app.selrevik.library;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Modbus RTU master for slave telegrams over the Bluetooth link. Requests are queued as whole
 * frames in TX; the task loop in Main1 sends the TX head and waits for its reply in RX. Registers
 * are the 4xxxx numbers of the callers; on the wire the address is register - 40001. Everything is
 * static, so every screen shares one driver.
 */
public class Modbus {

	// Driver state and job state of the task loop in Main1 (4 = waiting).
	public static int v_modbus_task_state = 0;
	public static int v_modbus_task_state_sdcard = 0;

	public static int v_bluetooth_ready = 0;
	public static int v_data_package_rxtx = 0;
	public static int v_Modbus_telegramcounter = 0;

	// Set by an exception reply with code 6 (device busy); the task loop waits and resends.
	public static int is_rx_busy = 0;
	public static int busy_wait_timeout = 0;

	// Text of the last directory entry read from register 46201, up to the first ',' or zero byte.
	public static String v_modbus_last_dir_string = "";

	public static String[] array_files = new String[10000];
	public static int[] array_files_size = new int[10000];

	/**
	 * A register that is absent reads as 0.
	 */
	private static final Map<Integer, Integer> map = new HashMap<Integer, Integer>();
	private static final LinkedList<byte[]> tx = new LinkedList<byte[]>();
	private static final LinkedList<byte[]> rx = new LinkedList<byte[]>();
	// Bytes of a reply that has not arrived whole yet.
	private static final ByteArrayOutputStream rx_part = new ByteArrayOutputStream();

	// ****** CRC-16 (Modbus): init 0xFFFF, polynomial 0xA001, one byte at a time ******
	public static int math_crc16(byte v_byte, int v_crc) {
		// Masked so a negative byte does not set the upper bits.
		v_crc ^= v_byte & 0xFF;
		for (int i = 0; i < 8; i++) {
			if ((v_crc & 1) != 0) {
				v_crc = (v_crc >> 1) ^ 0xA001;
			} else {
				v_crc = v_crc >> 1;
			}
		}
		return v_crc;
	}

	private static int crc16(byte[] v_data, int v_len) {
		int v_crc = 0xFFFF;
		for (int i = 0; i < v_len; i++) {
			v_crc = math_crc16(v_data[i], v_crc);
		}
		return v_crc;
	}

	// Appends the CRC, low byte first, and queues the frame for sending.
	private static void tx_add(byte[] v_frame) {
		// The frame must end in two spare bytes; frame() reserves them.
		int v_crc = crc16(v_frame, v_frame.length - 2);
		v_frame[v_frame.length - 2] = (byte) v_crc;
		v_frame[v_frame.length - 1] = (byte) (v_crc >> 8);
		tx.add(v_frame);
	}

	// Slave, function, address and a 16-bit value, with room for the data and the CRC.
	private static byte[] frame(int v_slave, int v_function, int v_reg, int v_value, int v_extra) {
		// Register 40001 is address 0. 46201 is address 6200 = 0x1838, sent as 18 38.
		int v_address = v_reg - 40001;
		// Six header bytes plus two CRC. Example: Driver_Modbus_Read1(1, 40011, 2) gives 01 03 00
		// 0A 00 02 and then the CRC.
		byte[] v_frame = new byte[8 + v_extra];
		v_frame[0] = (byte) v_slave;
		v_frame[1] = (byte) v_function;
		v_frame[2] = (byte) (v_address >> 8);
		v_frame[3] = (byte) v_address;
		v_frame[4] = (byte) (v_value >> 8);
		v_frame[5] = (byte) v_value;
		return v_frame;
	}

	// ****** Queued requests ******

	public static void Driver_Modbus_Read1(int v_slave, int v_reg, int v_count) {
		tx_add(frame(v_slave, 3, v_reg, v_count, 0));
	}

	public static void Driver_Modbus_Write1(int v_slave, int v_reg, int v_value) {
		tx_add(frame(v_slave, 6, v_reg, v_value, 0));
	}

	// Function 16 with the registers' values given as bytes, two to a register, first byte high.
	private static void write_multiple(int v_slave, int v_reg, byte[] v_bytes) {
		byte[] v_frame = frame(v_slave, 16, v_reg, v_bytes.length / 2, 1 + v_bytes.length);
		v_frame[6] = (byte) v_bytes.length;
		System.arraycopy(v_bytes, 0, v_frame, 7, v_bytes.length);
		tx_add(v_frame);
	}

	// The text's bytes, a zero byte padding an odd length.
	public static void Driver_Modbus_Write_String(int v_slave, int v_reg, String v_text) {
		// Rounds up to even. "abc" gives 4 bytes and a 13-byte frame with register count 2 and
		// byte count 4. "" gives a count of 0.
		byte[] v_bytes = new byte[(v_text.length() + 1) / 2 * 2];
		for (int i = 0; i < v_text.length(); i++) {
			// Only the low 8 bits of each char are sent.
			v_bytes[i] = (byte) v_text.charAt(i);
		}
		write_multiple(v_slave, v_reg, v_bytes);
	}

	// The map's values of v_reg .. v_reg + v_count - 1.
	public static void Driver_Modbus_Write_Block1(int v_slave, int v_reg, int v_count) {
		byte[] v_bytes = new byte[v_count * 2];
		for (int i = 0; i < v_count; i++) {
			v_bytes[2 * i] = (byte) (Driver_Modbus_Map_Read(v_reg + i) >> 8);
			v_bytes[2 * i + 1] = (byte) Driver_Modbus_Map_Read(v_reg + i);
		}
		write_multiple(v_slave, v_reg, v_bytes);
	}

	// ****** Register map ******

	public static int Driver_Modbus_Map_Read(int v_reg) {
		Integer v_value = map.get(v_reg);
		return v_value == null ? 0 : v_value;
	}

	public static int Driver_Modbus_Map_Read_uint16(int v_reg) {
		return Driver_Modbus_Map_Read(v_reg);
	}

	// v_reg is the high word, v_reg + 1 the low word.
	public static int Driver_Modbus_Map_Read_uint32(int v_reg) {
		// Map values never exceed 0xFFFF. A high word of 0x8000 or more makes the int negative.
		// Example: 0x0001 and 0x0002 give 65538.
		return (Driver_Modbus_Map_Read(v_reg) << 16) | Driver_Modbus_Map_Read(v_reg + 1);
	}

	// Two characters a register, high byte first, up to the first zero byte.
	public static String Driver_Modbus_Map_Read_String(int v_from, int v_to) {
		StringBuilder v_str = new StringBuilder();
		for (int v_reg = v_from; v_reg <= v_to; v_reg++) {
			int v_value = Driver_Modbus_Map_Read(v_reg);
			// A zero high byte ends the text even if the low byte is not zero.
			for (int v_char : new int[] { v_value >> 8, v_value & 0xFF }) {
				if (v_char == 0) {
					return v_str.toString();
				}
				v_str.append((char) v_char);
			}
		}
		return v_str.toString();
	}

	// Sets the local map only; nothing is sent.
	public static void Driver_Modbus_Map_Write(int v_reg, int v_value) {
		// Masked to 16 bits, so -1 is stored as 65535.
		map.put(v_reg, v_value & 0xFFFF);
	}

	// ****** Queues ******

	public static boolean is_modbus_message_tx_empty() {
		return tx.isEmpty();
	}

	public static boolean is_modbus_message_rx_empty() {
		return rx.isEmpty();
	}

	public static byte[] modbus_message_tx_peek() {
		return tx.peek();
	}

	public static byte[] modbus_message_rx_peek() {
		return rx.peek();
	}

	public static void modbus_message_tx_remove() {
		tx.poll();
	}

	public static void modbus_message_rx_remove() {
		rx.poll();
	}

	public static void modbus_message_rxtx_clear() {
		tx.clear();
		rx.clear();
		rx_part.reset();
	}

	// The last two bytes of a frame are the CRC of the rest, low byte first.
	private static boolean crc_ok(byte[] v_frame) {
		int v_crc = crc16(v_frame, v_frame.length - 2);
		return (v_frame[v_frame.length - 2] & 0xFF) == (v_crc & 0xFF)
				&& (v_frame[v_frame.length - 1] & 0xFF) == (v_crc >> 8);
	}

	public static boolean is_modbus_message_rx_crc_ok() {
		// RX must not be empty.
		return crc_ok(rx.peek());
	}

	private static String hex(byte[] v_frame) {
		StringBuilder v_str = new StringBuilder();
		for (byte v_byte : v_frame) {
			v_str.append(String.format("%02X ", v_byte & 0xFF));
		}
		return v_str.toString().trim();
	}

	public static String f_display_modbus_telegram_Tx(byte[] v_frame) {
		return hex(v_frame);
	}

	public static String f_display_modbus_telegram_Rx(byte[] v_frame) {
		return hex(v_frame);
	}

	/**
	 * Received bytes, in any split. Whole replies go to RX: a read reply is 5 + byte count long,
	 * a write reply 8 and an exception 5. Exception 6 (busy) only sets is_rx_busy.
	 */
	public static void modbus_message_rx_add(byte[] v_data) {
		rx_part.write(v_data, 0, v_data.length);
		byte[] v_buf = rx_part.toByteArray();
		int v_pos = 0;
		// Three bytes are needed to know the length, because a read reply's byte count is at index
		// 2.
		while (v_buf.length - v_pos >= 3) {
			int v_function = v_buf[v_pos + 1] & 0xFF;
			int v_len;
			if (v_function == 3) {
				v_len = 5 + (v_buf[v_pos + 2] & 0xFF);
			} else if (v_function == 6 || v_function == 16) {
				v_len = 8;
			} else if ((v_function & 0x80) != 0) {
				v_len = 5;
			} else { // not a reply this driver asked for: drop what was gathered
				// This also drops any later replies gathered in the same buffer.
				v_pos = v_buf.length;
				break;
			}
			if (v_buf.length - v_pos < v_len) {
				break;
			}
			byte[] v_frame = new byte[v_len];
			System.arraycopy(v_buf, v_pos, v_frame, 0, v_len);
			v_pos += v_len;
			// A busy exception is not queued, so the TX head stays unanswered until the task loop
			// resends.
			if ((v_function & 0x80) != 0 && v_frame[2] == 6) {
				is_rx_busy = 1;
			} else {
				rx_reply(v_frame);
			}
		}
		// Bytes of an unfinished reply are kept for the next call.
		rx_part.reset();
		rx_part.write(v_buf, v_pos, v_buf.length - v_pos);
	}

	// Queues a reply; a good read reply fills the map from the start register of the TX head.
	private static void rx_reply(byte[] v_frame) {
		rx.add(v_frame);
		byte[] v_request = tx.peek();
		// A reply that fails its CRC is still queued, but leaves the map as it was. The TX head
		// must still be the request this reply answers.
		if (v_frame[1] != 3 || v_request == null || v_request[1] != 3 || !crc_ok(v_frame)) {
			return;
		}
		// Example: address bytes 18 38 give 40001 + 6200 = 46201.
		int v_start = 40001 + ((v_request[2] & 0xFF) << 8 | (v_request[3] & 0xFF));
		// Byte count / 2 registers; the last byte of an odd count is ignored.
		for (int i = 0; i < (v_frame[2] & 0xFF) / 2; i++) {
			map.put(v_start + i, (v_frame[3 + 2 * i] & 0xFF) << 8 | (v_frame[4 + 2 * i] & 0xFF));
		}
		if (v_start == 46201) {
			// Ends at the last register read. A byte count of 8 means 46201..46204, up to 8
			// characters.
			String v_str = Driver_Modbus_Map_Read_String(46201, v_start + (v_frame[2] & 0xFF) / 2 - 1);
			int v_comma = v_str.indexOf(',');
			v_modbus_last_dir_string = v_comma < 0 ? v_str : v_str.substring(0, v_comma);
		}
	}

	/** Empties queues and map and zeroes the counters, the busy flag and the last dir string. */
	public static void init_parameters() {
		modbus_message_rxtx_clear();
		map.clear();
		v_data_package_rxtx = 0;
		v_Modbus_telegramcounter = 0;
		is_rx_busy = 0;
		v_modbus_last_dir_string = "";
	}

	/** Empties both queues and puts the driver to waiting. */
	public static void Driver_Modbus_Set_is_Ready() {
		modbus_message_rxtx_clear();
		is_rx_busy = 0;
		// 4 is the waiting state of the task loop.
		v_modbus_task_state = 4;
	}
}
