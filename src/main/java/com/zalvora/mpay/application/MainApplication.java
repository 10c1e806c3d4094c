/*
 * On process start, publishes the application context in the static appContext, loads AppConfig,
 * and installs CrashHandler so crashes from then on are logged and end the process.
 */
package com.zalvora.mpay.application;

import android.app.Application;
import android.content.Context;

import com.zalvora.mpay.bean.AppConfig;

/**
 * 功能说明: 应用的主要Application类，包含一些全局对象与参数的配置信息
 */
public class MainApplication extends Application {
	public static Context appContext;
	private AppConfig appConfig;
	@Override
	public void onCreate() {
		super.onCreate();
		// 全局应用程序Context
		appContext = getApplicationContext();
		// 全局应用程序配置信息
		appConfig = AppConfig.getInstance(getApplicationContext());
		
		// 设置全局异常捕获句柄
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}
}
