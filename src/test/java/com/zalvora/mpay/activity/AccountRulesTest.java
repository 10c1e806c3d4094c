/*
 * Checks each form's validation one rule at a time. Fields are typed in order, submit is tapped,
 * and the latest toast must name the next rule not yet met, so the order of the steps mirrors the
 * order the screens check in. Other tests cover the SMS countdown and a wrong code, the bank radio
 * groups and the agreement dialog, the back key, and a gallery pick that resolves to nothing.
 * Loading dialogs are also checked to close when the server is unreachable, answers with an empty
 * body, or the network is gone.
 */
package com.zalvora.mpay.activity;

import static com.zalvora.mpay.activity.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.ndlanmpay.tencrwin.R;
import com.sun.net.httpserver.HttpServer;
import com.zalvora.mpay.common.StoragePaths;
import com.zalvora.mpay.util.UserProfilePrefs;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;
import standin.Hosts;

/** The checks that login, the SMS code, the merchant forms and the new password rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Before
	public void startHosts() {
		Hosts.start();
		// The forms compare the phone typed with this stored username, so 13900000099 is the
		// number that passes.
		new UserProfilePrefs(RuntimeEnvironment.getApplication()).setUsername("13900000099");
	}

	/** Types each {field, value} and, where a toast is given, taps submit and expects it. */
	private static void check(Activity a, int submit, Object[][] steps) {
		// A step with only two elements just types a value, setting up a field for a later check.
		for (Object[] step : steps) {
			type(a, (Integer) step[0], (String) step[1]);
			// Three-element steps submit and expect that toast. It is read right after tap has
			// idled the main looper, with no wait for a server.
			if (step.length > 2) {
				tap(a, submit);
				assertEquals(step[2], ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void loginNeedsElevenDigitPhoneAndPasswordThenShowsServerMessage() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		check(login, R.id.login, new Object[][] {{R.id.password_et_login, "x"}, {R.id.username_et_login, "", "手机号为空"},
				{R.id.username_et_login, "1390000000", "手机号为空"}, {R.id.username_et_login, "13900000001"},
				{R.id.password_et_login, "", "密码为空"}, {R.id.password_et_login, "secret1"}});
		// Only with both fields valid is the request sent. The server answers that 13900000001
		// does not exist, and no next screen starts.
		assertEquals("用户不存在", toastOf(login, R.id.login));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void countdownRunsAndWrongSmsCodeIsRefused() throws Exception {
		CodeVerifyActivity code = Robolectric.buildActivity(CodeVerifyActivity.class).setup().get();
		await(() -> !code.resendButton.isEnabled());
		assertEquals("60秒后重新获取", code.resendButton.getText().toString());
		assertEquals("验证码已发送", toastOf(code, R.id.tv_reg_reget));
		// Picks a code that surely differs from the one sent: 111111 if that was 000000, otherwise
		// 000000.
		type(code, R.id.verifyNo, ApiServer.lastCode("13900000099").equals("000000") ? "111111" : "000000");
		assertEquals("验证码错误", toastOf(code, R.id.submit_code));
		assertNull(shadowOf(code).getNextStartedActivity());
	}

	@Test
	public void merchantFormChecksRunInOrder() throws Exception {
		PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
		// A five-character password fails and six passes, and the phone must match the stored one.
		// A 17-character certificate number is refused and 18 accepted, and a past expiry date is
		// refused before the device code is asked for.
		check(info, R.id.next, new Object[][] {{R.id.passwd, "12345", "密码不能为空，且长度在6到20位之间"},
				{R.id.passwd, "123456", "法人代表人为空"}, {R.id.personMan, "Zhao", "注册手机号与验证手机号不一致"},
				{R.id.phoneNo, "13900000099", "法人有效证件号码为空"}, {R.id.certNo, "11010119900101123", "证件号码不正确"},
				{R.id.certNo, "110101199001011234"}, {R.id.certExpdate, "20000101", "请输入有效日期"},
				{R.id.certExpdate, "20991231", "设备码为空"}, {R.id.sn, "SN-P-0099", "身份证正面照为空"}});
		// With the front photo set by camera, the next rule asks for the back photo.
		takePhoto(info, R.id.file1, true);
		tap(info, R.id.next);
		assertEquals("身份证反面照为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bankFormNeedsTwelveDigitBankCodeAndSixteenToNineteenDigitAccount() {
		PersonBankInfoActivity bank = Robolectric.buildActivity(PersonBankInfoActivity.class).setup().get();
		choose(bank, R.id.radioGroup3, 1);
		choose(bank, R.id.radioGroup4, 1);
		tap(bank, R.id.areaCode);
		// Confirming untouched wheels gives the first province and city, 广东省广州市, with code 5810.
		tap(bank, R.id.btn_confirm);
		assertEquals("广东省广州市5810", text(bank, R.id.province) + text(bank, R.id.city) + text(bank, R.id.areaCode));
		// The 16-digit account typed first lets the bank code check be reached. Eleven digits are
		// refused and twelve accepted, then accounts of 15 and 20 digits are refused and 19
		// accepted.
		check(bank, R.id.regiser, new Object[][] {{R.id.bankName, "BOC"}, {R.id.bankBranch, "GZ"},
				{R.id.accName, "Zhao"}, {R.id.mchAddr, "Road 1"}, {R.id.settleAccno, "6216610100001234"},
				{R.id.settleBank, "10430200000", "输入12位联行号,长度位12"}, {R.id.settleBank, "104302000001"},
				{R.id.settleAccno, "621661010000123", "输入16——19位开户行帐号"},
				{R.id.settleAccno, "62166101000012345678", "输入16——19位开户行帐号"},
				{R.id.settleAccno, "6216610100001234567"}});
		tap(bank, R.id.regiser);
		// With every field valid but the agreement unticked, a dialog asks for it instead of a
		// toast.
		assertEquals("请同意星辰支付软件协议", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void newPasswordMustBeEnteredTwiceAlike() {
		ChangePassActivity change = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
		check(change, R.id.submit_pass, new Object[][] {{R.id.new_pass, "", "密码为空"}, {R.id.new_pass, "abc123", "密码不一致"},
				{R.id.new_pass_again, "abc124", "密码不一致"}});
		assertNull(shadowOf(change).getNextStartedActivity());
	}

	@Test
	public void bankFormsAskForUncheckedCardAndAccountType() {
		// Both bank forms check the card type first and then the account flag.
		for (Class<? extends Activity> type : new Class[] {PersonBankInfoActivity.class, CompanyBankInfoActivity.class}) {
			Activity bank = Robolectric.buildActivity(type).setup().get();
			tap(bank, R.id.regiser);
			assertEquals("请选择银行卡类型", ShadowToast.getTextOfLatestToast());
			choose(bank, R.id.radioGroup3, 0);
			tap(bank, R.id.regiser);
			assertEquals("请选择账户标识", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void onlyBackLeavesTheFormsAndOtherKeysKeepThem() {
		for (Class<? extends Activity> type : new Class[] {MposActivity.class, MoblieVerifyActivity.class,
				CodeVerifyActivity.class, PasswdActivity.class, ChangePassActivity.class, PersonInfoActivity.class,
				PersonBankInfoActivity.class, CompanyInfoActivity.class, CompanyBankPicture.class, CompanyBankInfoActivity.class}) {
			Activity a = Robolectric.buildActivity(type).setup().get();
			// Volume up leaves the screen open; only back finishes it.
			ConsumeActivityTest.key(a, KeyEvent.KEYCODE_VOLUME_UP);
			assertFalse(type.getSimpleName(), a.isFinishing());
			ConsumeActivityTest.key(a, KeyEvent.KEYCODE_BACK);
			assertTrue(type.getSimpleName(), a.isFinishing());
		}
	}

	/** A gallery Uri that resolves to no row (here: no provider, a null cursor) does not close the screen. */
	@Test
	public void galleryPickThatResolvesToNoFileKeepsTheScreen() {
		int[] photo = {R.id.file1, R.id.file1, R.id.file5};
		Class<?>[] forms = {PersonInfoActivity.class, CompanyInfoActivity.class, CompanyBankPicture.class};
		for (int i = 0; i < forms.length; i++) {
			Activity a = Robolectric.buildActivity(forms[i].asSubclass(Activity.class)).setup().get();
			tap(a, photo[i]);
			// Item 0 is the gallery choice, as in takePhoto.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.gone/1")));
			assertFalse(a.isFinishing());
		}
	}

	/** Each request's loading dialog closes with a message when the server is down or answers garbage, or there is no network. */
	@Test
	public void serverDownOrGarbledClosesTheLoadingDialog() throws Exception {
		System.setProperty("mpay.host", "127.0.0.2"); // nothing listens there
		HttpServer garbled = HttpServer.create();
		try {
			// Login reports the failure with one message, while the password change and both code
			// screens use another.
			closesDialog(login(), R.id.login, "连接服务器异常");
			ChangePassActivity change = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
			fill(change, R.id.new_pass, "abc123", R.id.new_pass_again, "abc123");
			closesDialog(change, R.id.submit_pass, "无法连接至服务器");
			for (Class<? extends Activity> type : new Class[] {PasswdActivity.class, CodeVerifyActivity.class}) {
				Activity code = Robolectric.buildActivity(type).setup().get();
				type(code, R.id.verifyNo, "123456");
				closesDialog(code, R.id.submit_code, "无法连接至服务器");
			}
			// A server at the same host now answers 200 with no body (length -1), and login
			// rejects that answer too.
			garbled.bind(new InetSocketAddress("127.0.0.2", 18081), 0);
			garbled.createContext("/", x -> {
				x.sendResponseHeaders(200, -1);
				x.close();
			});
			garbled.start();
			closesDialog(login(), R.id.login, "连接服务器异常");
			Intent extras = new Intent();
			// The company bank form sends its request only with the earlier forms' values as
			// extras and the eight saved photos in place.
			for (String key : "merType passwd personMan phoneNo linkMan linkPhone certNo certExpdate sn mchAddr".split(" ")) {
				extras.putExtra(key, "x");
			}
			for (String name : "1 2 5 6 7 8 9 10".split(" ")) {
				photo(new File(StoragePaths.appComPicPath, "file" + name + ".jpg"));
			}
			CompanyBankInfoActivity bank = Robolectric.buildActivity(CompanyBankInfoActivity.class, extras).setup().get();
			choose(bank, R.id.radioGroup3, 0);
			choose(bank, R.id.radioGroup4, 0);
			fill(bank, R.id.bankName, "ICBC", R.id.settleBank, "102301000001", R.id.bankBranch, "Nanjing",
					R.id.settleAccno, "6222020100001234", R.id.accName, "Li Co");
			tap(bank, R.id.areaCode);
			tap(bank, R.id.btn_confirm);
			((CheckBox) bank.findViewById(R.id.cb_agree)).setChecked(true);
			closesDialog(bank, R.id.regiser, "连接服务器异常");
			ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
			// With neither mobile nor Wi-Fi info present, login still closes its dialog with the
			// connection message.
			shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no network at all
			shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
			closesDialog(login(), R.id.login, "连接服务器异常");
		} finally {
			garbled.stop(0);
			System.setProperty("mpay.host", "127.0.0.1");
		}
	}

	/**
	 * Fills a well-formed phone and password so that tapping login gets past the form checks and
	 * sends the request.
	 */
	private static LoginActivity login() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, R.id.username_et_login, "13900000001", R.id.password_et_login, "secret1");
		return login;
	}

	private static void closesDialog(Activity a, int submit, String message) throws Exception {
		// toastOf waits for the message, and by then the loading dialog must be closed.
		assertEquals(message, toastOf(a, submit));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
