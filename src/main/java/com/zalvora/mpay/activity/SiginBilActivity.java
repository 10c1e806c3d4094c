/*
 * Hosts a full-screen signature pad in landscape. onCreate drops the title, fixes landscape
 * orientation, measures the display and sets the layout. initViews then sizes the window to the
 * measured width and height and adds a SignatureView to the frame, and initListeners wires the
 * resign and confirm buttons. The static signingActive flag is shared by all instances and is
 * reset to false each time the screen is created. The back key is refused.
 */
package com.zalvora.mpay.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalvora.mpay.base.BaseActivity;
import com.ndlanmpay.tencrwin.R;

import java.util.Map;

/**
 * 手写签名
 */
public class SiginBilActivity extends BaseActivity {

	/**
	 * 签名有效标识
	 */
	public static Boolean signingActive = false;

	// 重新签名按钮
	private Button resignButton;

	// 确认按钮
	private Button confirmButton;

	// 手写签名
	SignatureView signView;

	WindowManager.LayoutParams windowParams;

	/**
	 * Set in onCreate before initViews reads them; they stay 0 if measuring throws.
	 */
	private int screenWidth;

	private DisplayMetrics displayMetrics;

	private int screenHeight;

	/**
	 * Wires the resign and confirm buttons; it must run after initViews has bound them.
	 */
	private void initListeners() {
		resignButton
				.setOnClickListener(new ClearSignatureClickListener(this));
		confirmButton
				.setOnClickListener(new SubmitSignatureClickListener(this));
	}

	/**
	 * 签名控件初始化
	 */
	@SuppressWarnings("deprecation")
	protected void initViews() {

		resignButton = (Button) findViewById(R.id.btn_sigin_bil_chongqinqianm);
		confirmButton = (Button) findViewById(R.id.btn_sigin_bil_queren);

		// Sizes the window to the display dimensions measured in onCreate.
		windowParams = getWindow().getAttributes();
		windowParams.width = screenWidth;
		windowParams.height = screenHeight;
		getWindow().setAttributes(windowParams);

		// The signature view is built in code, added to the layout's frame and given focus.
		signView = new SignatureView(this, this);
		((FrameLayout) findViewById(R.id.frame_siginbil_fr)).addView(signView);
		signView.requestFocus();

	}

	@Override
	public void onRequestResult(Map result, int requestType) {

	}

	/**
	 * 启动签名界面，并获取屏幕高度宽度
	 * 
	 * @see #signingActive
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception in window setup is swallowed, and initViews still runs; without the
		// content view, findViewById returns null.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
			setContentView(R.layout.siginbil);
		} catch (Exception e) {

		}

		initViews();
		initListeners();

		// Reset on every creation, so each new signing screen starts with the flag false.
		signingActive = false;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back returns false without calling super.onKeyDown, so the default back handling is
		// skipped.
		return KeyEvent.KEYCODE_BACK == keyCode ? false : super.onKeyDown(
				keyCode, event);
	}
}
