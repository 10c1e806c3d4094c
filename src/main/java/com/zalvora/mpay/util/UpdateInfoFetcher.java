/*
 * Downloads the update descriptor JSON from the configured host and copies its verCode,
 * downloadUrl, forceUpdate, log and name fields into an UpdateInfo. Any network, decoding or JSON
 * failure returns null instead of throwing, and the HTTP client is shut down in every case.
 */
package com.zalvora.mpay.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import com.zalvora.mpay.bean.UpdateInfo;

/**
 * 获取服务器上的更新信息。(版本号、下载路径等)
 * 
 */
public class UpdateInfoFetcher {

	/**
	 * 去网络上检查是否有新版本
	 */
	public static UpdateInfo fetchUpdateInfo() {
		UpdateInfo updateInfo = null;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = null;

	        // The host comes from the mpay.host system property, falling back to a fixed address,
	        // over plain HTTP.
	        String url = "http://" + System.getProperty("mpay.host", "203.0.113.10") + "/app/json/ts_Android_update.json";  
	        HttpGet httpGet = new HttpGet(url);
	        // Whatever body comes back is parsed as JSON. A body that is not JSON fails parsing,
	        // and the method returns null.
	        response = httpClient.execute(httpGet);//返回响应  

			InputStream inputStream = response.getEntity().getContent();
			Reader reader = new InputStreamReader(inputStream, "UTF-8");

			StringBuffer sb = new StringBuffer();
			int input;
			// Reads one decoded char at a time until end of stream.
			while ((input = reader.read()) != -1) {
				sb.append((char) input);
			}
			String content = sb.toString(); // 把输入流转变为字符串
			JSONObject jsonObj = new JSONObject(content);
			// getString throws if a key is absent, so all five fields must be present or the
			// result is null.
			String verCode = jsonObj.getString("verCode");
			String downloadUrl = jsonObj.getString("downloadUrl");
			String forceUpdate = jsonObj.getString("forceUpdate");
			String updateLog = jsonObj.getString("log");
			String versionName = jsonObj.getString("name");

			updateInfo = new UpdateInfo();
			updateInfo.setDownloadUrl(downloadUrl);
			updateInfo.setForceUpdate(forceUpdate);
			updateInfo.setVerCode(verCode);
			updateInfo.setUpdateLog(updateLog);
			updateInfo.setVersionName(versionName);
			
			// Returning from inside the try still runs finally, which shuts down the connection
			// manager.
			return updateInfo;
		} catch (Exception e) {
			updateInfo = null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return null;
	}
}
