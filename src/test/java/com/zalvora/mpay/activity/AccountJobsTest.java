/*
 * Walks whole account tasks screen by screen with the AccountSteps helpers. Each tap idles the
 * main looper, requests go to ApiServer, toasts carry the server's answer, and next follows the
 * started intent into a freshly built activity. Sign-up goes from HomeActivity through the phone
 * and SMS code checks to the personal merchant and bank forms, then logs in. A second test
 * registers a company merchant and changes its password through recovery, and ApiServer.merchant
 * lets both tests compare the stored registration, photo bytes included, with what was entered.
 * The settings test opens each menu item and checks where it leads.
 */
package com.zalvora.mpay.activity;

import static com.zalvora.mpay.activity.AccountSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ndlanmpay.tencrwin.R;
import com.zalvora.mpay.common.StoragePaths;
import com.zalvora.mpay.kankan.wheel.widget.WheelView;
import com.zalvora.mpay.util.UserProfilePrefs;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import standin.Hosts;

/** Login, sign-up, merchant forms, password recovery and settings through the screens, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void startHosts() {
		Hosts.start();
	}

	@Test
	public void signUpRegisterPersonalMerchantThenLogIn() throws Exception {
		String phone = "13900000004";
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		tap(home, R.id.toregiser);
		MoblieVerifyActivity mobile = next(home, MoblieVerifyActivity.class);
		type(mobile, R.id.mobile_phone, phone);
		assertEquals("验证码已发送", toastOf(mobile, R.id.moblie_verify));
		CodeVerifyActivity code = next(mobile, CodeVerifyActivity.class);
		assertEquals(phone, text(code, R.id.moblie));
		// ApiServer.lastCode gives the code just sent to this phone, so the correct code can be
		// typed.
		type(code, R.id.verifyNo, ApiServer.lastCode(phone));
		assertEquals("验证成功", toastOf(code, R.id.submit_code));
		MposActivity kind = next(code, MposActivity.class);
		tap(kind, R.id.personage);

		PersonInfoActivity info = next(kind, PersonInfoActivity.class);
		fill(info, R.id.passwd, "pass1234", R.id.personMan, "Zhang", R.id.phoneNo, phone, R.id.certNo, "110101199001011234",
				R.id.sn, "SN-P-0004");
		// Months are zero-based, so 11 is December and the date is stored as 20301231.
		pickDate(info, R.id.certExpdate, 2030, 11, 31);
		int[] photos = {R.id.file1, R.id.file2, R.id.file3, R.id.file4, R.id.file10};
		// Odd indexes answer from the camera and even ones from the gallery. file2 and file4 come
		// by camera and file1, file3 and file10 by gallery, so both paths are used.
		for (int i = 0; i < photos.length; i++) {
			takePhoto(info, photos[i], i % 2 == 1);
		}
		tap(info, R.id.next);
		assertNull(info.getSharedPreferences("PerInfo", 0).getString("passwd", null)); // kept in no plain text

		PersonBankInfoActivity bank = next(info, PersonBankInfoActivity.class);
		// With these two choices the stored merchant gets accountType 1 and isPrivate 1, as
		// checked below.
		choose(bank, R.id.radioGroup3, 0);
		choose(bank, R.id.radioGroup4, 1);
		fill(bank, R.id.bankName, "BOC", R.id.settleBank, "104302000001", R.id.bankBranch, "Wuxi",
				R.id.settleAccno, "6216610100001234567", R.id.accName, "Zhang", R.id.mchAddr, "Road 1");
		// Tapping the area code opens the province and city wheels. Index 1 on each, then confirm,
		// gives 江苏省, 无锡市 and code 3020.
		tap(bank, R.id.areaCode);
		((WheelView) bank.findViewById(R.id.id_province)).setCurrentItem(1);
		((WheelView) bank.findViewById(R.id.id_city)).setCurrentItem(1);
		tap(bank, R.id.btn_confirm);
		assertEquals("江苏省无锡市3020", text(bank, R.id.province) + text(bank, R.id.city) + text(bank, R.id.areaCode));
		tap(bank, R.id.tv_service_agreement);
		Agreement agreement = next(bank, Agreement.class);
		// The agreement page loads the bundled HTML asset.
		assertEquals("file:///android_asset/agreementt.html", shadowOf(agreement.webView).getLastLoadedUrl());
		((CheckBox) bank.findViewById(R.id.cb_agree)).setChecked(true);
		assertEquals("注册成功", toastOf(bank, R.id.regiser));

		Map<String, Object> merchant = ApiServer.merchant(phone);
		assertEquals("1 1 3020 20301231 Zhang SN-P-0004", merchant.get("accountType") + " " + merchant.get("isPrivate") + " "
				+ merchant.get("areaCode") + " " + merchant.get("certExpdate") + " " + merchant.get("lawMan") + " " + merchant.get("sn"));
		// Each uploaded photo must equal the file the form saved under StoragePaths.appPicPath.
		// The saved copy is compared, not the camera or gallery original.
		for (String name : new String[] {"file1", "file2", "file3", "file4", "file10"}) {
			assertArrayEquals(Files.readAllBytes(new File(StoragePaths.appPicPath, name + ".jpg").toPath()),
					(byte[]) ((Map<?, ?>) merchant.get("files")).get(name));
		}
		logIn(next(bank, LoginActivity.class), phone, "pass1234");
	}

	/** The phone that sign-up verified registers a company, recovers its password and logs in with the new one. */
	@Test
	public void registerCompanyMerchantThenRecoverPassword() throws Exception {
		String phone = "13900000005";
		MposActivity kind = Robolectric.buildActivity(MposActivity.class).setup().get();
		// The company form compares its phone with the stored username, so the phone is set here
		// before the form is filled.
		new UserProfilePrefs(kind).setUsername(phone);
		tap(kind, R.id.company);
		CompanyInfoActivity info = next(kind, CompanyInfoActivity.class);
		fill(info, R.id.passwd, "firm1234", R.id.personMan, "Li", R.id.phoneNo, phone, R.id.linkMan, "Wang",
				R.id.linkPhone, "13700000005", R.id.certNo, "320102198001011234", R.id.sn, "SN-C-0005");
		assertEquals("身份证正面照为空", toastOf(info, R.id.next)); // first visit: today's expiry date passes
		pickDate(info, R.id.certExpdate, 2031, 0, 9);
		takePhoto(info, R.id.file1, false);
		takePhoto(info, R.id.file2, true);
		tap(info, R.id.next);
		assertNull(info.getSharedPreferences("ComInfo", 0).getString("passwd", null));

		CompanyBankPicture pictures = next(info, CompanyBankPicture.class);
		type(pictures, R.id.mchAddr, "Road 2");
		int[] photos = {R.id.file5, R.id.file6, R.id.file7, R.id.file8, R.id.file9, R.id.file10};
		for (int i = 0; i < photos.length; i++) {
			// Here even indexes use the camera, the reverse of the personal form. file5, file7 and
			// file9 come by camera and the others by gallery.
			takePhoto(pictures, photos[i], i % 2 == 0);
		}
		tap(pictures, R.id.next);

		CompanyBankInfoActivity bank = next(pictures, CompanyBankInfoActivity.class);
		choose(bank, R.id.radioGroup3, 0);
		choose(bank, R.id.radioGroup4, 0);
		fill(bank, R.id.bankName, "ICBC", R.id.settleBank, "102301000001", R.id.bankBranch, "Nanjing",
				R.id.settleAccno, "6222020100001234", R.id.accName, "Li Co");
		tap(bank, R.id.areaCode);
		((WheelView) bank.findViewById(R.id.id_province)).setCurrentItem(1);
		tap(bank, R.id.btn_confirm);
		((CheckBox) bank.findViewById(R.id.cb_agree)).setChecked(true);
		assertEquals("注册成功", toastOf(bank, R.id.regiser));
		Map<String, Object> merchant = ApiServer.merchant(phone);
		// The TreeMap sorts keys as strings, so file10 follows file1. The eight files are the two
		// from the info form and the six from the picture form.
		assertEquals("Wang 0 3010 Road 2 20310109 [file1, file10, file2, file5, file6, file7, file8, file9]",
				merchant.get("linkMan") + " " + merchant.get("isPrivate") + " " + merchant.get("areaCode") + " "
						+ merchant.get("mchAddr") + " " + merchant.get("certExpdate") + " "
						+ new TreeMap<>((Map<?, ?>) merchant.get("files")).keySet());

		LoginActivity login = next(bank, LoginActivity.class);
		tap(login, R.id.recover);
		PasswdActivity recover = next(login, PasswdActivity.class);
		// The recovery screen fills in the phone from the stored username.
		assertEquals(phone, text(recover, R.id.mobile_phone));
		assertEquals("验证码已发送", toastOf(recover, R.id.tv_reg_reget));
		// The resend button is disabled while its countdown runs, which starts from 60 seconds.
		await(() -> !recover.resendButton.isEnabled());
		assertEquals("60秒后重新获取", recover.resendButton.getText().toString());
		type(recover, R.id.verifyNo, ApiServer.lastCode(phone));
		assertEquals("验证成功", toastOf(recover, R.id.submit_code));
		ChangePassActivity change = next(recover, ChangePassActivity.class);
		fill(change, R.id.new_pass, "newfirm99", R.id.new_pass_again, "newfirm99");
		assertEquals("密码修改成功", toastOf(change, R.id.submit_pass));
		login = next(change, LoginActivity.class);
		// After the change the old password is refused, and only the new one logs in.
		fill(login, R.id.username_et_login, phone, R.id.password_et_login, "firm1234");
		assertEquals("密码错误", toastOf(login, R.id.login));
		logIn(login, phone, "newfirm99");
	}

	@Test
	public void settingsShowPhoneAndOpenTheirPages() {
		Tab_MenuActivity menu = Robolectric.buildActivity(Tab_MenuActivity.class).setup().get();
		new UserProfilePrefs(menu).setUsername("13900000012");
		tap(menu, R.id.threeRelative);
		CommonActivity settings = next(menu, CommonActivity.class);
		assertEquals("13900000012", text(settings, R.id.moblie));
		int[] items = {R.id.relativeLayout2, R.id.relativeLayout5, R.id.relativeLayout6, R.id.relativeLayout1,
				R.id.relativeLayout3, R.id.relativeLayout4, R.id.back_tab};
		Class<?>[] screens = {RegulationActivity.class, HelpActivity.class, AboutActivity.class, DealActivity.class,
				DeviceActivity.class, UpdatePosActivity.class, Tab_MenuActivity.class};
		String seen = "";
		// The first three items open pages inside the app, which are checked and left with back.
		// The rest are checked only by the class of the activity they start, the last being the
		// return to the menu.
		for (int i = 0; i < items.length; i++) {
			tap(settings, items[i]);
			if (i < 3) {
				Activity page = next(settings, screens[i].asSubclass(Activity.class));
				if (i < 2) { // the page's own text under the title
					assertEquals(page.getString(i == 0 ? R.string.regulation_text : R.string.help_text),
							((TextView) ((ViewGroup) shadowOf(page).getContentView()).getChildAt(0)).getText().toString());
				}
				// Titles are joined with a trailing space, and the about page adds its version,
				// which builds 资费规则 帮助 关于 1.0.
				seen += text(page, R.id.text) + (page instanceof AboutActivity ? " " + text(page, R.id.version) : " ");
				tap(page, R.id.back);
				settings = next(page, CommonActivity.class);
			} else {
				assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
			}
		}
		assertEquals("资费规则 帮助 关于 1.0", seen);
	}

	/**
	 * Expects the success toast and a start of Tab_MenuActivity.
	 */
	private static void logIn(LoginActivity login, String phone, String password) throws Exception {
		fill(login, R.id.username_et_login, phone, R.id.password_et_login, password);
		assertEquals("登录成功", toastOf(login, R.id.login));
		assertEquals(Tab_MenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
