/*
 * Wraps a private SharedPreferences file holding the saved login profile. The getters fall back to
 * an empty string or false when a key was never stored.
 */
package com.zalvora.mpay.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用于保存用户信息
 *
 */
public class UserProfilePrefs {

	private SharedPreferences prefs;
	/**
	 * One editor is created up front and reused by every setter.
	 */
	private SharedPreferences.Editor editor;

	public UserProfilePrefs(Context context) {
		prefs = context.getSharedPreferences("g1mpos_user_profile",
				Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * 返回当前用户ID
	 */
	public String getUserId() {
		return prefs.getString("userid", "");
	}

	public void setUsername(String username) {
		editor.putString("username", username);
		// commit writes synchronously, and its boolean result is ignored.
		editor.commit();
	}

	public String getUsername() {
		return prefs.getString("username", "");
	}

	public String getPassword() {
		return prefs.getString("passwd", "");
	}

	public boolean isRememberPassword() {
		return prefs.getBoolean("isRememberPassword",
				false);
	}
}
