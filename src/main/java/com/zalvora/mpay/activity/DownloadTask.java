/*
 * Downloads an update file on a background thread and reports progress and the result to
 * UpdateActivity. doInBackground delegates to downloadFile, which calls publishProgress with
 * percentage strings. The framework passes these strings to onProgressUpdate on the UI thread, and
 * they reach the progress bar through onDownloadProgress. When the work ends, onPostExecute hands
 * the returned file, or null on failure, to installApk through onDownloadComplete.
 */
package com.zalvora.mpay.activity;

import android.os.AsyncTask;

import com.zalvora.mpay.bean.UpdateInfo;
import com.zalvora.mpay.common.StoragePaths;
import com.zalvora.mpay.util.UpdateInfoFetcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadTask extends AsyncTask<String, String, File> {

	final UpdateActivity activity;
	
	DownloadTask(UpdateActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Only url[0] is used. The update info is fetched first because its version name becomes the
	 * local file name; if no info is available, no download is attempted and null is returned.
	 */
	protected File downloadFile(String... url) {
		UpdateInfo updateInfo = UpdateInfoFetcher.fetchUpdateInfo();
		if (updateInfo == null) {
			return null;
		}
		String versionName = updateInfo.getVersionName();
		String updateDir = StoragePaths.appUpdatePath;
		File file = new File(updateDir);
		if (!file.exists()){
			// Creates the update directory, including any missing parents, so the FileOutputStream
			// below can create the file inside it.
			file.mkdirs();
		}
		// Example: a version name "2.1" is saved as appUpdatePath + "/2.1", and an existing file
		// with that name is overwritten.
		File outputFile = new File(updateDir + "/" + versionName);
		try {
			URL downloadUrl = new URL(url[0]);
			try {
				HttpURLConnection c = (HttpURLConnection) downloadUrl.openConnection();
				InputStream in = c.getInputStream();
				FileOutputStream out = new FileOutputStream(outputFile);
				byte[] buffer = new byte[1024];
				int lens = 0;
				c.connect();
				// total_size comes from the Content-Length header and is the divisor for every
				// percentage below.
				int total_size = c.getContentLength();
				int progress_temp = 0;
				long total = 0;
				int code = c.getResponseCode();
				if (code < 400) {
					// Monitor the size of the file being downloaded.
					while (progress_temp <= 100 && in != null) { // While there
																	// is data
																	// in the in
																	// stream
						while ((lens = in.read(buffer)) > 0) { // If there is
																// data in the
																// buffer, read
																// it and post
																// it to the
																// handler.
							total += lens;
							// total is a long, so total * 100 does not overflow int; for example,
							// 512 of 2048 bytes publishes "25".
							publishProgress("" + (int) ((total * 100) / total_size));
							out.write(buffer, 0, lens);
						}
						// No data left: count one more pass; the loop stops
						// after 101 passes.
						progress_temp++;
					}
				} else {
					activity.showToast("连接超时");
				}
				c.disconnect();
				out.close();
				in.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		System.out.println("file=" + outputFile.getAbsolutePath());
		return outputFile;
	}

	/**
	 * Runs on the UI thread after doInBackground, and passes the file on to installApk unchanged,
	 * including a null result.
	 */
	protected void onDownloadComplete(File result) {
		super.onPostExecute(result);
		System.out.println("result=" + result);
		activity.installApk(result);
	}

	/**
	 * Each progress value is a whole-number string built in downloadFile, so parseInt accepts it
	 * and the bar receives 0 to 100 when the length header is accurate.
	 */
	protected void onDownloadProgress(String... progress) {
		super.onProgressUpdate(progress);
		int prog = Integer.parseInt(progress[0]);
		activity.progressBar.setProgress(prog);
	}

	@Override
	protected File doInBackground(String... params) {
		return downloadFile(params);
	}

	@Override
	protected void onPostExecute(File result) {
		onDownloadComplete(result);
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		onDownloadProgress(progress);
	}
}
