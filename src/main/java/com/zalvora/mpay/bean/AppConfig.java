/*
 * Lazily creates one shared object that, when first built, copies the saved user id, password and
 * remember-password flag out of UserProfilePrefs.
 */
package com.zalvora.mpay.bean;

import android.content.Context;

import com.zalvora.mpay.util.UserProfilePrefs;

public class AppConfig {

	private String userId;
	private String password;
	private boolean autoLogin;
	private UserProfilePrefs preferences;
	private static AppConfig instance;

	private AppConfig(Context context) {
		preferences = new UserProfilePrefs(context);
		userId = preferences.getUserId();
		password = preferences.getPassword(); 
		autoLogin = preferences.isRememberPassword();

	}
	/**
	 * The Context from the first call builds the instance; later calls get that same instance and
	 * their Context is not used.
	 */
	public static AppConfig getInstance(Context context) {
		if(instance == null){
			instance = new AppConfig(context);
		}
		return instance;
	}
}
