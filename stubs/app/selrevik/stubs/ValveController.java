package app.selrevik.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the valve controller at the other end of the Bluetooth link (test code, never part
 * of the app): a Modbus RTU slave (id 1) with its own register map, answering functions 03, 06 and
 * 16, and a storage card that is a folder on disk. Register 46001 takes a command ("CD\" to the
 * root, "CD name", "READ name"), 46101 = n puts entry n of the current folder at 46201.., 46103 = n
 * puts block n (128 bytes) of the picked file at 46301... Whoever creates it sets the identity
 * registers; ShadowValveDevice hands it each socket the app opens to its address.
 */
public class ValveController {

	private static final Map<String, ValveController> devices = new ConcurrentHashMap<String, ValveController>();

	public final Map<Integer, Integer> registers = new ConcurrentHashMap<Integer, Integer>();
	// The next requests that are answered with exception 6 (busy), or with a reply whose CRC is
	// spoilt, as noise on the link would.
	public volatile int busy = 0;
	public volatile int corrupt = 0;

	private final File card;
	private File dir;
	private File file;

	public ValveController(String address, File card) {
		this.card = card;
		this.dir = card;
		devices.put(address, this);
	}

	static ValveController at(String address) {
		return devices.get(address);
	}

	public static void removeAll() {
		devices.clear();
	}

	public int get(int reg) {
		Integer value = registers.get(reg);
		return value == null ? 0 : value;
	}

	public void setUint32(int reg, int value) {
		registers.put(reg, value >>> 16);
		registers.put(reg + 1, value & 0xFFFF);
	}

	// Two bytes a register, first byte high; the rest of from..to is zero.
	public void setString(int from, int to, byte[] text) {
		for (int reg = from; reg <= to; reg++) {
			int i = 2 * (reg - from);
			registers.put(reg, (i < text.length ? (text[i] & 0xFF) << 8 : 0) | (i + 1 < text.length ? text[i + 1] & 0xFF : 0));
		}
	}

	public void setString(int from, int to, String text) {
		setString(from, to, text.getBytes());
	}

	// CRC-16 of Modbus (init 0xFFFF, polynomial 0xA001).
	public static int crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}

	// Serves one socket on its own thread: requests from the app's output, replies to its input.
	void attach(final BluetoothSocket socket) {
		final ShadowBluetoothSocket shadow = Shadow.extract(socket);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				InputStream requests = shadow.getOutputStreamSink();
				OutputStream replies = shadow.getInputStreamFeeder();
				ByteArrayOutputStream pending = new ByteArrayOutputStream();
				boolean connected = false;
				try {
					while (!connected || socket.isConnected()) {
						connected |= socket.isConnected();
						if (requests.available() == 0) {
							Thread.sleep(2);
							continue;
						}
						byte[] read = new byte[requests.available()];
						pending.write(read, 0, requests.read(read));
						byte[] data = pending.toByteArray();
						int length = data.length < 7 ? 0 : data[1] == 16 ? 9 + (data[6] & 0xFF) : 8;
						if (length > 0 && data.length >= length) {
							byte[] reply = answer(Arrays.copyOf(data, length));
							if (corrupt > 0) {
								corrupt--;
								reply[reply.length - 1] ^= 0x55;
							}
							replies.write(reply);
							replies.flush();
							pending.reset();
							pending.write(data, length, data.length - length);
						}
					}
					replies.close();
				} catch (IOException | InterruptedException e) {
					// the app's end is gone
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Unlike a Modbus slave, this one checks neither the request's CRC nor its slave id, and it
	 * treats every function but 3 and 6 as a write of several registers (16).
	 */
	private synchronized byte[] answer(byte[] request) throws IOException {
		int function = request[1] & 0xFF;
		int reg = 40001 + ((request[2] & 0xFF) << 8 | (request[3] & 0xFF));
		int value = (request[4] & 0xFF) << 8 | (request[5] & 0xFF);
		if (busy > 0) {
			busy--;
			return frame(new byte[] { request[0], (byte) (function | 0x80), 6 });
		}
		if (function == 3) {
			// A Modbus slave refuses reads of more than 125 registers. Here any count is answered,
			// and its byte count wraps past 127 registers.
			byte[] reply = new byte[3 + 2 * value];
			reply[0] = request[0];
			reply[1] = 3;
			reply[2] = (byte) (2 * value);
			for (int i = 0; i < value; i++) {
				reply[3 + 2 * i] = (byte) (get(reg + i) >> 8);
				reply[4 + 2 * i] = (byte) get(reg + i);
			}
			return frame(reply);
		}
		if (function == 6) {
			write(reg, value, new byte[] { request[4], request[5] });
		} else {
			write(reg, value, Arrays.copyOfRange(request, 7, 7 + 2 * value));
		}
		return frame(Arrays.copyOf(request, 6));
	}

	private static byte[] frame(byte[] body) {
		byte[] frame = Arrays.copyOf(body, body.length + 2);
		int crc = crc16(body, body.length);
		frame[body.length] = (byte) crc;
		frame[body.length + 1] = (byte) (crc >> 8);
		return frame;
	}

	// Stores the registers, then carries out what a write to the storage registers asks for.
	private void write(int reg, int count, byte[] bytes) throws IOException {
		for (int i = 0; i < bytes.length / 2; i++) {
			registers.put(reg + i, (bytes[2 * i] & 0xFF) << 8 | (bytes[2 * i + 1] & 0xFF));
		}
		if (reg == 46001) {
			String command = new String(bytes, "ISO-8859-1").replace("\0", "").trim();
			if (command.equals("CD\\")) {
				dir = card;
			} else if (command.startsWith("CD ")) {
				dir = new File(dir, command.substring(3).trim());
			} else if (command.startsWith("READ ")) {
				file = new File(dir, command.substring(5).trim());
			}
		} else if (reg == 46101) {
			setString(46201, 46264, entry(get(46101)));
		} else if (reg == 46103) {
			byte[] content = Files.readAllBytes(file.toPath());
			int from = Math.min(content.length, (get(46103) - 1) * 128);
			setString(46301, 46364, Arrays.copyOfRange(content, from, Math.min(content.length, from + 128)));
		}
	}

	// Entry n (from 1) of the current folder, by name; a missing folder reads as empty.
	private String entry(int n) {
		TreeMap<String, String> entries = new TreeMap<String, String>();
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			entries.put(f.getName(), f.isDirectory() ? "[" + f.getName() + "];" : f.getName() + "," + f.length() + ",");
		}
		String[] list = entries.values().toArray(new String[0]);
		if (!dir.equals(card)) {
			n = n - 2;
			if (n == -1) {
				return "[.];";
			} else if (n == 0) {
				return "[..];";
			}
		}
		return n >= 1 && n <= list.length ? list[n - 1] : "<EOD>;";
	}
}
