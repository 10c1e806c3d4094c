/*
 * Screen that takes a phone number and asks the server to send a verification code to it, through
 * queryAuthCode with request key 1. A click on the submit view checks that the field is not empty,
 * posts the number and shows a loading dialog. onRequestResult dismisses that dialog and, on code
 * 0, stores the number in user prefs and opens the code entry screen. The back and login links and
 * the back key leave for other screens and finish this one.
 */
package com.zalvora.mpay.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.zalvora.mpay.util.DialogFactory;
import com.zalvora.mpay.util.UserProfilePrefs;
import com.ndlanmpay.tencrwin.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MoblieVerifyActivity extends BaseActivity {
	private TextView loginLink;
	private TextView submitButton;
	private TextView backButton;
	private EditText mobileInput;
	/**
	 * Keeps the number from the submit click so the reply handler can store the same value the
	 * request used.
	 */
	private String phone;
	private UserProfilePrefs userSession;
	private Dialog loadingDialog;
	private DialogFactory dialogHelper;

	@Override
	public void onRequestResult(Map map, int rKey) {
		// Needs both _SUCCESS_ and _RESULT_ in the reply map; only the text "true" in any letter
		// case counts as success.
		boolean check = Boolean.parseBoolean(map.get("_SUCCESS_").toString());
		String result = map.get("_RESULT_").toString();
		// Dismissed before the reply is examined, so the dialog closes whether the request
		// succeeded or not.
		loadingDialog.dismiss();
		if (check) {
			try {
				String resultMap = new JSONObject(result).getString("resultMap");
				JSONObject obj = new JSONObject(resultMap);
				int code = obj.getInt("code");
				String msg = obj.getString("msg");

				switch (code) {
					case 0:
						showToast(msg);
						// The number is stored only after the server accepts it, so a rejected
						// number never replaces the saved username.
						userSession.setUsername(phone);
						openActivity(CodeVerifyActivity.class);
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
					case 5:
						showToast(msg);
						break;
					default:
						showToast(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Reached when resultMap, code or msg is missing or code is not a number; the user
				// sees the same message as for a failed request.
				showToast("\u8fde\u63a5\u670d\u52a1\u5668\u5f02\u5e38");
			}

		} else{
			showToast("\u8fde\u63a5\u670d\u52a1\u5668\u5f02\u5e38");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				openActivity(HomeActivity.class);
				finish();
				break;
			case R.id.tologin:
				openActivity(LoginActivity.class);
				finish();
				break;
			case R.id.moblie_verify:
				phone = mobileInput.getText().toString().trim();

				// Only emptiness is checked here; unlike the login screen there is no length test,
				// so a number of any length is sent.
				if (phone.isEmpty()) {
					showToast("\u624b\u673a\u53f7\u4e3a\u7a7a");
				} else {
					Map param = new HashMap();
					param.put("phone", phone);
					postRequest("/MposApp/queryAuthCode.action", param, 1);
					loadingDialog = dialogHelper.createLoadingDialog(v.getContext(), "\u6b63\u5728\u83b7\u53d6\u77ed\u4fe1\u9a8c\u8bc1\u7801......");
					loadingDialog.show();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moblie_activity);
		initViews();
		userSession = new UserProfilePrefs(this);
		dialogHelper = new DialogFactory();
	}

	protected void initViews() {
		this.backButton = ((TextView) findViewById(R.id.back));
		this.loginLink = ((TextView) findViewById(R.id.tologin));
		this.submitButton = ((TextView) findViewById(R.id.moblie_verify));
		this.mobileInput = ((EditText) findViewById(R.id.mobile_phone));
		this.backButton.setOnClickListener(this);
		this.loginLink.setOnClickListener(this);
		this.submitButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Returning true marks the delete key as handled, so it never reaches the default key
		// handling.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			flag = true;
		} else {
			// back leaves this screen for the login screen; other keys get the default handling
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				openActivity(LoginActivity.class);
				finish();
			}
			// After the back key has opened the login screen, the key still goes to
			// super.onKeyDown and its result is returned.
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
