/*
 * Runs payment flows end to end, from the main menu's tabs through the swipe screen to the success
 * screen: T1 and T0 sales, a declined card, a balance query, a signature with its FTP upload, the
 * records list with a void, card masking on the receipt, and a refused void. setUp connects the
 * reader and enrolls a new merchant for each test. The helpers check the class of each started
 * screen before building it, set the card once the swipe screen exists, and replay the sticky
 * receipt broadcast after the success screen's views are ready. Results are checked on the
 * screens, in Ledger's transactions, in the print_record database and among the files FtpHost
 * received.
 */
package com.zalvora.mpay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ndlanmpay.tencrwin.R;
import com.zalvora.mpay.common.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.CardReader;
import standin.FtpHost;
import standin.Hosts;
import standin.Ledger;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	private static final String DECLINED = "6222021234567890127"; // fails the Luhn check: the host declines
	/**
	 * Holds the mid, tid and tmk returned by enroll; the receipt and the FTP folder are checked
	 * against them.
	 */
	private Map<String, Object> merchant;

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		// a phone shows an activity's window (the receipt popup waits for that); an SD card is in
		System.setProperty("robolectric.areWindowsMarkedVisible", "true");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CardReader.connect();
		// 137 plus eight digits taken from nanoTime modulo 100,000,000 gives an 11-digit phone
		// number, for example 13712345678, so each test enrolls its own merchant and starts with
		// an empty record list.
		merchant = CardReader.enroll(String.format("137%08d", System.nanoTime() % 100000000L), true);
	}

	@After
	public void tearDown() {
		// Cleared so the visible-window flag does not reach other test classes running in the same
		// JVM.
		System.clearProperty("robolectric.areWindowsMarkedVisible");
	}

	private static <T extends Activity> T open(Intent intent, Class<T> type) {
		// Fails at once if the app started a different screen than the one the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The main menu's tab content, launched as the host would. */
	private static <T extends Activity> T tab(String tag, Class<T> type) {
		// A new menu is built on each call; tag "1" holds the consume keypad and tag "2" the carte
		// screen.
		TabHost host = Robolectric.buildActivity(Tab_MenuActivity.class).setup().get().getTabHost();
		return open(shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent(), type);
	}

	/**
	 * Android hands a new receiver the sticky receipt on the main thread after onCreate; Robolectric
	 * hands it inside registerReceiver, before the receipt's views exist: the test does the system's part.
	 */
	private static SuccessActivity success(Intent intent) {
		// Robolectric keeps sticky broadcasts in a private map, read here by reflection; removing
		// the receipt stops it being delivered during onCreate, and it is sent again once the
		// views exist.
		Map<String, Intent> sticky = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
				"stickyIntents");
		Intent receipt = sticky.remove("com.yogia.aplpay.print");
		SuccessActivity done = open(intent, SuccessActivity.class);
		if (receipt != null) {
			done.sendStickyBroadcast(receipt);
			ShadowLooper.idleMainLooper();
		}
		return done;
	}

	private static Intent started(Activity from) throws InterruptedException {
		// Background work starts the next screen, so the test waits up to 20 for it before taking
		// it.
		AccountSteps.await(20, () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static void toast(String text) throws InterruptedException {
		// Waits for the toast, then asserts so that a timeout fails with the expected text in the
		// message.
		AccountSteps.await(20, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Presses the buttons, the swipe screen opens, the card is swiped; returns the swipe screen. */
	private static SwipingCardActivity swipe(Activity from, String card, int... buttons) throws Exception {
		for (int id : buttons) {
			from.findViewById(id).performClick();
		}
		SwipingCardActivity swipe = open(started(from), SwipingCardActivity.class);
		// The card is set only after the swipe screen is built, so that screen is the one that
		// reads it.
		CardReader.setCard(card);
		return swipe;
	}

	private static SuccessActivity sale(int... keys) throws Exception {
		ConsumeActivity consume = tab("1", ConsumeActivity.class);
		swipe(consume, CardReader.CARD, keys);
		return success(started(consume));
	}

	@Test
	public void saleT1ShowsAmountAndReceiptAndSavesTicket() throws Exception {
		ConsumeActivity consume = tab("1", ConsumeActivity.class);
		consume.findViewById(R.id.conventions_consume).performClick();
		assertEquals("金额不能为零", ShadowToast.getTextOfLatestToast());
		// A new keypad is needed because the consume buttons ignore a click within 2 s of the last
		// one.
		consume = tab("1", ConsumeActivity.class);
		// 1.00 + 0.05 is sent as 105 fen (a float truncation once sent 104)
		SwipingCardActivity swipe = swipe(consume, CardReader.CARD, R.id.btn_txt1, R.id.btn_txt0,
				R.id.btn_txt0, R.id.btn_addition, R.id.btn_txt5, R.id.conventions_consume);
		// 1.00 + 0.05 = 1.05 yuan is sent as 105 fen, padded with zeros to 12 digits.
		assertEquals("000000000105", swipe.getIntent().getStringExtra("amount"));
		assertEquals("T1消费1.05元,请刷卡支付", text(swipe, R.id.tv_calculate));
		assertTrue(text(swipe, R.id.tv_miao).matches("请在\\d+秒内完成操作"));
		SuccessActivity done = success(started(consume));
		assertTrue(swipe.isFinishing());
		assertEquals("消费1.05元", text(done, R.id.tv_result));

		// The newest Ledger entry is this sale; its txnAmt is in fen and its sNumber is the ticket
		// number.
		Map<String, String> txn = Ledger.TRANSACTIONS.get(Ledger.TRANSACTIONS.size() - 1);
		assertEquals("105", txn.get("txnAmt"));
		assertTrue(done.popupWindow.isShowing());
		// For a 19-digit card, the first six and last four digits stay and the nine between are
		// masked.
		assertEquals("622202*********0128", done.cardView.getText().toString());
		assertEquals(merchant.get("mid"), done.numView.getText().toString());
		assertEquals(merchant.get("tid"), done.deviceView.getText().toString());
		assertEquals("000001", done.piView.getText().toString());
		assertEquals(txn.get("sNumber"), done.ticketView.getText().toString());
		assertEquals("1.05元", done.priceView.getText().toString());
		File db = RuntimeEnvironment.getApplication().getDatabasePath("print_record.db");
		// The receipt is stored in print_record.db, with the amount in yuan as "1.05".
		try (Cursor c = SQLiteDatabase.openOrCreateDatabase(db, null).rawQuery("SELECT ticket, amount FROM ticket_record",
				null)) {
			assertTrue(c.moveToLast());
			assertEquals(txn.get("sNumber"), c.getString(0));
			assertEquals("1.05", c.getString(1));
		}
	}

	@Test
	public void declinedSaleT0ShowsFailureAndNoSuccessScreen() throws Exception {
		ConsumeActivity consume = tab("1", ConsumeActivity.class);
		// 8, 0, 0 give 8.00 yuan, shown as 8.0; time_consume makes it a T0 sale.
		SwipingCardActivity swipe = swipe(consume, DECLINED, R.id.btn_txt8, R.id.btn_txt0, R.id.btn_txt0,
				R.id.time_consume);
		assertEquals("T0消费8.0元,请刷卡支付", text(swipe, R.id.tv_calculate));
		toast("消费失败");
		assertTrue(swipe.isFinishing());
		// A declined sale must not open the success screen.
		assertNull(shadowOf(consume).getNextStartedActivity());
	}

	private static void stroke(View view, float x, float y) {
		// Draws one stroke: down at (10, 10), a move to (x, y) and up there, at 0, 10 and 20 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void signatureGoesOnReceiptAndUploadsByFtp() throws Exception {
		SuccessActivity done = sale(R.id.btn_txt1, R.id.btn_txt2, R.id.btn_txt5, R.id.btn_txt0,
				R.id.conventions_consume);
		assertEquals("消费12.5元", text(done, R.id.tv_result));
		// The upload button stays hidden until a signature comes back.
		assertEquals(View.GONE, done.uploadButton.getVisibility());
		done.findViewById(R.id.signin_tv_success).performClick();
		Intent signing = shadowOf(done).getNextStartedActivityForResult().intent;
		SiginBilActivity sign = open(signing, SiginBilActivity.class);
		View confirm = sign.findViewById(R.id.btn_sigin_bil_queren);
		confirm.performClick();
		// Confirming an empty pad is refused.
		assertEquals("未签名", ShadowToast.getTextOfLatestToast());
		stroke(sign.signView, 80, 40);
		sign.findViewById(R.id.btn_sigin_bil_chongqinqianm).performClick();
		// Resetting toasts makes sure the next "未签名" is a new toast, which shows that the rewrite
		// button cleared the stroke.
		ShadowToast.reset();
		confirm.performClick();
		assertEquals("未签名", ShadowToast.getTextOfLatestToast());
		stroke(sign.signView, 120, 60);
		confirm.performClick();
		assertTrue(sign.isFinishing());
		shadowOf(done).receiveResult(signing, shadowOf(sign).getResultCode(), null);
		ShadowLooper.idleMainLooper();
		// The success screen shows the same Bitmap object the signing view drew on.
		assertSame(sign.signView.getBitmap(), ((BitmapDrawable) done.signImageView.getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, done.uploadButton.getVisibility());

		// With FTP down the upload fails and the button stays clickable for a retry; FTP is
		// restarted in finally even if that check fails.
		FtpHost.stop();
		try {
			done.uploadButton.performClick();
			toast("上传签名失败");
			assertTrue(done.uploadButton.isClickable());
		} finally {
			FtpHost.start();
		}
		done.uploadButton.performClick();
		toast("上传签名成功");
		assertEquals(Tab_MenuActivity.class.getName(), started(done).getComponent().getClassName());
		// The signature is also saved locally as a PNG under mposPath.
		assertTrue(new File(StoragePaths.mposPath).listFiles((d, name) -> name.endsWith(".png")).length > 0);
		String folder = "/mpos/" + merchant.get("mid") + "/" + merchant.get("tid") + "/";
		File sent = FtpHost.files().stream().filter(f -> f.getPath().contains(folder)).findFirst().get();
		// Bytes 1 to 3 of any PNG file are the ASCII letters PNG, so this proves an image arrived
		// in the merchant's /mpos/mid/tid/ folder.
		assertEquals("PNG", new String(Files.readAllBytes(sent.toPath()), 1, 3, "US-ASCII"));
	}

	@Test
	public void balanceQueryFromCarte() throws Exception {
		CarteActivity carte = tab("2", CarteActivity.class);
		assertEquals("查询余额,请刷卡", text(swipe(carte, CardReader.CARD, R.id.btn_balance), R.id.tv_calculate));
		toast("查询余额成功");
		carte = tab("2", CarteActivity.class);
		swipe(carte, DECLINED, R.id.btn_balance);
		toast("查询余额失败");
	}

	private static ListView records(DealActivity deal) throws InterruptedException {
		// The adapter seen before the click tells the wait below when the reload has set a new
		// one.
		ListView list = deal.findViewById(R.id.listview1);
		Object before = list.getAdapter();
		deal.findViewById(R.id.record).performClick();
		AccountSteps.await(20, () -> list.getAdapter() != before);
		return list;
	}

	private static void pick(ListView list, int row) {
		// Clicking a row asks for confirmation; the positive button accepts and the idle delivers
		// what follows.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void recordsListAndVoidOfASale() throws Exception {
		sale(R.id.btn_txt1, R.id.btn_txt2, R.id.btn_txt5, R.id.btn_txt0, R.id.conventions_consume);
		Tab_MenuActivity menu = Robolectric.buildActivity(Tab_MenuActivity.class).setup().get();
		menu.findViewById(R.id.twoRelative).performClick();
		DealActivity deal = open(shadowOf(menu).getNextStartedActivity(), DealActivity.class);
		ConsumeActivityTest.key(deal, KeyEvent.KEYCODE_VOLUME_UP); // only back leaves the screen
		assertFalse(deal.isFinishing());
		ListView list = records(deal);
		// One record, because the merchant was enrolled fresh for this test.
		assertEquals(1, list.getAdapter().getCount());
		String voucher = Ledger.TRANSACTIONS.get(Ledger.TRANSACTIONS.size() - 1).get("sNumber");
		pick(list, 0);
		UndoConsumeActivity undo = open(shadowOf(deal).getNextStartedActivity(), UndoConsumeActivity.class);
		assertEquals("12.5", text(undo, R.id.editTextAmount));
		assertEquals(voucher, text(undo, R.id.editTextSerial));
		((TextView) undo.findViewById(R.id.editTextSerial)).setText("12345");
		// A serial that matches no sale is refused before any swipe.
		undo.findViewById(R.id.buttonVoidSaleAmount).performClick();
		assertEquals("交易流水号错误,没有消费", ShadowToast.getTextOfLatestToast());
		((TextView) undo.findViewById(R.id.editTextSerial)).setText(voucher);
		SwipingCardActivity swipe = swipe(undo, CardReader.CARD, R.id.buttonVoidSaleAmount);
		assertEquals("撤销12.5元,请刷卡支付", text(swipe, R.id.tv_calculate));
		SuccessActivity done = success(started(undo));
		assertEquals("撤销消费", text(done, R.id.title_tv_success));
		assertEquals("撤销12.5元", text(done, R.id.tv_result));

		list = records(deal);
		// The void is listed as a second record, and picking row 0 again is refused.
		assertEquals(2, list.getAdapter().getCount());
		pick(list, 0);
		assertEquals("不可撤销", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cardNumberMaskedFor16And18And19DigitsAndReceiverReleased() {
		ActivityController<SuccessActivity> screen = Robolectric.buildActivity(SuccessActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SuccessActivity.class)
						.putExtra("TRADE", 1).putExtra("AMOUNT", "100")).setup();
		SuccessActivity done = screen.get();
		// Masking keeps the first six and last four digits: 16 digits give 6 stars, 18 give 8 and
		// 19 give 9.
		String[][] cards = {{"6222021234567890", "622202******7890"}, {"622202123456789012", "622202********9012"},
				{"6222021234567890123", "622202*********0123"}};
		for (String[] card : cards) {
			done.sendBroadcast(new Intent("com.yogia.aplpay.print").putExtra("piao", "{\"car\":\"" + card[0] + "\"}"));
			ShadowLooper.idleMainLooper();
			assertEquals(card[1], done.cardView.getText().toString());
		}
		// Destroying the screen must unregister its receipt receiver, so no receiver is left for
		// the action.
		screen.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent("com.yogia.aplpay.print")).isEmpty());
	}

	@Test
	public void voidOfAnUnknownSaleIsRefused() throws Exception {
		// Serial 999999 matches no sale on the host, so the void is declined after the swipe.
		UndoConsumeActivity undo = open(new Intent(RuntimeEnvironment.getApplication(), UndoConsumeActivity.class)
				.putExtra("money", "5").putExtra("liu", "999999"), UndoConsumeActivity.class);
		ConsumeActivityTest.key(undo, KeyEvent.KEYCODE_VOLUME_UP); // the form stays for any key but back
		assertFalse(undo.isFinishing());
		swipe(undo, CardReader.CARD, R.id.buttonVoidSaleAmount);
		toast("撤销失败");
		// A refused void must not open the success screen.
		assertNull(shadowOf(undo).getNextStartedActivity());
	}
}
