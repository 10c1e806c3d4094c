/*
 * Login screen that checks the typed phone number and password, posts them to the login action
 * with request key 0, and acts on the server's reply. A click on the login view builds the
 * request, stores the number in user prefs and shows a loading dialog. onRequestResult gets the
 * reply map, unwraps the nested JSON and opens the tab menu only when the code is 0; any other
 * code leaves the user here with the server's message. The recover, register and back links each
 * open another screen and finish this one, and the back key closes the screen only when pressed
 * twice.
 */
package com.zalvora.mpay.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.zalvora.mpay.util.DialogFactory;
import com.zalvora.mpay.util.UserProfilePrefs;
import com.ndlanmpay.tencrwin.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * aidButton and publicKeyButton are registered for clicks, but onClick has no case for their
	 * ids, so their clicks reach the default branch and do nothing.
	 */
	private TextView loginButton, registerButton, recoverButton, aidButton, publicKeyButton;
	private EditText passwordInput, usernameInput;
	private LinearLayout backButton;
	/**
	 * Hold the trimmed input from the most recent login click.
	 */
	private String phone, password;
	private UserProfilePrefs userSession;
	private Dialog loadingDialog;
	private DialogFactory dialogHelper;

	@Override
	public void onRequestResult(Map map, int rKey) {
		// Expects the reply map to carry both _SUCCESS_ and _RESULT_ entries; Boolean.parseBoolean
		// gives true only for the text "true" in any letter case, so any other value counts as a
		// failed request.
		boolean isSuccess = Boolean.parseBoolean(map.get("_SUCCESS_").toString());
		String result = map.get("_RESULT_").toString();
		// The loading dialog is dismissed whatever the reply, so a failed request or a malformed
		// reply does not leave it on screen.
		loadingDialog.dismiss();

		if (isSuccess) {
			try {
				// The resultMap field is read as text and parsed a second time, and that inner
				// object is the one that carries code and msg.
				String callReturnMessage = new JSONObject(result).getString("resultMap");

				JSONObject obj = new JSONObject(callReturnMessage);
				int code = obj.getInt("code");
				String msg = obj.getString("msg");
				showToast(msg);

				// Only code 0 moves on; every other code, for example 3, just shows msg and the
				// user stays on this screen to try again.
				switch (code) {
					case 0:
						showToast(msg);
						// finish after openActivity takes this screen off the back stack, so
						// pressing back from the tab menu does not come back to the login form.
						openActivity(Tab_MenuActivity.class);
						finish();
						break;
					case 1:
						showToast(msg);
						break;
					case 2:
						showToast(msg);
						break;
					case 3:
						showToast(msg);
						break;
					case 4:
						showToast(msg);
						break;
					default:
						showToast(msg);
				}
			} catch (JSONException e) {
				// Reached when resultMap, code or msg is missing or code is not a number; the user
				// sees the same message as for a failed request.
				e.printStackTrace();
				showToast("\u8fde\u63a5\u670d\u52a1\u5668\u5f02\u5e38");
			}
		} else {
			showToast("\u8fde\u63a5\u670d\u52a1\u5668\u5f02\u5e38");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.recover:
				openActivity(PasswdActivity.class);
				finish();
				break;
			case R.id.back_loginhome:
				openActivity(HomeActivity.class);
				finish();
				break;
			case R.id.register:
				openActivity(MoblieVerifyActivity.class);
				finish();
				break;
			case R.id.login:
				phone = usernameInput.getText().toString().trim();
				password = passwordInput.getText().toString().trim();

				// The number must be exactly 11 characters after trimming, which already excludes
				// an empty field; a 10-character entry falls to the else branch and gets the same
				// toast as an empty one.
				if (!phone.isEmpty() && phone.length() == 11) {
					if (password.isEmpty()) {
						showToast("\u5bc6\u7801\u4e3a\u7a7a");
					} else {//密码不为空
						Map param = new HashMap();
						param.put("phone", phone);
						param.put("passwd", password);

						// The number is saved before the request goes out, so it stays stored even
						// when the login fails; the recovery screen reads it back with
						// getUsername.
						userSession.setUsername(phone);

						postRequest("/MposApp/login.action", param, 0);
						// Each login click creates a new dialog and replaces this field, so
						// onRequestResult and onDestroy deal only with the latest one.
						loadingDialog = dialogHelper.createLoadingDialog(v.getContext(), "\u6570\u636e\u52a0\u8f7d\u4e2d......");
						loadingDialog.show();
					}
				} else {
					showToast("\u624b\u673a\u53f7\u4e3a\u7a7a");
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		initViews();
		userSession = new UserProfilePrefs(this);

		dialogHelper = new DialogFactory();
	}

	/**
	 * Must run after setContentView, since findViewById searches the layout set there.
	 */
	protected void initViews() {
		this.registerButton = ((TextView) findViewById(R.id.register));
		this.passwordInput = ((EditText) findViewById(R.id.password_et_login));
		this.usernameInput = ((EditText) findViewById(R.id.username_et_login));
		this.loginButton = ((TextView) findViewById(R.id.login));
		this.recoverButton = ((TextView) findViewById(R.id.recover));
		this.backButton = ((LinearLayout) findViewById(R.id.back_loginhome));
		this.registerButton.setOnClickListener(this);
		this.loginButton.setOnClickListener(this);
		this.recoverButton.setOnClickListener(this);
		this.backButton.setOnClickListener(this);

		this.publicKeyButton = ((TextView) findViewById(R.id.buttonPublicKey));
		this.publicKeyButton.setOnClickListener(this);
		this.aidButton = ((TextView) findViewById(R.id.buttonAID));
		this.aidButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is created only on a login click, so it is still null when the screen closes
		// before any login attempt.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Starting at 0 makes the first back press always show the toast, since the current time is
	 * far more than 2000 ms past zero.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean flag;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
			// a second back press within two seconds closes the screen
			if ((System.currentTimeMillis() - this.exitTime) > 2000L) {
				showToast("\u518d\u6309\u4e00\u6b21\u9000\u51fa  MPOS G1");
				this.exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Returning true consumes the back key, so the default back handling does not also
			// close the screen on the first press.
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, keyEvent);
		}
		return flag;
	}
}
