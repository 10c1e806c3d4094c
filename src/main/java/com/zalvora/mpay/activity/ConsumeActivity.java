/*
 * Runs a money-entry keypad: each digit shifts into the last amount in the expression buffer, '+'
 * starts a new amount, and every digit press recomputes the total shown in resultText from the
 * whole buffer. initViews makes this activity the listener for the keypad views. onClick maps each
 * key to a character for handleKeyInput and then redraws the buffer in calculateText.
 * evaluateExpression is a separate parser for +, -, * and / over the same buffer; it uses the
 * shared numbers and operators lists as scratch space and stores its formatted answer in
 * lastResult. onResult opens the success screen with the amount it is given.
 */
package com.zalvora.mpay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.ndlanmpay.tencrwin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsumeActivity extends BaseActivity {

	/**
	 * Entered text: amounts with two decimal places joined by '+', for example "12.34+0.50"; the
	 * clear key empties it.
	 */
	StringBuffer expression = new StringBuffer();
	/**
	 * Scratch lists for evaluateExpression, aligned so that operator i joins numbers i and i+1; a
	 * completed parse leaves both empty.
	 */
	List numbers = new ArrayList();
	List operators = new ArrayList();
	public boolean enabled = true;
	int state = 1;
	int mode = 0;
	int consumeButtonId = 0;
	Long lastClickTime = 0L;
	private long lastTime = 0;
	public TimerTask refreshTask = null;
	private Context activityContext;
	private TextView clearButton;
	private TextView btn7Text;
	private TextView btn8Text;
	private TextView btn9Text;
	private TextView btn4Text;
	private TextView btn5Text;
	private TextView btn6Text;
	private TextView additionButton;
	private TextView btn1Text;
	private TextView btn2Text;
	private TextView btn3Text;
	private TextView btn0Text;
	private TextView resultText;
	private TextView calculateText;
	private TextView timeView;
	private TextView conventionsView;
	private LinearLayout menuLayout;
	/**
	 * 整数值去掉小数部分，否则原样输出
	 */
	public static String formatNumber(double d) {
		// Math.round gives back d itself only when d has no fraction, so 3.0 prints as "3" while
		// 2.5 stays "2.5"; infinity and NaN fail the test and print as "Infinity" and "NaN".
		long l = Math.round(d);
		if (l - d == 0) {
			return String.valueOf((long) d); // 如果为整形数就返回整形模式
		}
		return String.valueOf(d);
	}

	/**
	 * Applies one key to expression: a digit is shifted into the last amount from the right, '+'
	 * starts a new amount, and (char) -1 clears everything; only the digit branch updates the
	 * total in resultText.
	 */
	private void handleKeyInput(char c) {

		StringBuffer buf = new StringBuffer();

		if (c >= '0' && c <= '9') {

			// The current amount is everything after the last '+', or the whole buffer when there
			// is none.
			int start = 0;

			for (int i = expression.length() - 1; i >= 0; i--) {
				if (expression.charAt(i) == '+') {
					start = i + 1;
					break;
				}
			}
			// Skip leading zeros and the dot so the amount is rebuilt from its significant digits
			// only.
			int i = start;
			while (i < expression.length()) {
				if (expression.charAt(i) != '0' && expression.charAt(i) != '.')
					break; //出现有效数字停止循环
				i++;
			}
			// Copy the remaining digits without the dot and shift the new digit in at the right:
			// "1.23" followed by 4 gives "1234".
			for (int j = i; j < expression.length(); j++) {
				if (expression.charAt(j) != '.')
					buf.append(expression.charAt(j));
			}
			buf.append(c);

			//考虑输入不够三位数,补0
			while (buf.length() < 3) {
				buf.insert(0, '0');
			}
			// The dot goes before the last two digits, so the digits read as cents: "1234" becomes
			// "12.34", and on an empty amount the key 5 gives "005" and then "0.05".
			buf.insert(buf.length() - 2, '.');

			// Find the start of the last amount again; with no '+' the loop leaves i at -1 and the
			// amount starts at 0.
			for (i = expression.length() - 1; i >= 0; i--) {
				if (expression.charAt(i) == '+') {
					start = i + 1;
					break;
				}
			}
			if (i < 0) {
				start = 0;
			}
			// Replace the old last amount with the rebuilt one.
			expression.delete(start, expression.length());
			expression.append(buf);

			// Re-add every amount as whole cents by reading its digits and skipping dots, with
			// each '+' closing the current amount: "12.34+0.50" gives 1234 + 50 = 1284.
			long result = 0, rs = 0;
			for (int k = 0; k < expression.length(); k++) {
				if (expression.charAt(k) == '+') {
					result += rs;
					rs = 0;
				}
				if ((expression.charAt(k) >= '0')
						&& (expression.charAt(k) <= '9'))
					rs = rs * 10 + expression.charAt(k) - 48;

			}
			result += rs;
			// Integer division splits the cents into yuan and a zero-padded two-digit remainder,
			// so 1284 shows as 12.84 and 5 as 0.05.
			String text = String.format("合计收款金额￥:%d.%02d元", result / 100,
					result % 100);
			resultText.setText(text);
		} else if (c == '+') {
			// '+' is added only after at least one character and never twice in a row, so the
			// buffer neither starts with nor repeats a '+'; after a trailing '+' the next digit
			// starts a fresh amount such as 0.07.
			if (expression.length() > 0
					&& expression.charAt(expression.length() - 1) != '+')
				expression.append(c);
		} else if (c == (char) -1) {
			// onClick sends (char) -1 for the clear key; clearing also resets lastResult.
			expression.delete(0, expression.length());
			resultText.setText("");
			lastResult = "";
		}
	}

	private static Double parseNumber(String numberStr) {
		return Double.valueOf(numberStr);
	}

	/**
	 * Formatted answer of the last evaluateExpression; cleared by the clear key, in onCreate and
	 * in every onResume.
	 */
	String lastResult;

	/**
	 * Evaluates expression as a formula and shows the answer between the income label and the unit
	 * strings; nothing is computed when the buffer is empty or ends in an operator.
	 */
	public void evaluateExpression() {
		int length = expression.length();
		if (length == 0
				|| "/".equals(expression.substring(length - 1, length))
				|| "*".equals(expression.substring(length - 1, length))
				|| "-".equals(expression.substring(length - 1, length))
				|| "+".equals(expression.substring(length - 1, length))) {
		} else {
			state = 1;
			resultText.setText("");
			String r = expression.toString();
			// Numbers are runs of digits with an optional fraction; for "2*3+4" this yields [2, 3,
			// 4].
			Pattern pt1 = Pattern.compile("\\d{1,}\\.\\d{1,}|\\d{1,}");
			Matcher mc1 = pt1.matcher(r);
			while (mc1.find()) {
				numbers.add(mc1.group()); // 提取运算数
			}
			// With the dots removed, every remaining non-word character counts as an operator,
			// giving [*, +] for the same example.
			r = r.replace(".", "");
			Pattern pt2 = Pattern.compile("\\W"); // 提取运算符
			Matcher mc2 = pt2.matcher(r);
			while (mc2.find()) {
				operators.add(mc2.group());
			}
			// Each pass first folds every * and / into its left operand, then runs the + and -
			// loop, and passes repeat until no operator is left: for "2*3+4", 2*3 becomes "6.0",
			// leaving [6.0, 4] and [+], and then 6.0+4 gives "10.0".
			while (operators.size() != 0) {
				/******** 计算乘除 ********/
				for (int i = 0; i < operators.size(); i++) {
					if ("*".equals(operators.get(i))) {
						Double n1 = parseNumber((String) numbers.get(i));
						Double n2 = parseNumber((String) numbers.get(i + 1));
						Double result = n1 * n2;
						numbers.remove(i);
						// Results go back into the list as text like "6.0" so parseNumber can read
						// them in the next step.
						numbers.add(i, "" + result);
						numbers.remove(i + 1);
						operators.remove(i);
						// Step back so the operator that slid into index i is examined as well.
						i--;
					} else if ("/".equals(operators.get(i))) {
						Double n1 = parseNumber((String) numbers.get(i));
						Double n2 = parseNumber((String) numbers.get(i + 1));
						Double result = n1 / n2;
						numbers.remove(i);
						numbers.add(i, "" + result);
						numbers.remove(i + 1);
						operators.remove(i);
						i--;
					}
				}
				/******** 计算加减 ********/
				for (int i = 0; i < operators.size(); i++) {
					// 开始运算
					if ("+".equals(operators.get(i))) {
						// 加法
						Double n1 = parseNumber((String) numbers.get(i));
						Double n2 = parseNumber((String) numbers.get(i + 1));
						Double result = n1 + n2;
						numbers.remove(i);
						numbers.add(i, "" + result);
						numbers.remove(i + 1); // 移除被计算过的数和运算符
						operators.remove(i);
					} else if ("-".equals(operators.get(i))) {

						Double n1 = parseNumber((String) numbers.get(i));

						Double n2 = parseNumber((String) numbers.get(i + 1));

						Double result = n1 - n2;

						numbers.remove(i);

						numbers.add(i, "" + result);

						numbers.remove(i + 1);

						operators.remove(i);

					}
				}
			}
			// The one remaining number is the answer; formatNumber turns "10.0" into "10", and
			// removing the entry empties numbers for the next call.
			double resultDouble = Double.valueOf((String) numbers.get(0));
			lastResult = ConsumeActivity.formatNumber(resultDouble);
			String text = this.getResources().getString(R.string.income)
					+ ":" + ConsumeActivity.formatNumber(resultDouble)
					+ this.getResources().getString(R.string.unit);
			resultText.setText(text);
			numbers.remove(0);
		}
		// The text is replaced with the error text only when it is exactly "Infinity".
		String txt = resultText.getText().toString();
		if ("Infinity".equals(txt))
			resultText.setText("错误");

	}

	@Override
	public void onRequestResult(Map params, int method) {
	}

	/**
	 * On success, reads AMOUNT from params and, for method 1 or 2, opens SuccessActivity with that
	 * amount and TRADE set to the same number; any other method opens nothing, and failure only
	 * shows a toast.
	 */
	@Override
	public void onResult(boolean isSuccess, Map params,
			int method) {

		if (isSuccess) {
			String amount = params.get("AMOUNT").toString();
			Bundle bundle = new Bundle();
			if (method == 1) {
				bundle.putString("AMOUNT", amount);
				bundle.putInt("TRADE", 1);
				this.openActivity(SuccessActivity.class, bundle);
			} else if (method == 2) {
				bundle.putString("AMOUNT", amount);
				bundle.putInt("TRADE", 2);
				this.openActivity(SuccessActivity.class, bundle);
			}

		} else
			showToast("消费失败");
	}

	/**
	 * Looks up the keypad views and makes this activity their click listener; the conventions and
	 * time views each get their own ConsumeClickListener instead.
	 */
	protected void initViews() {

		resultText = (TextView) findViewById(R.id.tv_result);
		calculateText = (TextView) findViewById(R.id.tv_calculate);
		clearButton = (TextView) findViewById(R.id.btn_clear);
		btn7Text = (TextView) findViewById(R.id.btn_txt7);
		btn8Text = (TextView) findViewById(R.id.btn_txt8);
		btn9Text = (TextView) findViewById(R.id.btn_txt9);
		btn4Text = (TextView) findViewById(R.id.btn_txt4);
		btn5Text = (TextView) findViewById(R.id.btn_txt5);
		btn6Text = (TextView) findViewById(R.id.btn_txt6);
		additionButton = (TextView) findViewById(R.id.btn_addition);
		btn1Text = (TextView) findViewById(R.id.btn_txt1);
		btn2Text = (TextView) findViewById(R.id.btn_txt2);
		btn3Text = (TextView) findViewById(R.id.btn_txt3);
		btn0Text = (TextView) findViewById(R.id.btn_txt0);
		clearButton.setOnClickListener(this);
		btn7Text.setOnClickListener(this);
		btn8Text.setOnClickListener(this);
		btn9Text.setOnClickListener(this);
		btn4Text.setOnClickListener(this);
		btn5Text.setOnClickListener(this);
		btn6Text.setOnClickListener(this);
		additionButton.setOnClickListener(this);
		btn1Text.setOnClickListener(this);
		btn2Text.setOnClickListener(this);
		btn3Text.setOnClickListener(this);
		btn0Text.setOnClickListener(this);
		conventionsView = (TextView) findViewById(R.id.conventions_consume);
		timeView = (TextView) findViewById(R.id.time_consume);
		conventionsView.setOnClickListener(new ConsumeClickListener(this));
		timeView.setOnClickListener(new ConsumeClickListener(this));
		menuLayout=(LinearLayout)findViewById(R.id.menu);
		menuLayout.setOnClickListener(this);
 	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.menu:
			Tab_MenuActivity.slidingMenu.b();
			break;
		case R.id.btn_txt7:
			handleKeyInput('7');
			break;
		case R.id.btn_txt8:
			handleKeyInput('8');
			break;
		case R.id.btn_txt9:
			handleKeyInput('9');
			break;
		case R.id.btn_txt4:
			handleKeyInput('4');
			break;
		case R.id.btn_txt5:
			handleKeyInput('5');
			break;
		case R.id.btn_txt6:
			handleKeyInput('6');
			break;
		case R.id.btn_txt1:
			handleKeyInput('1');
			break;
		case R.id.btn_txt2:
			handleKeyInput('2');
			break;
		case R.id.btn_txt3:
			handleKeyInput('3');
			break;
		case R.id.btn_clear:
			handleKeyInput((char) -1);
			break;
		case R.id.btn_txt0:
			handleKeyInput('0');
			break;
		case R.id.btn_addition:
			handleKeyInput('+');
			break;
		default:
			break;
		}
		// Runs after every click, keypad or not: at 15 characters or more the expression text
		// drops from size 30 to 22.
		if (expression.length() >= 15) {
			calculateText.setTextSize(22F);
		} else if (expression.length() < 15) {
			calculateText.setTextSize(30F);
		}
		calculateText.setText(expression.toString());

	}

	/**
	 * initViews must follow setContentView, because the views it looks up come from that layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculator_activity);
		initViews();
		lastResult = "";
		activityContext = this;
 	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the exit dialog and is consumed; any other key takes the base handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getResources().getString(R.string.sure_exit));
			builder.setTitle(this.getResources().getString(R.string.exit));
			builder.setPositiveButton(this.getResources().getString(
					R.string.settint_affirm), new ConsumeExitDialogListener(this));
			builder.setNegativeButton(this.getResources().getString(
					R.string.cancel), new ConsumeDismissDialogListener(this));
			builder.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Called whenever the user presses a menu item in the Action Bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * lastResult is cleared each time the screen returns to the front, so an earlier answer does
	 * not survive leaving and coming back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		lastResult = "";
	}

}
