/*
 * Drives the card-reader screens under Robolectric: pairing and connecting a reader from the
 * person form, reading versions and the serial on the device screen, filling the company serial
 * field, updating outdated firmware, and the master key download that a first sale triggers. Each
 * test puts CardReader into a known state first: install when no reader is linked, connect when
 * one is. Then it builds the activity, clicks views and waits with AccountSteps.await for
 * background work before asserting. Screens started for a result are built by the test from the
 * captured intent, and their result code is handed back with receiveResult.
 */
package com.zalvora.mpay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ndlanmpay.tencrwin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.ApiServer;
import standin.CardReader;
import standin.Hosts;

/** The card reader from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderScreensTest {

	@Before
	public void startHosts() {
		// Runs before every test, so each test finds the hosts started whatever order the tests
		// run in.
		Hosts.start();
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}

	private static String row(TableLayout table, int index) {
		// The cast assumes every row is a ViewGroup with at least four children; the first and
		// fourth hold the device name and its action.
		ViewGroup row = (ViewGroup) table.getChildAt(index);
		return text((TextView) row.getChildAt(0)) + " " + text((TextView) row.getChildAt(3));
	}

	@Test
	public void flowWithoutReaderPairsAndConnectsThenGoesOn() throws Exception {
		// No reader is linked, so tapping the serial field has to go through the connect screen
		// before the form can read a serial.
		CardReader.install();
		PersonInfoActivity form = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
		form.findViewById(R.id.sn).performClick();
		// Robolectric records the start but does not launch it, so the connect screen is built
		// from the captured intent.
		IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		ConnectDeviceActivity screen = Robolectric.buildActivity(ConnectDeviceActivity.class, asked.intent).setup().get();
		screen.findViewById(R.id.link_add).performClick();
		// A second device named MPOS-G2 is faked and announced with ACTION_FOUND; idling the main
		// looper delivers the broadcast to the screen's receiver.
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(found).setName("MPOS-G2");
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		ShadowLooper.idleMainLooper();
		TableLayout table = screen.findViewById(R.id.linkbtTable);
		// Row 1 is the known reader, offered for connecting; row 2 is the unpaired device just
		// found, offered for pairing.
		assertEquals(CardReader.NAME + " 连接", row(table, 1));
		assertEquals("MPOS-G2 配对", row(table, 2));
		table.getChildAt(2).performClick();
		assertEquals("正在配对请稍等", ShadowToast.getTextOfLatestToast());
		shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED); // the system completes the pairing
		// The bond-state broadcast tells the screen that pairing is done; the screen then connects
		// and finishes on its own.
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		AccountSteps.await(5, screen::isFinishing);
		assertEquals("已连接设备", text(screen.statusView));
		// Result code 11 is passed back to the form by hand, as the system would, and the form
		// then reads the serial in the background.
		assertEquals(11, shadowOf(screen).getResultCode());
		shadowOf(form).receiveResult(asked.intent, 11, null);
		TextView sn = form.findViewById(R.id.sn);
		AccountSteps.await(5, () -> sn.length() > 0);
		assertEquals(CardReader.SERIAL, text(sn));
	}

	@Test
	public void deviceInfoShowsVersionsAndSerial() throws Exception {
		// A linked reader lets the device screen query it directly.
		CardReader.connect();
		DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		ConsumeActivityTest.key(device, KeyEvent.KEYCODE_VOLUME_UP); // only back leaves the screen
		assertFalse(device.isFinishing());
		device.findViewById(R.id.getMessage).performClick();
		TextView sn = device.findViewById(R.id.sn_num);
		AccountSteps.await(5, () -> sn.length() > 0);
		assertEquals(CardReader.SERIAL, text(sn));
		assertEquals(CardReader.TASK, text(device.findViewById(R.id.ta_num)));
		assertEquals(CardReader.CORE, text(device.findViewById(R.id.ke_num)));
	}

	@Test
	public void companySerialFieldFilledFromReader() throws Exception {
		CardReader.connect();
		CompanyInfoActivity form = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
		TextView sn = form.findViewById(R.id.sn);
		sn.performClick();
		AccountSteps.await(5, () -> sn.length() > 0);
		assertEquals(CardReader.SERIAL, text(sn));
	}

	@Test
	public void outdatedFirmwareIsDownloadedAndSentToReader() throws Exception {
		CardReader.connect();
		// These firmware versions are ones the update screen treats as outdated, so it offers an
		// update.
		CardReader.setVersions("1.0.1", "2.0.0");
		UpdatePosActivity update = Robolectric.buildActivity(UpdatePosActivity.class).setup().get();
		ConsumeActivityTest.key(update, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(update.isFinishing());
		update.findViewById(R.id.button1).performClick();
		AccountSteps.await(5, () -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现固件新版本,请更新", shadowOf(dialog).getMessage().toString());
		// Accepting starts the transfer; the wait below counts the broadcasts sent after each
		// file's packets, and two of them means both files reached the reader.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// FileSenderThread broadcasts com.yogia.updatepos once it has sent a file's packets
		AccountSteps.await(40, () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.yogia.updatepos".equals(i.getAction())).count() == 2);
		// A second check after the transfer finds nothing to update and says so in a toast.
		update.findViewById(R.id.button2).performClick();
		AccountSteps.await(5, () -> "固件版本已是最新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("固件版本已是最新", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unprovisionedReaderGetsKeyThenNextSaleLogsIn() throws Exception {
		CardReader.connect();
		// Enrolls a merchant without provisioning the reader; the returned map holds the tmk, mid
		// and tid that the sale must write to the reader.
		Map<String, Object> merchant = CardReader.enroll("13900000017", false);
		ConsumeActivity pad = Robolectric.buildActivity(ConsumeActivity.class).setup().get();
		pad.findViewById(R.id.btn_txt5).performClick();
		pad.findViewById(R.id.conventions_consume).performClick();
		// The first sale downloads the master key instead of opening the swipe screen; the wait
		// ends once MastKey1 is set on the reader.
		AccountSteps.await(10, () -> CardReader.param("MastKey1") != null);
		assertEquals("主密钥下载", ShadowToast.getTextOfLatestToast());
		assertEquals(merchant.get("tmk"), CardReader.param("MastKey1"));
		assertEquals(merchant.get("mid") + " " + merchant.get("tid"),
				CardReader.param("MerchantNo") + " " + CardReader.param("TerminalNo"));
		Thread.sleep(2000); // the consume buttons ignore a second click within 2 s
		pad.findViewById(R.id.conventions_consume).performClick();
		// With the key in place, the next sale reports the device as active and starts
		// SwipingCardActivity.
		AccountSteps.await(10, () -> shadowOf(pad).peekNextStartedActivity() != null);
		assertEquals("设备已激活", ShadowToast.getTextOfLatestToast());
		assertEquals(SwipingCardActivity.class.getName(),
				shadowOf(pad).getNextStartedActivity().getComponent().getClassName());
		// The current key is kept so the wait below can tell when a different key has been
		// written.
		String first = CardReader.param("MastKey1");
		ApiServer.markNewKey(CardReader.SERIAL);
		Thread.sleep(2000);
		pad.findViewById(R.id.conventions_consume).performClick(); // code 4: flow 7 fetches a new key
		AccountSteps.await(10, () -> !first.equals(CardReader.param("MastKey1")));
		assertNotEquals(first, CardReader.param("MastKey1"));
		// The reader's new key must match the one the server now holds for this merchant.
		assertEquals(ApiServer.merchant("13900000017").get("tmk"), CardReader.param("MastKey1"));
	}
}
