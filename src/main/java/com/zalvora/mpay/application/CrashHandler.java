/*
 * Installs itself as the process-wide default uncaught-exception handler once init has stored the
 * application context. On a crash, uncaughtException calls handleCrash, which fills the shared
 * infos map with the app version and every Build field. It then writes those lines plus the stack
 * traces to a timestamped log file and starts CrashToastThread to show a toast. After a
 * three-second pause the process is killed; the previously installed handler is called only when
 * handleCrash returns false. init must run before any crash, because collectDeviceInfo reads the
 * stored context.
 */
package com.zalvora.mpay.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zalvora.mpay.common.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 功能说明: 全局异常的捕获与相关处理
 */
public class CrashHandler implements UncaughtExceptionHandler {
	/** 系统默认的UncaughtException处理类 */
	private UncaughtExceptionHandler defaultHandler;

	/** CrashHandler实例 */
	private static CrashHandler instance = new CrashHandler();

	/** 程序的Context对象 */
	Context context;

	/** 用来存储设备信息和异常信息 */
	private Map infos = new HashMap();

	/** 用于格式化日期,作为日志文件名的一部分 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		return instance;
	}
	
	/**
	 * 自定义错误处理,收集设备信息并保存错误日志.
	 * 
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleCrash(Throwable ex) {
		// Device info is gathered first so the log file starts with its key=value lines, ahead of
		// the stack traces.
		this.collectDeviceInfo(context);
		// 保存日志文件
		saveCrashLog(ex);
		if(ex == null)
			return false;
		CrashToastThread toastThread = new CrashToastThread(this);
		toastThread.start();
		return true;
	}

	/**
	 * 保存错误信息到文件中
	 * 
	 * @return 返回文件名称
	 */
	private String saveCrashLog(Throwable ex) {
		String fileName = null;
		StringBuffer sb = new StringBuffer();
		for (Map.Entry entry : (Set<Map.Entry>) infos.entrySet()) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			sb.append(key + "=" + value + "\n");
		}

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// The top-level trace is printed first, then each cause in the chain, all into one string
		// appended after the device info.
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);
		try {
			long timestamp = System.currentTimeMillis();
			// Pairs the formatted local time with the raw milliseconds, giving
			// crash-<yyyy-MM-dd-HH-mm-ss>-<millis>.log, so two crashes in the same second still
			// get distinct names.
			fileName = "crash-" + dateFormat.format(new Date(timestamp)) + "-"
					+ timestamp + ".log";
			// 保存文件
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Reached only when external storage is mounted; otherwise no file is written but
				// the name is still returned.
				File dir = new File(StoragePaths.logPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(StoragePaths.logPath + fileName);
				fos.write(sb.toString().getBytes());
				fos.close();
			}
		} catch (Exception e) {
			Log.e("MainExceptionHandler", "an error occured while writing file...", e);
			// Any failure while writing is logged and reported as a null file name.
			fileName = null;
		}
		return fileName;
	}

	/**
	 * 初始化
	 */
	public void init(Context context) {
		// The application context is kept rather than the caller's, so the handler holds no
		// Activity.
		this.context = context.getApplicationContext();
		// The previous default handler is saved before being replaced, so uncaughtException can
		// still delegate to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 收集设备参数信息
	 */
	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// A missing versionName is stored as the text null, and versionCode is turned into
				// a string, because saveCrashLog casts every value to String.
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				infos.put("versionName", versionName);
				infos.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MainExceptionHandler", "an error occured when collect package info", e);
		}
		// Build fields are static, so each is read by reflection with a null receiver; a field
		// that throws, for example on toString of a null value, is logged and skipped without
		// stopping the loop.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				infos.put(field.getName(), field.get(null).toString());
				Log.d("MainExceptionHandler", field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e("MainExceptionHandler", "an error occured when collect crash info", e);
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!handleCrash(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// Sleep一会后结束程序
			try {
				// The three-second pause gives CrashToastThread time to show its toast before the
				// process is killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e("MainExceptionHandler", "error : ", e);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}
}
