/*
 * Checks the ConsumeActivity keypad with no reader linked: digits are entered as cents, '+' joins
 * amounts while the total line shows their sum, clear empties both lines, a zero amount is
 * refused, and only back brings up the exit dialog. setUp builds a new keypad for each test, so no
 * entered amount or click time carries over from one test to the next. key() is shared with the
 * other screen tests, which use it to show that keys other than back leave a screen open.
 */
package com.zalvora.mpay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ndlanmpay.tencrwin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CardReader;
import standin.Hosts;

@RunWith(RobolectricTestRunner.class)
public class ConsumeActivityTest {
	/**
	 * Rebuilt in setUp before every test.
	 */
	private ConsumeActivity keypad;

	@Before
	public void setUp() {
		Hosts.start();
		CardReader.install(); // no link left from an earlier test
		keypad = Robolectric.buildActivity(ConsumeActivity.class).setup().get();
	}

	/**
	 * Clicks the views in the order given, as a user pressing keys one after another.
	 */
	private void press(int... keys) {
		for (int key : keys) {
			keypad.findViewById(key).performClick();
		}
	}

	private String shown(int id) {
		return ((TextView) keypad.findViewById(id)).getText().toString();
	}

	@Test
	public void digitsAreCentsAndTotalIsTheSum() {
		press(R.id.btn_txt5);
		// A single 5 becomes 0.05: each digit shifts in from the right as cents.
		assertEquals("0.05", shown(R.id.tv_calculate));
		press(R.id.btn_clear, R.id.btn_txt1, R.id.btn_txt2, R.id.btn_txt3, R.id.btn_addition,
				R.id.btn_txt5);
		// 1, 2, 3 give 1.23 and the 5 after '+' gives 0.05, so the total is 1.23 + 0.05 = 1.28.
		assertEquals("1.23+0.05", shown(R.id.tv_calculate));
		assertEquals("合计收款金额￥:1.28元", shown(R.id.tv_result));
	}

	/** Presses and releases a hardware key on the screen. */
	static void key(Activity screen, int code) {
		// Both events go through dispatchKeyEvent, the path the system uses, so the screen's own
		// key handling decides what happens.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void onlyBackAsksToExitAndTheScreenStays() {
		key(keypad, KeyEvent.KEYCODE_VOLUME_UP);
		assertNull(ShadowDialog.getLatestDialog());
		key(keypad, KeyEvent.KEYCODE_BACK);
		// Back shows the exit dialog but does not finish the screen until the user answers.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(keypad.isFinishing());
	}

	@Test
	public void plusIgnoredWhenEmptyOrRepeatedAndClearEmpties() {
		press(R.id.btn_addition, R.id.btn_txt7);
		// The leading '+' had no amount to follow, so it was dropped and only 0.07 remains.
		assertEquals("0.07", shown(R.id.tv_calculate));
		press(R.id.btn_addition, R.id.btn_addition, R.id.btn_txt0, R.id.btn_txt9);
		// The second '+' in a row is ignored, and the leading 0 adds nothing, so 0, 9 give 0.09
		// and the sum is 0.07 + 0.09 = 0.16.
		assertEquals("0.07+0.09", shown(R.id.tv_calculate));
		assertEquals("合计收款金额￥:0.16元", shown(R.id.tv_result));
		press(R.id.btn_clear);
		assertEquals("", shown(R.id.tv_calculate));
		assertEquals("", shown(R.id.tv_result));
		press(R.id.btn_txt5, R.id.conventions_consume); // no reader: the screen stays
		press(R.id.btn_clear);
		keypad.lastClickTime = 0L; // as after the 2 s in which the consume buttons ignore a click
		press(R.id.conventions_consume);
		// After clear the amount is empty, which counts as zero and is refused before any reader
		// is needed.
		assertEquals("金额不能为零", ShadowToast.getTextOfLatestToast());
	}
}
