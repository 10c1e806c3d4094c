/*
 * Shows the help screen under a custom title bar, with the title text set to the help string. The
 * back view and the back key both open CommonActivity and close this screen.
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

public class HelpActivity extends BaseActivity {

	private TextView textView;
	private TextView backView;

	protected void initViews() {
   textView=(TextView)findViewById(R.id.text);
   backView = (TextView) findViewById(R.id.back);
   backView.setOnClickListener(this);
	}

	@Override
	public void onRequestResult(Map params, int method) {

	}

	/**
	 * Only the back view is given this listener, so any click here leaves for CommonActivity.
	 */
	@Override
	public void onClick(View v) {

		super.onClick(v);
		openActivity(CommonActivity.class);
		finish();
	}
	
	/**
	 * The custom title must be requested before setContentView, and initViews must run before
	 * textView is used.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.help_activity);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_title);
		initViews();
		textView.setText(R.string.help);
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The delete key is consumed; back leaves for the common screen.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openActivity(CommonActivity.class);
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}
	
    
}
