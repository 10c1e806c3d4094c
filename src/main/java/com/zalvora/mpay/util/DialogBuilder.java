/*
 * A thin fluent wrapper around AlertDialog.Builder. Each setter forwards to the wrapped builder
 * and returns this, so calls can be chained before create.
 */
package com.zalvora.mpay.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 简单的提示对话框构建器, 包装 AlertDialog.Builder.
 * 标题和按钮文字传字符串资源id, 提示内容传字符串.
 */
public class DialogBuilder {

	private final AlertDialog.Builder builder;

	public DialogBuilder(Context context) {
		builder = new AlertDialog.Builder(context);
	}

	public DialogBuilder setMessage(String message) {
		builder.setMessage(message);
		return this;
	}

	public DialogBuilder setTitle(int titleId) {
		builder.setTitle(titleId);
		return this;
	}

	public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(textId, listener);
		return this;
	}

	public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(textId, listener);
		return this;
	}

	/**
	 * Each call builds a new dialog from the settings made so far. Showing it is left to the
	 * caller.
	 */
	public AlertDialog create() {
		return builder.create();
	}
}
