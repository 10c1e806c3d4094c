/*
 * Fetches two JSON feeds from the update server on a background thread and reports them together.
 * collectInfo calls fetchTaskInfo and then fetchUpdateInfo, each reading its feed through
 * fetchText, and stores the results under TASK and APP. Either value is null when its fetch or
 * parse fails. onPostExecute passes the map and the requestCode from start to the callback.
 */
package com.zalvora.mpay.net;

import android.os.AsyncTask;

import com.zalvora.mpay.bean.TaskInfo;
import com.zalvora.mpay.bean.UpdateInfo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class VersionCheckTask extends AsyncTask {

	private ResultCallback callback;
	private int requestCode;
	
	/**
	 * Reads the whole response body as UTF-8, one character at a time, whatever the status code;
	 * any exception gives null.
	 */
	private StringBuilder fetchText(String url) {
		
		StringBuilder sb = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			InputStream is = response.getEntity().getContent();
			Reader reader = new InputStreamReader(is, "UTF-8");
			int ch=0;
			while((ch=reader.read())!=-1){
				sb.append((char)ch);
			}
		} catch (Exception e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return sb;
	}
	
	public TaskInfo fetchTaskInfo(){
		TaskInfo taskInfo = new TaskInfo();
		try {
			// A null from fetchText makes sb.toString throw, and the catch turns that into a null
			// TaskInfo.
			StringBuilder sb = fetchText("http://" + System.getProperty("mpay.host", "203.0.113.123") + "/app/version.json");
			JSONObject version = new JSONObject(sb.toString());
			// The G1 value is read as a string and parsed again, so it may be a nested object or a
			// string holding one; {"G1":{"kernel":"k1","task":"t1"}} gives kernel k1 and task t1.
			String downloadVersions = version.getString("G1");
			JSONObject appPlat = new JSONObject(downloadVersions);
			String kernelVersion = appPlat.getString("kernel");
			String taskVersion = appPlat.getString("task");
			taskInfo.setTask(taskVersion);
			taskInfo.setKernel(kernelVersion);
		} catch (Exception e) {
			taskInfo = null;
		}
		return taskInfo;
	}
	
	public UpdateInfo fetchUpdateInfo(){
		UpdateInfo updateInfo = new UpdateInfo();
		try {
			StringBuilder sb = fetchText("http://" + System.getProperty("mpay.host", "203.0.113.123") + "/app/json/ts_Android_update.json");
			JSONObject version = new JSONObject(sb.toString());
			// All three keys must be present, or the whole result becomes null.
			String verCode = version.getString("verCode");
			 String downloadUrl = version.getString("downloadUrl");
			String forceUpdate = version.getString("forceUpdate");
			updateInfo.setDownloadUrl(downloadUrl);
			updateInfo.setForceUpdate(forceUpdate);
			updateInfo.setVerCode(verCode);
		} catch (Exception e) {
			updateInfo = null;
		}
		return updateInfo;
	}
	
	/**
	 * The two fetches run one after the other, and a failure in the first does not stop the
	 * second.
	 */
	protected Map collectInfo(String... args) {
		TaskInfo taskInfo = fetchTaskInfo();
		UpdateInfo updateInfo = fetchUpdateInfo();
		
		Map checkResult = new HashMap();
		checkResult.put("TASK", taskInfo);
		checkResult.put("APP", updateInfo);
		return checkResult;
	}
	public void start(int requestCode,
			ResultCallback callback) {
		this.callback = callback;
		this.requestCode = requestCode;
		// Passes an empty argument array; like any AsyncTask, this can be started only once.
		this.execute(new String[0]);
	}

	protected void handleResult(Map result) {
		callback.onResult(result, requestCode);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return collectInfo((String[])params);
	}
	
	protected void onPostExecute(Object result) {
		// Runs on the main thread with the map from collectInfo.
		handleResult((Map)result);
	}
}
