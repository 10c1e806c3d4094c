/*
 * Handles verification-code entry for the phone number stored in UserProfilePrefs. onCreate starts
 * a 60-second countdown. The resend control posts the phone with request code 3, and the submit
 * control posts the phone and the entered code with request code 2; each shows a loading dialog.
 * On reply code 0, onRequestResult opens MposActivity after a code-2 request or restarts the
 * countdown after a code-3 request. onDestroy dismisses any open dialog and cancels the current
 * countdown task.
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

public class CodeVerifyActivity extends BaseActivity {
	
	/**获取验证码等待时间*/
	int secondsLeft=60;
	
	/**返回按钮*/
	private TextView backButton;
	
	/**提交按钮*/
	private TextView submitButton;
	
	/**重获验证码*/
	TextView resendButton;

	/**验证码*/
	private EditText codeInput;
	
	/**手机号*/
	private EditText phoneInput;
	
	/**验证码*/
	private String code;
	
	private Timer timer = new Timer();
	
	TimerTask countdownTask;
	
	/**用户信息*/
	private UserProfilePrefs userSession;
	
	/**加载对话框*/
	private Dialog loadingDialog;		
	
	/**对话框工厂*/
	private DialogFactory dialogFactory;
	
	/**
	 * Each call schedules a fresh CodeCountdownTask on the shared timer with no delay and a 1000
	 * ms period, and resets secondsLeft to 60.
	 */
	public void startCountdown() {
		countdownTask = new CodeCountdownTask(this);
		secondsLeft = 60;
        timer.schedule(countdownTask, 0, 1000);
	}

	public void onRequestResult(Map sourceData, int requestCode) {
		// The request code tells which call this reply answers: 2 for checking the code, 3 for
		// resending it.
		boolean success = Boolean.parseBoolean(sourceData.get("_SUCCESS_").toString());
		String result = sourceData.get("_RESULT_").toString();
		loadingDialog.dismiss();
		if (success){
    		try {
				JSONObject json = new JSONObject(result);
				String resultMap = json.getString("resultMap");
				JSONObject resultObj = new JSONObject(resultMap);
				int code = resultObj.getInt("code");
				String msg = resultObj.getString("msg");
				// All reply codes show msg. Only code 0 acts further, and only for request codes 2
				// and 3.
				switch (code) {
					case 0:
						showToast(msg);
						if(requestCode==2){
							openActivity(MposActivity.class);
							finish();
						}else{
							if(requestCode==3){
								startCountdown();
							}
						}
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
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToast("无法连接至服务器");
			}
		}else{
			showToast("无法连接至服务器");
		}
	}

	protected void initViews() {
		backButton = (TextView) findViewById(R.id.back);
		codeInput = (EditText) findViewById(R.id.verifyNo);
		phoneInput=(EditText)findViewById(R.id.moblie);
		
		submitButton = (TextView) findViewById(R.id.submit_code);
		resendButton= (TextView) findViewById(R.id.tv_reg_reget);
		
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		resendButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		// The entered code is read before super.onClick and is not trimmed, so an entry made only
		// of spaces passes the empty check.
		code = codeInput.getText().toString();
		super.onClick(v);
		switch(v.getId()){
			case R.id.back:
				openActivity(LoginActivity.class);
				finish();
				break;
			//重获验证码
			case R.id.tv_reg_reget:
				// The phone number sent is the stored profile's, not the text in phoneInput.
				if(userSession.getUsername().isEmpty()){
					showToast("手机号为空");
				}else{
					Map<String, String> params = new HashMap<String, String>();
					params.put("phone", userSession.getUsername());
					postRequest("/MposApp/queryAuthCode.action", params, 3);
					 loadingDialog = dialogFactory.createLoadingDialog(v.getContext(),"正在获取验证码......");
					loadingDialog.show();
				}
				
				break;
			case R.id.submit_code:
				//验证码
				if(userSession.getUsername().isEmpty()){
					showToast("手机号为空");
				}else if(code.isEmpty()){
					showToast("验证码为空");
				}else{
					Map<String, String> params = new HashMap<String, String>();
					params.put("phone", userSession.getUsername());
					params.put("authCode", code);
					postRequest("/MposApp/checkAuthCode.action", params, 2);
					loadingDialog = dialogFactory.createLoadingDialog(v.getContext(),"短信验证中......");
		    		loadingDialog.show();
				}
				break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_activity);
		initViews();
		userSession = new UserProfilePrefs(CodeVerifyActivity.this);
		phoneInput.setText(userSession.getUsername());
    	dialogFactory = new DialogFactory();
		// The countdown starts as soon as the screen opens, after userSession and dialogFactory
		// exist.
		startCountdown();
	}
	
	protected void onDestroy() {
    	if(loadingDialog!=null&&loadingDialog.isShowing()){
    		loadingDialog.dismiss();
    	}
		// The countdown stops with the screen, so it no longer ticks on its views.
		countdownTask.cancel();
		super.onDestroy();
	}
	
	/**
	 * Delete is consumed. Back opens LoginActivity and finishes, then still passes the event on to
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			openActivity(LoginActivity.class);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
