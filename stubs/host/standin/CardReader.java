/*
 * Stand-in for the Bluetooth card reader, at the far end of the socket that Robolectric's
 * ShadowBluetoothSocket gives ConnectThread (its output sink is what the app writes, its input
 * feeder what the app reads). Frames both ways: 04 04 04, payload length (2 bytes), payload, 03,
 * 16-bit sum of the payload; a payload is a command letter and text fields split by 0x1C:
 * I device info (serial, task and core versions), G the named parameters it holds (name=value),
 * P store name=value parameters (DownParam), L login (00 when merchant, terminal number and master
 * key are held), C the card number (once a card is presented with setCard), H the host's answer
 * (acknowledged), D firmware download mode. In download mode it takes FileSenderThread's packets
 * (55 55 AA AA ..., 4173 bytes), checks checksum, trailer, offset and CRC, and on a whole file
 * named task or kernel keeps its first line as the new task or core version.
 * install() plays the phone's side: Bluetooth on, the reader bonded; connect() links the app to it;
 * enroll() registers a merchant for this reader's serial at the API stand-in.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.synerio.MiniPosSDK.MiniPosDriverInterface;
import com.synerio.bluetooth.BluetoothConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public final class CardReader {
	public static final String NAME = "MPOS-G1";
	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String SERIAL = "G1000001";
	public static final String TASK = "1.0.2";
	public static final String CORE = "2.0.1";
	public static final String CARD = "6222021234567890128";
	static final String FS = "\u001c";

	private static final Map<String, String> PARAMS = new ConcurrentHashMap<>();
	private static final Map<String, ByteArrayOutputStream> IMAGES = new HashMap<>();
	private static final Map<String, CRC32> CRCS = new HashMap<>();
	private static volatile String task = TASK;
	private static volatile String core = CORE;
	private static volatile String card;
	private static volatile boolean waitingCard;
	private static boolean downloading;
	private static Thread thread;
	private static BluetoothSocket attached;
	private static OutputStream out;

	private CardReader() {
	}

	/** Presents a card: the reader gives its number once, now or at the next card request. */
	public static void setCard(String pan) {
		card = pan;
	}

	public static void setVersions(String taskVersion, String coreVersion) {
		task = taskVersion;
		core = coreVersion;
	}

	/** A parameter the reader holds (MerchantNo, TerminalNo, MastKey1...), or null. */
	public static String param(String name) {
		return PARAMS.get(name);
	}

	public static void setParam(String name, String value) {
		PARAMS.put(name, value);
	}

	/**
	 * A fresh, unprovisioned reader with the shipped versions, bonded and named on an enabled
	 * adapter; a link left from an earlier run is closed. Returns the reader's device.
	 */
	public static synchronized BluetoothDevice install() {
		if (BluetoothConnection.getInstance() != null) {
			BluetoothConnection.getInstance().disconnect();
		}
		ReflectionHelpers.setStaticField(BluetoothConnection.class, "instance", null);
		MiniPosDriverInterface.DeviceDriverDestroy();
		PARAMS.clear();
		IMAGES.clear();
		CRCS.clear();
		setVersions(TASK, CORE);
		card = null;
		waitingCard = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		if (thread == null) {
			thread = new Thread(CardReader::run, "CardReader");
			thread.setDaemon(true);
			thread.start();
		}
		return device;
	}

	/** install(), then the app's driver connects to the reader as ConnectDeviceActivity does. */
	public static void connect() throws InterruptedException {
		MiniPosDriverInterface.dopen(install(), RuntimeEnvironment.getApplication());
		for (int i = 0; i < 100 && !BluetoothConnection.getInstance().isConnected(); i++) {
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Registers a merchant with this reader's serial at the API stand-in (password 123456, as
	 * PersonInfoActivity's form would) and returns it; provisioned: the reader also holds its
	 * numbers and a master key, as after a key download.
	 */
	public static Map<String, Object> enroll(String phone, boolean provisioned) throws IOException {
		String boundary = "reader" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		String[] fields = {"merType", "1", "passwd", "123456", "phone", phone, "certNo", "110101199001011234",
				"certExpdate", "2030-01-01", "accountType", "1", "isPrivate", "1", "settleAccno", CARD, "settleBank",
				"bank", "lawMan", "name", "mchAddr", "addr", "bankName", "bank", "province", "p", "city", "c",
				"bankBranch", "b", "accName", "name", "areaCode", "1000", "sn", SERIAL, "file1", null, "file2", null,
				"file3", null, "file4", null, "file10", null};
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append(fields[i + 1] == null ? "\"; filename=\"" + fields[i] + ".jpg\"\r\n\r\nJPEG\r\n"
							: "\"\r\n\r\n" + fields[i + 1] + "\r\n");
		}
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:18081/MposApp/registerMchInfo.action")
				.openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		http.getOutputStream().write(body.append("--").append(boundary).append("--\r\n").toString()
				.getBytes(StandardCharsets.UTF_8));
		http.getInputStream().readAllBytes();
		Map<String, Object> merchant = ApiServer.merchant(phone);
		if (provisioned) {
			PARAMS.put("MerchantNo", (String) merchant.get("mid"));
			PARAMS.put("TerminalNo", (String) merchant.get("tid"));
			PARAMS.put("MastKey1", "00112233445566778899AABBCCDDEEFF");
		}
		return merchant;
	}

	public static byte[] frame(byte[] payload) {
		// ConnectThread.write scans every frame for an 8583 answer starting 0x60: keep it out of the length
		if ((payload.length & 0xff) == 0x60) {
			payload = Arrays.copyOf(payload, payload.length + 1);
		}
		int n = payload.length;
		int sum = sum(payload);
		byte[] f = new byte[n + 8];
		f[0] = f[1] = f[2] = 4;
		f[3] = (byte) (n >> 8);
		f[4] = (byte) n;
		System.arraycopy(payload, 0, f, 5, n);
		f[n + 5] = 3;
		f[n + 6] = (byte) (sum >> 8);
		f[n + 7] = (byte) sum;
		return f;
	}

	/** The payload of a whole frame with a right sum, else null. */
	public static byte[] payload(byte[] f) {
		if (f.length < 8 || f[0] != 4 || f[1] != 4 || f[2] != 4) {
			return null;
		}
		int n = (f[3] & 0xff) << 8 | f[4] & 0xff;
		if (f.length != n + 8 || f[n + 5] != 3) {
			return null;
		}
		byte[] p = Arrays.copyOfRange(f, 5, n + 5);
		int sum = sum(p);
		return f[n + 6] == (byte) (sum >> 8) && f[n + 7] == (byte) sum ? p : null;
	}

	private static int sum(byte[] data) {
		int sum = 0;
		for (byte b : data) {
			sum += b & 0xff;
		}
		return sum;
	}

	private static void run() {
		byte[] pending = new byte[16384];
		int count = 0;
		InputStream in = null;
		while (true) {
			try {
				BluetoothSocket socket = BluetoothConnection.socket;
				if (socket != null && socket != attached && socket.isConnected()) {
					attached = socket;
					in = shadowOf(socket).getOutputStreamSink();
					out = shadowOf(socket).getInputStreamFeeder();
					count = 0;
				} else if (attached != null && !attached.isConnected()) {
					out.close(); // the link dropped: ConnectThread's read ends
					attached = null;
					in = null;
				}
				if (waitingCard && card != null) {
					waitingCard = false;
					reply("C" + card);
					card = null;
				}
				if (in == null || in.available() == 0) {
					Thread.sleep(10);
					continue;
				}
				count += in.read(pending, count, Math.min(in.available(), pending.length - count));
				int used;
				while (count > 0 && (used = consume(pending, count)) > 0) {
					count -= used;
					System.arraycopy(pending, used, pending, 0, count);
				}
			} catch (Exception e) { // an uncaught one would reach the app's crash handler, which exits
				e.printStackTrace();
			}
		}
	}

	/** Bytes taken from the start of b (a frame, a packet, or one stray byte); 0 when more must come. */
	private static int consume(byte[] b, int n) throws IOException {
		if (b[0] == 4) {
			if (n < 5) {
				return 0;
			}
			int len = (b[3] & 0xff) << 8 | b[4] & 0xff;
			if (b[1] != 4 || b[2] != 4 || len > 4096) {
				return 1;
			}
			if (n < len + 8) {
				return 0;
			}
			byte[] p = payload(Arrays.copyOf(b, len + 8));
			if (p == null) {
				return 1;
			}
			command(new String(p, StandardCharsets.ISO_8859_1));
			return len + 8;
		}
		if (b[0] == 0x55) {
			if (n < 4) {
				return 0;
			}
			if (b[1] != 0x55 || b[2] != (byte) 0xAA || b[3] != (byte) 0xAA) {
				return 1;
			}
			if (n < 4173) {
				return 0;
			}
			packet(Arrays.copyOf(b, 4173));
			return 4173;
		}
		return 1;
	}

	private static void command(String p) throws IOException {
		char command = p.charAt(0);
		String[] fields = p.substring(1).split(FS, -1);
		downloading = command == 'D';
		switch (command) {
		case 'I':
			reply("I" + SERIAL + FS + task + FS + core);
			break;
		case 'G':
			StringBuilder held = new StringBuilder("G");
			for (String name : fields) {
				String value = "SnNo".equals(name) ? SERIAL : PARAMS.get(name);
				if (value != null) {
					held.append(held.length() > 1 ? FS : "").append(name).append('=').append(value);
				}
			}
			reply(held.toString());
			break;
		case 'P':
			for (String field : fields) {
				PARAMS.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
			}
			reply("P00");
			break;
		case 'L':
			boolean ready = PARAMS.containsKey("MerchantNo") && PARAMS.containsKey("TerminalNo")
					&& PARAMS.containsKey("MastKey1");
			reply(ready ? "L00" : "LA0");
			break;
		case 'C':
			waitingCard = true;
			break;
		default:
			reply(command + "00");
		}
	}

	private static void reply(String payload) throws IOException {
		out.write(frame(payload.getBytes(StandardCharsets.ISO_8859_1)));
		out.flush();
	}

	private static void packet(byte[] b) {
		byte check = 0;
		for (int i = 4; i < 4168; i++) {
			check += b[i];
		}
		int nameEnd = 9;
		while (nameEnd < 59 && b[nameEnd] != 0) {
			nameEnd++;
		}
		String name = new String(b, 9, nameEnd - 9, StandardCharsets.ISO_8859_1);
		long size = uint32(b, 60);
		long crcField = uint32(b, 64);
		long offset = uint32(b, 68);
		int serial = b[5] & 0xff;
		boolean last = serial + 1 == (b[6] & 0xff);
		if (serial == 0) {
			IMAGES.put(name, new ByteArrayOutputStream());
			CRCS.put(name, new CRC32());
		}
		ByteArrayOutputStream image = IMAGES.get(name);
		boolean trailer = b[4168] == 0x55 && b[4169] == (byte) 0xAA && b[4170] == 0x55 && b[4171] == (byte) 0xAA;
		if (!downloading || check != b[4172] || !trailer || image == null || image.size() != offset) {
			System.out.println("CardReader: firmware packet " + serial + " of " + name + " refused");
			IMAGES.remove(name);
			return;
		}
		int len = (int) Math.min(4096, size - offset);
		image.write(b, 72, len);
		CRC32 crc = CRCS.get(name);
		crc.update(b, 72, len);
		// the sender's crc register runs across the packets, complemented on the last one only
		if (crcField != (last ? crc.getValue() : ~crc.getValue() & 0xffffffffL)) {
			System.out.println("CardReader: firmware packet " + serial + " of " + name + " has a wrong CRC");
			IMAGES.remove(name);
			return;
		}
		if (last && image.size() == size) {
			String text = new String(image.toByteArray(), StandardCharsets.ISO_8859_1);
			String version = text.substring(0, Math.max(text.indexOf('\n'), 0));
			if ("task".equals(name)) {
				task = version;
			} else if ("kernel".equals(name)) {
				core = version;
			}
			System.out.println("CardReader: firmware " + name + " " + version + " installed");
			IMAGES.remove(name);
		}
	}

	private static long uint32(byte[] b, int at) {
		return (b[at] & 0xffL) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
	}
}
