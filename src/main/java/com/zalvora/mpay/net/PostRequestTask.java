/*
 * Sends a multipart HTTP POST on a background thread and hands a result map to a ResultCallback on
 * the main thread. start puts the service path into the caller's params under _ws_service_url and
 * executes the task. postRequest sends every entry as a part: File values become file bodies and
 * all other values become UTF-8 text, including the path entry itself. After a finished request or
 * a caught failure the map holds _SUCCESS_, _ERROR_MESSAGE_ and _RESULT_, and handleResult passes
 * it on with the requestCode from start.
 */
package com.zalvora.mpay.net;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 异步任务
 */
public class PostRequestTask extends AsyncTask {

	private String serviceUrl;
	private int port;
	private ResultCallback callback;
	private int requestCode;

	public PostRequestTask(String serviceUrl, int port) {
		this.serviceUrl = serviceUrl;
		this.port = port;
	}

	/**
	 * 异步请求，发送消息之前
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected Map postRequest(Map... object) {
		Map inputParams = object[0];
		// The target path is the entry start added; because the loop below covers every key, it is
		// also sent as a form field.
		String apiUrl = (String) inputParams.get("_ws_service_url");
		Map outputParams = new HashMap();
		boolean isReceived = false;
		String responseText = "";
		String errMsg;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// The host comes from the mpay.host system property or a built-in default, on a fixed
			// port, and the path from the map is appended.
			HttpPost httpRequest = new HttpPost("Http://" + System.getProperty("mpay.host", "203.0.113.25") + ":18081" + apiUrl);
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,
					Charset.forName("UTF-8"));
			for (Object key : inputParams.keySet()) {
				if (inputParams.get(key) instanceof File) {
					multipartEntity.addPart((String) key,
							new FileBody(
									(File) inputParams.get(key)));
				} else {
					// Each non-file value must be non-null, since its toString text is what gets
					// sent.
					multipartEntity.addPart((String) key,
							new StringBody(
									inputParams.get(key).toString(),
									Charset.forName("UTF-8")));
				}
			}
			httpRequest.setEntity(multipartEntity);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Only status 200 counts as success; any other status leaves _RESULT_ empty but still
			// records the status line as the error message.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				responseText = EntityUtils.toString(httpResponse.getEntity());
				isReceived = true;
			} else {
				responseText = "";
				isReceived = false;
			}
			errMsg = httpResponse.getStatusLine().toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			errMsg = "";
		} catch (ParseException e) {
			e.printStackTrace();
			errMsg = "";
		} catch (IOException e) {
			e.printStackTrace();
			errMsg = "";
		} finally {
			// Shuts down the connection manager whether or not the request succeeded, releasing
			// the client's connections.
			httpClient.getConnectionManager().shutdown();
		}
		outputParams.put("_SUCCESS_", isReceived);
		outputParams.put("_ERROR_MESSAGE_", errMsg);
		outputParams.put("_RESULT_", responseText);
		return outputParams;
	}

	public void start(Context context, String serviceUrl,
			Map<String, Object> params, boolean canCancel, int requestCode,
			ResultCallback callback) {
		this.callback = callback;
		this.requestCode = requestCode;
		// The caller's map is changed in place, so it must be mutable.
		params.put("_ws_service_url", serviceUrl);
		// An AsyncTask can be executed only once, so each request needs a new PostRequestTask.
		this.execute(new Map[]{params});
	}

	/**
	 * 在publishProgress()被调用以后执行，publishProgress()用于更新进度
	 */
	@Override
	protected void onProgressUpdate(Object... values) {
		handleProgress((Integer[]) values);
	}

	/**
	 * 异步任务完成调用,这里的返回值就是doInBackground的结果
	 */
	protected void onPostExecute(Object result) {
		handleResult((Map) result);
	}

	/**
	 * 异步任务取消时调用
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onCancelled(Object result) {
		// Cancellation goes through handleCancelled, which only calls the base method, so the
		// callback is not told.
		handleCancelled((Map) result);
	}

	protected void handleCancelled(Map result) {
		super.onCancelled(result);
	}

	protected void handleProgress(Integer... values) {
		super.onProgressUpdate(values);
	}

	protected void handleResult(Map result) {
		// Runs on the main thread with the map from postRequest; start must have set callback
		// first.
		callback.onResult(result, requestCode);
	}

	/**
	 * 在该方法中实现异步任务
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return postRequest((Map[]) params);
	}

}
