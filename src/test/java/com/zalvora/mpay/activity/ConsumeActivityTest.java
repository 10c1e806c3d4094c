package com.zalvora.mpay.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.ndlanmpay.tencrwin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Hosts;

@RunWith(RobolectricTestRunner.class)
public class ConsumeActivityTest {
	private ConsumeActivity keypad;

	@Before
	public void setUp() {
		Hosts.start();
		keypad = Robolectric.buildActivity(ConsumeActivity.class).setup().get();
	}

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
		assertEquals("0.05", shown(R.id.tv_calculate));
		press(R.id.btn_clear, R.id.btn_txt1, R.id.btn_txt2, R.id.btn_txt3, R.id.btn_addition,
				R.id.btn_txt5);
		assertEquals("1.23+0.05", shown(R.id.tv_calculate));
		assertEquals("合计收款金额￥:1.28元", shown(R.id.tv_result));
	}

	@Test
	public void plusIgnoredWhenEmptyOrRepeatedAndClearEmpties() {
		press(R.id.btn_addition, R.id.btn_txt7);
		assertEquals("0.07", shown(R.id.tv_calculate));
		press(R.id.btn_addition, R.id.btn_addition, R.id.btn_txt0, R.id.btn_txt9);
		assertEquals("0.07+0.09", shown(R.id.tv_calculate));
		assertEquals("合计收款金额￥:0.16元", shown(R.id.tv_result));
		press(R.id.btn_clear);
		assertEquals("", shown(R.id.tv_calculate));
		assertEquals("", shown(R.id.tv_result));
	}
}
