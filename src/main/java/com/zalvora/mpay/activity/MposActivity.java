/*
 * Choice screen that leads back to the home screen or on to the personal or company information
 * screens, finishing itself each time. It sends no requests, so onRequestResult has nothing to
 * handle and is left empty.
 */
package com.zalvora.mpay.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.ndlanmpay.tencrwin.R;

import java.util.Map;

public class MposActivity extends BaseActivity {
	private TextView backButton;
	private TextView personalButton;
	private TextView companyButton;

	@Override
	public void onRequestResult(Map map, int rKey) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				openActivity(HomeActivity.class);
				finish();
				break;
			case R.id.personage:
				openActivity(PersonInfoActivity.class);
				finish();
				break;
			case R.id.company:
				openActivity(CompanyInfoActivity.class);
				finish();
				break;
			default:
				break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mpos_type);
		initViews();
	}

	/**
	 * Must run after setContentView with the mpos_type layout, since each view is looked up in it.
	 */
	protected void initViews() {
		this.backButton = ((TextView) findViewById(R.id.back));
		this.personalButton = ((TextView) findViewById(R.id.personage));
		this.companyButton = ((TextView) findViewById(R.id.company));
		this.backButton.setOnClickListener(this);
		this.personalButton.setOnClickListener(this);
		this.companyButton.setOnClickListener(this);
	}


	/**
	 * Delete is swallowed; back returns to the home screen, other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			flag = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				openActivity(HomeActivity.class);
				finish();
			}
			// After the back key has opened the home screen, the key still goes to super.onKeyDown
			// and its result is returned.
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
