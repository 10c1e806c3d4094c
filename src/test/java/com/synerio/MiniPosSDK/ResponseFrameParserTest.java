/*
 * Tests how a 0210 answer is read. Two tests feed hex frames byte by byte into
 * ResponseFrameParser; feed must return 0 on the frame's last byte, and in the second test 1 for
 * every byte before it. A third test runs SocketSendTask against a local server that sends the
 * answer in two parts. It points the mpay.host system property at a loopback address for the
 * exchange and collects the arg1 codes the handler receives.
 */
package com.synerio.MiniPosSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The 0210 layout that ConnectThread.write reads for the receipt and SocketSendTask takes from the bank host. */
@RunWith(RobolectricTestRunner.class)
public class ResponseFrameParserTest {

	/** An approved 0210 sale answer (TPDU first), spaced for reading. */
	public static final String APPROVED = "6000000003 603100310000 0210 703800000ac00010 1962220212345678901280 000000"
			+ " 000000001250 000456 071444 1212 303030303030303030303031 3030 3630303030303031"
			+ " 383938313030303030303030303031 0011220001230000";

	@Test
	public void approvedSaleAnswerIsReadAfterLeadingBytes() {
		String hex = "0400" // not yet a frame: skipped until the 0x60 TPDU
				+ APPROVED;
		hex = hex.replace(" ", "");
		ResponseFrameParser parser = new ResponseFrameParser();
		parser.reset();
		// done stays -1 if the parser never finishes, which fails the first assertion.
		int done = -1;
		for (int i = 0; i < hex.length() / 2 && done < 0; i++) {
			if (parser.feed((byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16)) == 0) {
				done = i;
			}
		}
		// Completion must come on the very last byte, so the leading bytes can neither finish a
		// frame early nor push it past the end.
		assertEquals(hex.length() / 2 - 1, done);
		assertArrayEquals(new byte[] {2, 0x10}, parser.messageType);
		// Field 39 is compared with the ASCII bytes of the text 00.
		assertArrayEquals("00".getBytes(), parser.field39);
		assertEquals("6222021234567890128", parser.getCardNumber());
		assertEquals("000000001250", parser.getAmount());
		assertEquals("000456", parser.getVoucherNumber());
		assertEquals("000123", parser.getBatchNumber());
		assertEquals("000000000001", parser.getReferenceNumber());
		assertEquals("60000001", parser.getPosId());
		assertEquals("898100000000001", parser.getMerchantId());
		// The date and time getters are joined in the order month, day, hour, minute, second.
		assertEquals("1212071444", parser.getMonth() + parser.getDay() + parser.getHour() + parser.getMinute()
				+ parser.getSecond());
	}

	@Test
	public void emptyVariableFieldTakesNoByteOfTheNext() {
		// The first byte, 0x60, has its high bit clear, so toByteArray adds no extra sign byte and
		// the frame stays exactly as written.
		byte[] frame = new BigInteger("6000000003603100310000021000000000020000053030" + "0000" // field 62, empty
				+ "1122334455667788", 16).toByteArray(); // fields 39, 62 and 64
		ResponseFrameParser parser = new ResponseFrameParser();
		parser.reset();
		for (int i = 0; i < frame.length - 1; i++) {
			// Every byte before the last must ask for more. An empty field 62 must not end the
			// frame early or take bytes of the field after it.
			assertEquals(1, parser.feed(frame[i]));
		}
		assertEquals(0, parser.feed(frame[frame.length - 1]));
	}

	@Test
	public void answerInTwoPartsReachesTheSdkWhole() throws Exception {
		// As above, a leading 0x60 means toByteArray gives exactly the answer's bytes.
		byte[] answer = new BigInteger(APPROVED.replace(" ", ""), 16).toByteArray();
		List<Integer> codes = new ArrayList<>();
		MiniPosSDKJni.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				codes.add(m.arg1);
			}
		});
		MiniPosDriverInterface.DeviceDriverDestroy(); // no reader: a whole answer ends in 6, a cut one in 9
		String host = System.getProperty("mpay.host");
		try (ServerSocket bank = new ServerSocket(25679, 1, InetAddress.getByName("127.0.0.2"))) {
			new Thread(() -> {
				try (Socket s = bank.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					// Reads the request as a two-byte big-endian length followed by that many
					// bytes, and discards it.
					in.readFully(new byte[in.readUnsignedShort()]);
					OutputStream out = s.getOutputStream();
					// The answer is split after 20 bytes with a 300 ms pause, so the reader has to
					// wait for the rest.
					out.write(answer, 0, 20);
					out.flush();
					Thread.sleep(300);
					out.write(answer, 20, answer.length - 20);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			System.setProperty("mpay.host", "127.0.0.2");
			// Called directly on the test thread rather than through execute, so the whole
			// exchange runs before the call returns.
			new SocketSendTask().doInBackground(new Object[] {new byte[] {0, 1, 0}});
		} finally {
			// Restores the host the build configured, even if the exchange throws.
			System.setProperty("mpay.host", host);
		}
		// Messages posted to the main-looper handler are delivered only when the looper is idled
		// here.
		ShadowLooper.idleMainLooper();
		// Exactly one message is expected, so a cut answer reported before the whole one would
		// also fail.
		assertEquals(List.of(6), codes);
	}
}
