/*
 * Builds fixed paths under the external storage root for pictures, logs, app updates and the mpos
 * folder once, when the class loads.
 */
package com.zalvora.mpay.common;

import android.os.Environment;

public class StoragePaths {

	/**
	 * Only the path strings are built here; no directory is created.
	 */
	public static final String appPicPath = Environment
			.getExternalStorageDirectory()+"/MPOSG1/PIC/" + "MYAPPPER";
	public static final String appComPicPath = Environment
			.getExternalStorageDirectory()+ "/MPOSG1/PIC/" + "MYAPPCOM";

	public static final String mposPath = Environment
			.getExternalStorageDirectory()+ "/MPOSG1/mpos";
	/**
	 * Only this path ends with a slash, so callers appending a file name to the other paths must
	 * add one.
	 */
	public static final String logPath = Environment
			.getExternalStorageDirectory()+ "/MPOSG1/log/";
	public static final String appUpdatePath = Environment
			.getExternalStorageDirectory()+ "/MPOSG1/AppUpdate";	
	
}
