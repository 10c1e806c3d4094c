/*
 * Password recovery screen that works with the phone number saved in user prefs: onCreate shows it
 * in the phone field, but both requests send the saved value rather than the field's text. The
 * resend view asks queryCodePwd for a new code with request key 5, and the submit view posts the
 * number with the typed code to checkAuthCode with key 4. onRequestResult tells the two replies
 * apart only by rKey, opening the change-password screen after a good check and starting the
 * countdown after a good resend. onDestroy dismisses any open dialog and cancels the countdown
 * task.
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswdActivity extends BaseActivity {
	private TextView backButton;
	private EditText mobileInput;
	private EditText verifyCodeInput;
	private TextView submitButton;
	private UserProfilePrefs userSession;
	private String authCode;
	private Dialog loadingDialog;
	private DialogFactory dialogHelper;
	/**
	 * Seconds of the resend countdown, set back to 60 each time startCountdown runs.
	 */
	int countdownSeconds = 60;
	TextView resendButton;
	TimerTask countdownTask;
	private Timer timer = new Timer();

	//倒计时
	public void startCountdown() {

		// A new task is built on each call because a java.util.TimerTask can be scheduled only
		// once; scheduling the same task again throws IllegalStateException.
		countdownTask = new PasswdTimerTask(this);

		countdownSeconds = 60;
		// A delay of 0 and a period of 1000 ms run the task at once and then about once a second,
		// on the Timer's own background thread rather than the UI thread.
		timer.schedule(countdownTask, 0, 1000);

	}

	@Override
	public void onRequestResult(Map map, int rKey) {
		// Needs both _SUCCESS_ and _RESULT_ in the reply map; only the text "true" in any letter
		// case counts as success.
		boolean ifSuccess = Boolean.parseBoolean(map.get("_SUCCESS_").toString());
		String result = map.get("_RESULT_").toString();
		this.loadingDialog.dismiss();
		if (ifSuccess) {
			try {
				String callReturnMessage = new JSONObject(result).getString("resultMap");

				JSONObject obj = new JSONObject(callReturnMessage);
				int code = obj.getInt("code");
				String message = obj.getString("msg");

				switch (code) {
					case 0:

						showToast(message);

						// With code 0, key 4 is the answer to the code check and key 5 the answer
						// to a resend; any other key only shows the message.
						if (rKey == 4) {
							openActivity(ChangePassActivity.class);
							finish();
						} else if (rKey == 5) {
							//重新给验证码计时
							startCountdown();
						}
						break;
					case 1:
						showToast(message);
						break;
					case 2:
						showToast(message);
						break;
					case 3:
						showToast(message);
						break;
					case 4:
						showToast(message);
						break;
					case 5:
						showToast(message);
						break;
					default:
						showToast(message);
				}
			} catch (JSONException e) {
				// Reached when resultMap, code or msg is missing or code is not a number; the
				// message is the same as for a failed request.
				e.printStackTrace();
				showToast("\u65e0\u6cd5\u8fde\u63a5\u81f3\u670d\u52a1\u5668");
			}

		} else {
			showToast("\u65e0\u6cd5\u8fde\u63a5\u81f3\u670d\u52a1\u5668");
		}
	}

	/**
	 * Looks up the views and sets click listeners; it must run before onCreate calls setText on
	 * mobileInput.
	 */
	protected void initViews() {
		this.backButton = ((TextView) findViewById(R.id.back));
		this.mobileInput = ((EditText) findViewById(R.id.mobile_phone));
		this.verifyCodeInput = ((EditText) findViewById(R.id.verifyNo));
		this.submitButton = ((TextView) findViewById(R.id.submit_code));
		this.resendButton = ((TextView) findViewById(R.id.tv_reg_reget));
		this.submitButton.setOnClickListener(this);
		this.backButton.setOnClickListener(this);
		resendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The code is read on every click, even back, before the switch, so submit sends the text
		// as it stands at that click.
		this.authCode = this.verifyCodeInput.getText().toString().trim();
		super.onClick(v);
		switch (v.getId()) {
			case R.id.back:
				openActivity(LoginActivity.class);
				finish();
				break;
			case R.id.tv_reg_reget:
				// Checks the saved username, not the phone field, so whatever is typed in that
				// field does not change the request.
				if (this.userSession.getUsername().isEmpty()) {
					showToast("\u624b\u673a\u53f7\u4e3a\u7a7a");
				} else {
					Map param = new HashMap();
					param.put("phone", this.userSession.getUsername());
					postRequest("/MposApp/queryCodePwd.action", param, 5);
					loadingDialog = dialogHelper.createLoadingDialog(v.getContext(), "\u6b63\u5728\u83b7\u53d6\u77ed\u4fe1\u7801......");
					loadingDialog.show();
				}
				break;
			case R.id.submit_code:
				if (this.userSession.getUsername().isEmpty()) {
					showToast("\u624b\u673a\u53f7\u4e3a\u7a7a");
				} else {
					// Both the saved number and the code must be non-empty; the code has no length
					// check before it is sent.
					if (authCode.isEmpty()) {
						showToast("\u9a8c\u8bc1\u7801\u4e3a\u7a7a");
					} else {
						Map param = new HashMap();
						param.put("phone", this.userSession.getUsername());
						param.put("authCode", authCode);
						postRequest("/MposApp/checkAuthCode.action", param, 4);
						// Each request replaces loadingDialog, so onRequestResult dismisses only
						// the dialog from the latest click.
						loadingDialog = dialogHelper.createLoadingDialog(v.getContext(), "\u6b63\u5728\u83b7\u53d6\u77ed\u4fe1\u7801......");
						loadingDialog.show();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_recover_activity);
		initViews();
		userSession = new UserProfilePrefs(this);
		// userSession must be created before this setText reads it, so the order of the two lines
		// above matters.
		this.mobileInput.setText(this.userSession.getUsername());
		dialogHelper = new DialogFactory();
	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// countdownTask stays null until the first successful resend; cancel stops any further
		// runs of the task.
		if (countdownTask != null) {
			countdownTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Returning true for the delete key marks it handled; the back key opens the login screen
		// and then still goes to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			flag = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				openActivity(LoginActivity.class);
				finish();
			}
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
