package com.synerio.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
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
		reader.write(frame, 0, 4);
		reader.flush();
		Thread.sleep(300);
		reader.write(frame, 4, frame.length - 4);
		reader.flush();
		assertArrayEquals(frame, delivered(frame));
		reader.write(new byte[] {4, 4, 4, 0, 2, 'N', 'O', 2, 0, (byte) 0x9D}); // 02 where 03 must end it
		reader.flush();
		Thread.sleep(300);
		assertArrayEquals(frame, ShadowMiniPosSDKJni.lastDriverData());
		byte[] good = {4, 4, 4, 0, 2, 'O', 'K', 3, 0, (byte) 0x9A};
		reader.write(good);
		reader.flush();
		assertArrayEquals(good, delivered(good));
	}
}
