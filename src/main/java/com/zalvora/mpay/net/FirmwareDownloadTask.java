/*
 * Runs a PacketSender transfer off the main thread and reports its integer result to a
 * ResultCallback. start stores the context, callback and path, then executes the task with the
 * file name as its only parameter. doInBackground passes that name to downloadFile, and
 * onPostExecute wraps the result under _SUCCESS_ for the callback.
 */
package com.zalvora.mpay.net;

import android.content.Context;
import android.os.AsyncTask;

import com.socket.packet.sender.PacketSender;

import java.util.HashMap;
import java.util.Map;

public class FirmwareDownloadTask extends AsyncTask {

	private String host;
	private int port;
	private String path;
	private ResultCallback callback;
	private Context context;

	public FirmwareDownloadTask(String host, int port) {
		this.host = host;
		this.port = port;
	}

	protected Integer downloadFile(String... params) {
		PacketSender sender = new PacketSender();
		// The target is host followed by path, so start must have set path before the task runs;
		// params[0] is the file name given to start.
		return sender.send(host + "" + this.path, "test/",
				params[0]);
	}

	public void start(Context context, String path,
			String fileName, boolean canCancel, ResultCallback callback) {

		this.context = context;
		this.callback = callback;
		this.path = path;
		execute(new String[]{fileName});
	}

	protected void handleResult(Integer result) {
		super.onPostExecute(result);
		Map results = new HashMap();
		results.put("_SUCCESS_", result);

		// The request code sent back is always 0 here.
		callback.onResult(results, 0);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return downloadFile((String[])params);
	}
	protected void onPostExecute(Object result) {
		handleResult((Integer)result);
	}
}
