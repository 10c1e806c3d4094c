/*
 * Stand-in for the native card-reader SDK (libMiniPosSDK) behind MiniPosSDKJni's native methods:
 * a Robolectric shadow, registered with shadows= in robolectric.properties. It plays the SDK's part
 * through the project's own driver code: DeviceDriverInit(1)/DeviceOpen at init, the same for the
 * driver MiniPosSDKChangeDriver picks; commands to the reader with MiniPosDriverInterface.WriteData
 * in CardReader's frames; the reader's answers back
 * through ConnectThread's frame parser into MiniPosSDKDriverReadData; for a sale, void or balance
 * query the card number from the reader goes in an 8583 request (BankHost.pack) to the bank host
 * with WriteServer, whose answer (MiniPosSDKReadServerData) is forwarded to the reader; each
 * session ends with MiniPosSDKJni.MiniPosSDKResponce(session, code, ...) with PosHandler's codes.
 * It keeps the post-center host, the reader's parameters, serial and versions, the voucher number.
 */
package standin;

import com.synerio.MiniPosSDK.MiniPosDriverInterface;
import com.synerio.MiniPosSDK.MiniPosSDKJni;
import com.synerio.MiniPosSDK.ResponseFrameParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

@Implements(MiniPosSDKJni.class)
public class ShadowMiniPosSDKJni {
	/** Current session type while a request waits for the bank host (WriteServer refuses type 3). */
	private static final int ONLINE = 30;
	private static final Map<String, String> PARAMS = new HashMap<>();
	private static final Map<String, String> SENDING = new HashMap<>();
	private static volatile int session;
	private static volatile boolean online;
	private static String host;
	private static String serial = "";
	private static String task = "";
	private static String core = "";
	private static String processing;
	private static String amount;
	private static String original;
	private static String field39;
	private static int voucher;
	private static volatile byte[] lastDriverData;

	/** The last bytes handed to MiniPosSDKDriverReadData. */
	public static byte[] lastDriverData() {
		return lastDriverData;
	}

	/** A fresh SDK knows nothing of the reader until it asks. */
	@Implementation
	protected static synchronized int MiniPosSDKInit() {
		session = 0;
		online = false;
		PARAMS.clear();
		serial = task = core = "";
		MiniPosDriverInterface.DeviceDriverInit(1);
		return MiniPosDriverInterface.DeviceOpen();
	}

	@Implementation
	protected static synchronized int MiniPosSDKDestroy() {
		session = 0;
		online = false;
		return 0;
	}

	/** Switches the reader's line: 0 audio jack, 1 Bluetooth, 2 Bluetooth audio; the driver's init result. */
	@Implementation
	protected static int MiniPosSDKChangeDriver(int driver) {
		MiniPosDriverInterface.DeviceClose();
		int result = MiniPosDriverInterface.DeviceDriverInit(driver);
		MiniPosDriverInterface.DeviceOpen();
		return result;
	}

	@Implementation
	protected static synchronized int MiniPosSDKSetPostCenterParam(String pHost, int port, int second) {
		host = pHost + ":" + port;
		return 0;
	}

	@Implementation
	protected static int MiniPosSDKGetCurrentSessionType() {
		return online ? ONLINE : session;
	}

	@Implementation
	protected static synchronized String MiniPosSDKGetParam(String index) {
		return PARAMS.containsKey(index) ? PARAMS.get(index) : "参数" + index + "未设置";
	}

	@Implementation
	protected static synchronized String MiniPosSDKGetAppVersion() {
		return task;
	}

	@Implementation
	protected static synchronized String MiniPosSDKGetCoreVersion() {
		return core;
	}

	@Implementation
	protected static synchronized String MiniPosSDKGetDeviceID() {
		return serial;
	}

	@Implementation
	protected static int MiniPosSDKGetDeviceInfoCMD() {
		return command(2, "I");
	}

	@Implementation
	protected static int MiniPosSDKPosLogin() {
		return command(1, "L");
	}

	@Implementation
	protected static int MiniPosSDKUploadParam(String tlvObject, String names) {
		return command(20, "G" + names);
	}

	@Implementation
	protected static int MiniPosSDKDownParam(String param, String names, String values) {
		String[] name = names.split(CardReader.FS);
		String[] value = values.split(CardReader.FS, -1);
		StringBuilder payload = new StringBuilder("P");
		synchronized (ShadowMiniPosSDKJni.class) {
			SENDING.clear();
			for (int i = 0; i < name.length; i++) {
				SENDING.put(name[i], value[i]);
				payload.append(i > 0 ? CardReader.FS : "").append(name[i]).append('=').append(value[i]);
			}
		}
		return command(21, payload.toString());
	}

	@Implementation
	protected static int MiniPosSDKDownPro() {
		return command(22, "D");
	}

	@Implementation
	protected static int MiniPosSDKSaleTradeCMD(String money, String posOrder, String t1) {
		return trade(3, "000000", money, null, "1".equals(t1) ? "T1" : "T0");
	}

