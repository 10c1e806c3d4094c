/*
 * Builds a loading dialog entirely in code. A vertical LinearLayout with a rounded, translucent
 * black background holds an indeterminate spinner above a white message line. That layout becomes
 * the content of a title-less Dialog whose own window background is made transparent.
 */
package com.zalvora.mpay.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框: 转圈的ProgressBar加一行提示文字, 视图全部用代码创建.
 */
public class DialogFactory {

	/**
	 * 创建加载对话框, 由调用者 show() 和 dismiss().
	 * 返回键可以取消, 点击对话框外部不会取消.
	 */
	public Dialog createLoadingDialog(Context context, String msg) {
		// Sizes are given in dp and converted with the screen density. For example, at density 2
		// the 20 dp padding becomes 40 px and the minimum width 320 px.
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (20 * density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		layout.setMinimumWidth((int) (160 * density));
		GradientDrawable background = new GradientDrawable();
		// Alpha 0xCC keeps the black background partly see-through.
		background.setColor(0xCC000000);
		background.setCornerRadius(8 * density);
		layout.setBackgroundDrawable(background);

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		layout.addView(progressBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView textView = new TextView(context);
		textView.setText(msg);
		textView.setTextColor(Color.WHITE);
		// The one-argument setTextSize takes scaled pixels, so the message follows the user's font
		// size setting.
		textView.setTextSize(16);
		textView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.topMargin = (int) (10 * density);
		layout.addView(textView, textParams);

		Dialog dialog = new Dialog(context);
		// The no-title feature has to be requested before setContentView, because the window
		// rejects feature requests once content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		Window window = dialog.getWindow();
		if (window != null) {
			// 去掉默认的对话框背景, 只显示上面的圆角黑底
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		// The back key cancels the dialog, but a touch outside it does not, so an outside tap
		// cannot end the wait by accident.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
