/*
 * Drives the Bluetooth link end to end under Robolectric. CardReader.connect opens the link, bytes
 * pushed into the shadow socket's input feeder play the card reader's side, and
 * ShadowMiniPosSDKJni.lastDriverData shows what the reading side handed on. Reading runs on its
 * own thread, so the checks poll with short sleeps instead of asserting at once. Other tests cover
 * the print broadcast of an approved answer, the count of live ReadThread instances, and how a
 * broken or replaced socket is closed and connected again.
 */
package com.synerio.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.synerio.MiniPosSDK.MiniPosSDKJni;
import com.synerio.MiniPosSDK.ResponseFrameParserTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import standin.CardReader;
import standin.Hosts;
import standin.ShadowMiniPosSDKJni;

/** ConnectThread's frame parser: 04 04 04, length, payload, 03, two bytes, into MiniPosSDKDriverReadData. */
@RunWith(RobolectricTestRunner.class)
public class ConnectThreadTest {

	@Before
	public void startHosts() {
		Hosts.start();
	}

	/**
	 * Polls up to 40 times at 50 ms, about two seconds. It returns the last delivered data even if
	 * that never matched, so the caller's assertArrayEquals reports what actually arrived.
	 */
	private static byte[] delivered(byte[] expected) throws InterruptedException {
		for (int i = 0; i < 40 && !Arrays.equals(expected, ShadowMiniPosSDKJni.lastDriverData()); i++) {
			Thread.sleep(50);
		}
		return ShadowMiniPosSDKJni.lastDriverData();
	}

	@Test
	public void splitFrameIsDeliveredWholeAndWrongEndByteDropsOne() throws Exception {
		CardReader.connect();
		OutputStream reader = shadowOf(BluetoothConnection.socket).getInputStreamFeeder();
		byte[] frame = {4, 4, 4, 0, 3, 'A', 'B', 'C', 3, 0, (byte) 0xC6};
		// The first four bytes stop inside the two-byte length 00 03. The parser must keep this
		// partial frame across the 300 ms pause and join it with the rest.
		reader.write(frame, 0, 4);
		reader.flush();
		Thread.sleep(300);
		reader.write(frame, 4, frame.length - 4);
		reader.flush();
		assertArrayEquals(frame, delivered(frame));
		reader.write(new byte[] {4, 4, 4, 0, 2, 'N', 'O', 2, 0, (byte) 0x9D}); // 02 where 03 must end it
		reader.flush();
		Thread.sleep(300);
		// The frame with the wrong end byte was not delivered, so the earlier frame is still the
		// last one seen.
		assertArrayEquals(frame, ShadowMiniPosSDKJni.lastDriverData());
		byte[] good = {4, 4, 4, 0, 2, 'O', 'K', 3, 0, (byte) 0x9A};
		reader.write(good);
		reader.flush();
		// A good frame right after the dropped one still arrives, which shows the parser is ready
		// again for the next 04 04 04 header.
		assertArrayEquals(good, delivered(good));
	}

	@Test
	public void approvedAnswerStaysInTheAppAndLogsNoCardNumber() throws Exception {
		CardReader.connect();
		BluetoothConnection.getInstance().sendData(new BigInteger(ResponseFrameParserTest.APPROVED.replace(" ", ""), 16).toByteArray());
		Context app = RuntimeEnvironment.getApplication();
		// With a null receiver, registerReceiver returns the current sticky broadcast for the
		// action, so the receipt is read without waiting.
		Intent receipt = app.registerReceiver(null, new IntentFilter("com.yogia.aplpay.print"));
		assertTrue(receipt.getStringExtra("piao").contains(CardReader.CARD));
		// The receipt is limited to the app's own package, and no log line under tag TAG may carry
		// the card number.
		assertEquals(app.getPackageName(), receipt.getPackage());
		ShadowLog.getLogsForTag("TAG").forEach(item -> assertFalse(item.msg, item.msg.contains(CardReader.CARD)));
	}

	/** The reader's end stops writing: a thread that wrote last has ended, so every read fails. */
	private static void linkBreaks() throws Exception {
		Thread gone = new Thread(() -> {
			try {
				shadowOf(BluetoothConnection.socket).getInputStreamFeeder().write(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		gone.start();
		gone.join();
	}

	private static long readThreads() {
		// getAllStackTraces lists only live threads, so a ReadThread that has returned no longer
		// counts.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ReadThread).count();
	}

	@Test
	public void blockModeAnsweredTwiceKeepsOneReaderThatEndsWithTheLink() throws Exception {
		CardReader.connect();
		MiniPosSDKJni.setHandler(new Handler(Looper.getMainLooper()));
		MiniPosSDKJni.MiniPosSDKResponce(19, 0, "00", "");
		MiniPosSDKJni.MiniPosSDKResponce(19, 0, "00", ""); // the reader thread still runs
		// Two block-mode answers in a row must not start a second reader.
		assertEquals(1, readThreads());
		linkBreaks();
		// Waits up to 80 × 50 ms, about four seconds, for the reader to hit the failed read and
		// end.
		for (int i = 0; i < 80 && readThreads() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, readThreads());
	}

	@Test
	public void deadLinkIsDroppedAndConnectedAgain() throws Exception {
		CardReader.connect();
		BluetoothSocket dead = BluetoothConnection.socket;
		linkBreaks();
		// Waits up to 120 × 50 ms, about six seconds, for a new socket object that reports itself
		// connected.
		for (int i = 0; i < 120 && (BluetoothConnection.socket == dead || !BluetoothConnection.getInstance().isConnected()); i++) {
			Thread.sleep(50);
		}
		assertFalse(dead.isConnected());
		assertNotSame(dead, BluetoothConnection.socket);
		// The feeder comes from the new socket, so a delivered frame proves the reader on the new
		// link is the one running.
		OutputStream reader = shadowOf(BluetoothConnection.socket).getInputStreamFeeder();
		byte[] good = {4, 4, 4, 0, 2, 'O', 'K', 3, 0, (byte) 0x9A};
		reader.write(good);
		reader.flush();
		assertArrayEquals(good, delivered(good));
	}

	@Test
	public void connectingAgainClosesTheOldLink() throws Exception {
		CardReader.connect();
		BluetoothSocket first = BluetoothConnection.socket;
		// Connecting to the same device again replaces the socket, and the first socket must end
		// up closed.
		BluetoothConnection.getInstance().connect(BluetoothConnection.getInstance().device);
		assertFalse(first.isConnected());
	}
}
