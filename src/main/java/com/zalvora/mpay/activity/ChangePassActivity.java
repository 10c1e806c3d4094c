/*
 * Lets the user set a new password for the phone number stored in UserProfilePrefs. onClick
 * validates the two entries, posts the phone and password with request code 6 and shows a loading
 * dialog. onRequestResult dismisses that dialog, reads the server's reply and moves to
 * LoginActivity on success. The phone field is filled only for display; the number sent comes from
 * the stored profile.
 */
package com.zalvora.mpay.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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

public class ChangePassActivity extends BaseActivity {
	
	/**返回按钮*/
	private TextView backButton;
	
	/**提交按钮*/
	private Button submitButton;

	/**手机号*/
	private EditText phoneInput;
	
	/**新密码*/
	private EditText newPassInput;
	
	/**重复新密码*/
	private EditText confirmInput;
	
	/**新密码*/
	private String newPass;
	
	/**重复新密码*/
	private String confirmPass;
	
	/**加载对话框*/
	private Dialog loadingDialog;		
	
	/**对话框工厂*/
	private DialogFactory dialogFactory;
	
	/**用户信息*/
	private UserProfilePrefs userSession;

	protected void initViews() {
		backButton = (TextView) findViewById(R.id.back);
		submitButton = (Button) findViewById(R.id.submit_pass);
		submitButton.setOnClickListener(this);
		
		phoneInput = (EditText)findViewById(R.id.mobile_phone);
		newPassInput=(EditText)findViewById(R.id.new_pass);
		confirmInput=(EditText)findViewById(R.id.new_pass_again);
		
		submitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
	
	public void onRequestResult(Map sourceData, int requestCode) {
		// The base class passes _SUCCESS_ and _RESULT_ entries. The dialog dismissed here is the
		// one onClick showed before the reply arrived.
		boolean success = Boolean.parseBoolean(sourceData.get("_SUCCESS_").toString());
		String result = sourceData.get("_RESULT_").toString();
		loadingDialog.dismiss();
		if (success){
    		try {
				JSONObject json = new JSONObject(result);
				// The reply carries resultMap as a JSON string, so it is parsed a second time to
				// reach code and msg.
				String resultMap = json.getString("resultMap");
				JSONObject resultObj = new JSONObject(resultMap);
				int code = resultObj.getInt("code");
				String msg = resultObj.getString("msg");
				// Every code shows msg; only 0 also opens LoginActivity and closes this screen. A
				// malformed reply shows the same message as a failed request.
				switch (code) {
					case 0:
						showToast(msg);
						openActivity(LoginActivity.class);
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

	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.submit_pass:
				newPass= newPassInput.getText().toString().trim();
				confirmPass=confirmInput.getText().toString().trim();
				// Checks run in order: stored phone empty, new password empty, then confirmation
				// empty or different. Only the first failure is shown. Both entries are trimmed,
				// so "abc " matches "abc".
				if(userSession.getUsername().isEmpty()){
					showToast("手机号为空");
				}else if(newPass.isEmpty()){
					showToast("密码为空");
				}else if(!(!confirmPass.isEmpty() && newPass.equals(confirmPass))){//两次输入密码不一致
					showToast("密码不一致");
				}else {
					Map<String, String> params = new HashMap<String, String>();
		            params.put("phone", userSession.getUsername());
		            // confirmPass equals newPass at this point, so either value could be sent.
		            params.put("passwd", confirmPass);
		            postRequest("/MposApp/updatePwd.action", params, 6);
		            loadingDialog = dialogFactory.createLoadingDialog(v.getContext(),"数据加载中......");
		    		loadingDialog.show();
				}
				break;
			case R.id.back:
				openActivity(LoginActivity.class);
				finish();
				break;
		}
	}


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_passwd);
		initViews();
		// The profile is read after initViews because phoneInput must exist before it is filled.
		userSession = new UserProfilePrefs(ChangePassActivity.this);
		phoneInput.setText(userSession.getUsername());
    	dialogFactory = new DialogFactory();
	}
	
	protected void onDestroy() {
    	// Dismisses a loading dialog that is still showing, for example when the screen closes
    	// before a reply arrives, so the dialog does not outlive the activity.
    	if(loadingDialog!=null&&loadingDialog.isShowing()){
    		loadingDialog.dismiss();
    	}
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key goes to PasswdActivity, while the on-screen back button goes to
			// LoginActivity; other keys get the default handling.
			openActivity(PasswdActivity.class);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