	@Implementation
	protected static int MiniPosSDKVoidSaleTradeCMD(String money, String liu, String icData) {
		String fen = String.format("%012d", new BigDecimal(money).movePointRight(2).longValueExact());
		return trade(4, "200000", fen, liu, "VOID");
	}

	@Implementation
	protected static int MiniPosSDKQuery() {
		return trade(5, "310000", null, null, "BALANCE");
	}

	@Implementation
	protected static int MiniPosSDKDriverError(int code) {
		if (code != 7 && session != 0) { // 7: a write went out
			end(code == 3 ? 7 : 6, "", "读卡器无响应");
		}
		return 0;
	}

	@Implementation
	protected static int MiniPosSDKDriverReadData(byte[] recvData, int len) {
		byte[] frame = Arrays.copyOf(recvData, len);
		lastDriverData = frame;
		byte[] payload = CardReader.payload(frame);
		if (payload == null || payload.length == 0) {
			return -1;
		}
		String text = new String(payload, StandardCharsets.ISO_8859_1);
		String[] fields = text.substring(1).split(CardReader.FS, -1);
		synchronized (ShadowMiniPosSDKJni.class) {
			if (session == 0) {
				return -1;
			}
			switch (text.charAt(0)) {
			case 'I':
				serial = fields[0];
				task = fields[1];
				core = fields[2];
				end(0, "00", "获取设备信息成功");
				break;
			case 'G':
				PARAMS.clear();
				for (String field : fields) {
					if (field.contains("=")) {
						PARAMS.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
					}
				}
				end(0, "00", "参数上传成功");
				break;
			case 'P':
				PARAMS.putAll(SENDING);
				end(0, fields[0], "参数下载成功");
				break;
			case 'L':
				end("00".equals(fields[0]) ? 0 : 10, fields[0], "00".equals(fields[0]) ? "签到成功" : "终端未下载参数");
				break;
			case 'C':
				online(fields[0]);
				break;
			case 'H':
				end("00".equals(field39) ? 0 : 1, field39, "00".equals(field39) ? "交易成功" : "交易失败");
				break;
			default:
				end(0, fields[0], "");
			}
		}
		return 0;
	}

	@Implementation
	protected static int MiniPosSDKReadServerData(byte[] recvData, int len) {
		ResponseFrameParser parser = new ResponseFrameParser();
		parser.reset();
		int state = 1;
		for (int i = 0; i < len && state != 0; i++) {
			state = parser.feed(recvData[i]);
		}
		synchronized (ShadowMiniPosSDKJni.class) {
			online = false;
			if (state != 0 || parser.messageType[0] != 2 || parser.messageType[1] != 0x10) {
				end(9, "", "接收8583包失败");
				return -1;
			}
			field39 = new String(parser.field39, StandardCharsets.US_ASCII);
			byte[] payload = new byte[len + 1];
			payload[0] = 'H';
			System.arraycopy(recvData, 0, payload, 1, len);
			if (MiniPosDriverInterface.WriteData(CardReader.frame(payload), payload.length) != 0) {
				end(6, "", "读卡器无响应");
			}
		}
		return 0;
	}

	private static synchronized int trade(int type, String processingCode, String fen, String originalVoucher,
			String kind) {
		processing = processingCode;
		amount = fen;
		original = originalVoucher;
		return command(type, "C" + (fen == null ? "" : fen) + CardReader.FS + kind);
	}

	/** Starts a session of the given type with a command to the reader; -1 while another runs. */
	private static synchronized int command(int type, String payload) {
		if (session != 0) {
			return -1;
		}
		session = type;
		byte[] data = CardReader.frame(payload.getBytes(StandardCharsets.ISO_8859_1));
		if (MiniPosDriverInterface.WriteData(data, data.length) != 0) {
			end(6, "", "读卡器未连接");
			return -1;
		}
		return 0;
	}

	/** The card is read: the request goes to the bank host. */
	private static void online(String pan) {
		if (PARAMS.get("MerchantNo") == null || PARAMS.get("TerminalNo") == null) {
			end(10, "", "终端未下载参数");
			return;
		}
		if (host == null) {
			end(8, "", "未设置交易中心");
			return;
		}
		SortedMap<Integer, String> fields = new TreeMap<>();
		fields.put(2, pan);
		fields.put(3, processing);
		if (amount != null) {
			fields.put(4, amount);
		}
		fields.put(11, String.format("%06d", ++voucher));
		fields.put(41, PARAMS.get("TerminalNo"));
		fields.put(42, PARAMS.get("MerchantNo"));
		fields.put(60, "22000001000");
		if (original != null) {
			fields.put(61, "000001" + original);
		}
		byte[] body = BankHost.pack("0200", fields);
		byte[] request = new byte[body.length + 2];
		request[0] = (byte) (body.length >> 8);
		request[1] = (byte) body.length;
		System.arraycopy(body, 0, request, 2, body.length);
		online = true;
		MiniPosDriverInterface.WriteServer(request, request.length);
	}

	private static void end(int code, String deviceCode, String info) {
		int type = session;
		session = 0;
		online = false;
		MiniPosSDKJni.MiniPosSDKResponce(type, code, deviceCode, info);
	}
}
