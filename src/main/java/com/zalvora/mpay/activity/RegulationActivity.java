/*
 * Shows the regulation screen under a custom menu title, and returns to CommonActivity when the
 * back view is clicked or the back key is pressed.
 */
package com.zalvora.mpay.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.ndlanmpay.tencrwin.R;

import java.util.Map;

public class RegulationActivity extends BaseActivity {

	// 返回
	private TextView backView;

	private TextView titleView;

	protected void initViews() {
		backView = (TextView) findViewById(R.id.back);
		titleView = (TextView) findViewById(R.id.text);

		backView.setOnClickListener(this);
	}

	@Override
	public void onRequestResult(Map result, int requestType) {

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The view id is not checked, so any click delivered here opens CommonActivity and
		// finishes.
		openActivity(CommonActivity.class);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.regulation);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_title);
		initViews();
		titleView.setText(R.string.regulation);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back leaves for CommonActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openActivity(CommonActivity.class);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
