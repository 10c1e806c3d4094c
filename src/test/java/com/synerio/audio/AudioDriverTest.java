package com.synerio.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.synerio.MiniPosSDK.MiniPosDriverInterface;
import com.synerio.MiniPosSDK.MiniPosSDKJni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.AudioJack;
import standin.Hosts;
import standin.ShadowMiniPosSDKJni;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioJack.class)
public class AudioDriverTest {
	/**
	 * Sent as opaque bytes; the tests only check that they come back unchanged.
	 */
	private static final byte[] COMMAND = { 0x02, 0x00, 0x05, (byte) 0xA1, 0x33, (byte) 0xFF, 0x00, 0x10 };

	/** What the decoder hands MiniPosSDKDriverReadData next, or before if nothing comes in time. */
	private static byte[] nextRead(byte[] before, long millis) throws InterruptedException {
		// Polls every 20 ms until the deadline.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			// Compares references, so any new delivery counts, even with equal contents.
			if (ShadowMiniPosSDKJni.lastDriverData() != before) {
				return ShadowMiniPosSDKJni.lastDriverData();
			}
			Thread.sleep(20);
		}
		return before;
	}

	/** The device's part: the system's sticky broadcast for the reader in the jack (state 1) or out (0). */
	private static void jack(int state) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		// Runs the receivers for the sticky broadcast before the SDK reads the jack state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The SDK starts as the app starts it, then switches to the given driver. */
	private static void sdkOn(int driver) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MiniPosSDKJni.MiniPosSDKJniInit(activity, new Handler(Looper.getMainLooper()));
		assertEquals(0, MiniPosSDKJni.MiniPosSDKChangeDriver(driver));
	}

	@Before
	public void setUp() {
		Hosts.start();
		// Each test starts with the reader plugged in. tearDown closes the device before
		// destroying the SDK.
		AudioJack.plugIn();
	}

	@After
	public void tearDown() {
		MiniPosDriverInterface.DeviceClose();
		MiniPosSDKJni.MiniPosSDKJniDestroy();
	}

	@Test
	public void frameWrittenToTheJackDecodesBackToTheSdkOnlyWhilePlugged() throws Exception {
		jack(1);
		sdkOn(0);
		// 0 means usable while plugged; after unplugging both state and writes give -1.
		assertEquals(0, MiniPosDriverInterface.DeviceState());
		assertEquals(0, MiniPosDriverInterface.WriteData(COMMAND, COMMAND.length));
		// 30+8+18+72+9+8+20 = 165 bits, each payload byte taking 9 bits, so 1650 samples.
		short[] samples = AudioJack.played(5000);
		// 10 samples a bit: 30 sync ones, header, length, payload, checksum, trailer, 20 ones
		assertEquals(10 * (30 + 8 + 2 * 9 + COMMAND.length * 9 + 9 + 8 + 20), samples.length);
		byte[] before = ShadowMiniPosSDKJni.lastDriverData();
		AudioJack.hear(samples);
		assertArrayEquals(COMMAND, nextRead(before, 5000));
		jack(0);
		assertEquals(-1, MiniPosDriverInterface.DeviceState());
		assertEquals(-1, MiniPosDriverInterface.WriteData(COMMAND, COMMAND.length));
		// Reopening must replace the recorder rather than add to it.
		assertEquals(0, MiniPosDriverInterface.DeviceOpen()); // opened again: the first recorder's threads end
		// Gives the first recorder's threads time to end.
		Thread.sleep(300);
		// Two threads left means only the new recorder's pair is running.
		assertEquals(2, Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof RecordThread || t instanceof ProcessThread).count());
	}

	/** Bluetooth (driver 2) frame: one sample a bit; its sign is the bit, zero samples are skipped. */
	private static short[] bluetoothFrame() throws InterruptedException {
		// The SCO state broadcast lets driver 2 take the Bluetooth path.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		sdkOn(2);
		assertEquals(0, MiniPosDriverInterface.WriteData(COMMAND, COMMAND.length));
		return AudioJack.played(5000);
	}

	@Test
	public void bluetoothSignModeDecodesOneSamplePerBit() throws Exception {
		short[] samples = bluetoothFrame();
		// One sample per bit: the same 165.
		assertEquals(30 + 8 + 2 * 9 + COMMAND.length * 9 + 9 + 8 + 20, samples.length);
		// first payload byte 0x02 from sample 56, least significant bit first
		assertEquals("[-20000, 20000, -20000, -20000, -20000, -20000, -20000, -20000]",
				Arrays.toString(Arrays.copyOfRange(samples, 56, 64)));
		// Quarter amplitude with a zero after every sample: only the sign may matter, and zeros
		// must be skipped.
		short[] withGaps = new short[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			withGaps[2 * i] = (short) (samples[i] / 4);
		}
		// Reference of the last delivery, so a new one can be detected.
		byte[] before = ShadowMiniPosSDKJni.lastDriverData();
		AudioJack.hear(withGaps);
		assertArrayEquals(COMMAND, nextRead(before, 5000));
	}

	@Test
	public void corruptedParityChecksumOrTrailerIsRejected() throws Exception {
		short[] samples = bluetoothFrame();
		// sample 56 is the first payload bit, sample 64 that byte's parity bit
		byte[] before = ShadowMiniPosSDKJni.lastDriverData();
		short[] badParity = samples.clone();
		// The parity bit is flipped, so the byte fails its parity check.
		badParity[64] = (short) -badParity[64];
		AudioJack.hear(badParity);
		// assertSame: nothing new reached the SDK.
		assertSame(before, nextRead(before, 1000));
		short[] badChecksum = badParity.clone();
		badChecksum[56] = (short) -badChecksum[56]; // the parity matches again, the checksum does not
		AudioJack.hear(badChecksum);
		assertSame(before, nextRead(before, 1000));
		short[] badTrailer = samples.clone();
		badTrailer[137] = (short) -badTrailer[137]; // first trailer bit, after 30 + 8 + 18 + 72 + 9 samples
		AudioJack.hear(badTrailer);
		assertSame(before, nextRead(before, 1000));
		// The unchanged frame still decodes, so rejected frames leave the decoder able to read
		// again.
		AudioJack.hear(samples);
		assertArrayEquals(COMMAND, nextRead(before, 5000));
		assertNotSame(before, ShadowMiniPosSDKJni.lastDriverData()); // read now, not left from an earlier test
	}
}
