package com.zalvora.mpay.net;

import android.content.Context;
import android.os.AsyncTask;

import com.socket.packet.sender.PacketSender;

import java.util.HashMap;
import java.util.Map;

public class ServerTestTask extends AsyncTask {

	private String host;
	private int timeout;
	private String path;
	private ResultCallback callback;
	private Context context;

	public ServerTestTask(String host, int timeout) {
		this.host = host;
		this.timeout = timeout;
	}

	protected Integer testConnection(String... params) {
		PacketSender sender = new PacketSender();
		return sender.send(host + "" + this.path, "test/",
				params[0]);
	}

	public void start(Context context, String path,
			String params, boolean canCancel, ResultCallback callback) {

		this.context = context;
		this.callback = callback;
		this.path = path;
		execute(new String[]{params});
	}

	protected void handleResult(Integer result) {
		super.onPostExecute(result);
		Map results = new HashMap();
		results.put("_SUCCESS_", result);

		callback.onResult(results, 0);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return testConnection((String[])params);
	}
	protected void onPostExecute(Object result) {
		handleResult((Integer)result);
	}
}
