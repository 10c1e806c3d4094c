/*
 * Serves as a settings menu. Each of its seven clickable views opens one screen and finishes this
 * one, and onCreate shows the stored username from UserProfilePrefs. It posts no requests, so
 * onRequestResult is empty.
 */
package com.zalvora.mpay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.zalvora.mpay.util.UserProfilePrefs;
import com.ndlanmpay.tencrwin.R;

import java.util.Map;

public class CommonActivity extends BaseActivity {
	
	/**交易查询*/
	private RelativeLayout dealItem;
	
	/**资费规则*/
	private RelativeLayout regulationItem;
	
	/**设备信息*/
	private RelativeLayout deviceItem;
	
	/**升级POS*/
	private RelativeLayout updatePosItem;
	
	/**帮助*/
	private RelativeLayout helpItem;
	
	/**关于*/
	private RelativeLayout aboutItem;
	
	/**返回*/
	private RelativeLayout backTab;
	
	/**用户信息*/
	private UserProfilePrefs userSession;
	
	/**用户手机号*/
	private TextView phoneText;
	
	/**购买手机号*/
	private EditText buyPhoneInput;
	
	/**
	 * Each clickable view is registered with this activity as its listener, so onClick decides
	 * what to do by view id.
	 */
	protected void initViews() {
		dealItem = (RelativeLayout) findViewById(R.id.relativeLayout1);
		regulationItem = (RelativeLayout) findViewById(R.id.relativeLayout2);
		deviceItem = (RelativeLayout) findViewById(R.id.relativeLayout3);
		updatePosItem = (RelativeLayout) findViewById(R.id.relativeLayout4);
		helpItem = (RelativeLayout) findViewById(R.id.relativeLayout5);
		aboutItem = (RelativeLayout) findViewById(R.id.relativeLayout6);
		backTab = (RelativeLayout) findViewById(R.id.back_tab);
		phoneText = (TextView) findViewById(R.id.moblie);
		buyPhoneInput=(EditText)findViewById(R.id.buy_phone);
		
		dealItem.setOnClickListener(this);
		regulationItem.setOnClickListener(this);
		deviceItem.setOnClickListener(this);
		updatePosItem.setOnClickListener(this);
		helpItem.setOnClickListener(this);
		aboutItem.setOnClickListener(this);
		backTab.setOnClickListener(this);
	}
	
	public void onRequestResult(Map sourceData, int requestCode) {
	}

	/**
	 * Every branch finishes this screen after starting the next one, so getting back here needs
	 * the target screen to open CommonActivity again, as AboutActivity does.
	 */
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.relativeLayout1:
				openActivity(DealActivity.class);
				finish();
				break;
			case R.id.relativeLayout2:
				openActivity(RegulationActivity.class);
				finish();
				break;
			case R.id.relativeLayout3:
				openActivity(DeviceActivity.class);
				finish();
				break;
			case R.id.relativeLayout4:
				openActivity(UpdatePosActivity.class);
				finish();
				break;
			case R.id.relativeLayout5:
				openActivity(HelpActivity.class);
				finish();
				break;
			// back_tab goes to Tab_MenuActivity rather than to the previous screen.
			case R.id.back_tab:
				openActivity(Tab_MenuActivity.class);
				finish();
				break;
			case R.id.relativeLayout6:
				openActivity(AboutActivity.class);
				finish();
				break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_setting);
		initViews();
		// userSession is created after initViews so that phoneText exists when the username is
		// written.
		userSession = new UserProfilePrefs(CommonActivity.this);
		phoneText.setText(userSession.getUsername());
	}
}
