/*
 * Runs FileSenderThread on the test thread against a captured output stream and checks the bytes
 * one by one. The output is ten zero bytes, then one 4173-byte packet per 4096-byte slice of the
 * file. Each packet holds a start marker, a header, the name, the size, a CRC field, the offset,
 * the data, an end marker and a one-byte sum. A missing file must send nothing and broadcast no
 * update.
 */
package com.synerio.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import standin.CardReader;
import standin.FileServer;
import standin.Hosts;

/** FileSenderThread's packets: layout, checksum and the CRC running across a file's packets. */
@RunWith(RobolectricTestRunner.class)
public class FileSenderThreadTest {

	@Before
	public void startHosts() {
		Hosts.start();
	}

	@Test
	public void twoPacketsOfAFile() throws Exception {
		CardReader.install(); // no link left open
		byte[] image = Files.readAllBytes(new File(FileServer.DATA, "app/task").toPath()); // 5000 bytes
		File dir = new File(Environment.getExternalStorageDirectory(), "test");
		dir.mkdirs();
		// The sender reads the file by name from the test folder on external storage, so the image
		// is copied there first.
		Files.write(new File(dir, "task").toPath(), image);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// A shadow socket plus a captured stream make the link look open. The socket is cleared
		// afterwards because the static field outlives this test.
		BluetoothConnection.socket = Shadow.newInstanceOf(BluetoothSocket.class);
		BluetoothConnection.outputStream = sent;
		new FileSenderThread(new String[] {"task"}, RuntimeEnvironment.getApplication()).run();
		BluetoothConnection.socket = null;

		byte[] out = sent.toByteArray();
		// The 5000 bytes split as 4096 + 904, and each slice fills a full-size packet, so the
		// total is 10 + 2 × 4173 = 8356 bytes.
		assertEquals(10 + 2 * 4173, out.length);
		assertArrayEquals(new byte[10], Arrays.copyOf(out, 10));
		CRC32 crc = new CRC32();
		for (int p = 0; p < 2; p++) {
			byte[] packet = Arrays.copyOfRange(out, 10 + p * 4173, 10 + (p + 1) * 4173);
			ByteBuffer b = ByteBuffer.wrap(packet);
			assertEquals(0x5555AAAA, b.getInt(0));
			assertEquals(0x01000296 + p * 0x10000, b.getInt(4)); // file count, serial, total, fixed 96
			assertEquals("task\0", new String(packet, 9, 5, "US-ASCII"));
			assertEquals(5000, b.getInt(60));
			assertEquals(p * 4096, b.getInt(68));
			// For p = 1 this gives min(4096, 904) = 904. The rest of that packet's data area is
			// not checked.
			int len = Math.min(4096, 5000 - p * 4096);
			assertArrayEquals(Arrays.copyOfRange(image, p * 4096, p * 4096 + len), Arrays.copyOfRange(packet, 72, 72 + len));
			crc.update(image, p * 4096, len);
			// The first packet carries the bitwise complement of the CRC32 so far. The last packet
			// carries the finished CRC32 of all 5000 bytes.
			assertEquals(p == 1 ? (int) crc.getValue() : ~(int) crc.getValue(), b.getInt(64));
			assertEquals(0x55AA55AA, b.getInt(4168));
			byte sum = 0;
			// The byte at 4172 is the sum of bytes 4 to 4167, wrapping at byte overflow. This
			// leaves out both markers.
			for (int i = 4; i < 4168; i++) {
				sum += packet[i];
			}
			assertEquals(sum, packet[4172]);
		}
	}

	@Test
	public void missingFileEndsTheSendWithoutPacketsOrCompletion() {
		CardReader.install();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		BluetoothConnection.socket = Shadow.newInstanceOf(BluetoothSocket.class);
		BluetoothConnection.outputStream = sent;
		new FileSenderThread(new String[] {"missing"}, RuntimeEnvironment.getApplication()).run();
		BluetoothConnection.socket = null;
		// The missing file stops the send before any byte, including the ten leading zeros,
		// reaches the stream.
		assertEquals(0, sent.size());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.noneMatch(i -> "com.yogia.updatepos".equals(i.getAction())));
	}
}
