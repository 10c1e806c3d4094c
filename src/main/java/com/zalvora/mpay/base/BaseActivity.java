/*
 * Base for the app's activities, tying together network posts, the card-reader trade flow and
 * firmware updates. startFlow hands a trade to PosManager with a PosCallbackAdapter, whose
 * onTradeDone routes the outcome by request code to onResult, checkFirmwareVersion or
 * requestKeyIssue. requestKeyIssue posts through postRequest with request code -99, and
 * BaseResultCallback sends that reply to handleKeyIssueResponse while other codes reach
 * onRequestResult. The helper callbacks in this package read and write the package-private fields
 * directly, so flowType, the version strings and the outdated flags are state shared between them.
 */
package com.zalvora.mpay.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.zalvora.mpay.activity.ConnectDeviceActivity;
import com.zalvora.mpay.activity.SwipingCardActivity;
import com.zalvora.mpay.common.CryptoUtil;
import com.zalvora.mpay.common.NetworkUtils;
import com.zalvora.mpay.net.PostRequestTask;
import com.zalvora.mpay.net.VersionCheckTask;
import com.zalvora.mpay.pos.PosManager;
import com.zalvora.mpay.util.UserProfilePrefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能说明: Activity抽象基类
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
	private UserProfilePrefs userHelper;
	private String parentActivityName;
	protected Context appContext;
	public static BaseActivity current;
	protected Class connectDeviceClass;
	PosManager deviceManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		appContext = getApplication().getApplicationContext();
		userHelper = new UserProfilePrefs(this);
		if (savedInstanceState != null) {
			parentActivityName = savedInstanceState.getString("PARAENT_ACTIVITY");
		}
		// Static pointer to the most recently created activity.
		current = this;
		// Default target for ensureBluetoothConnected; when a subclass sets it to null, a missing
		// connection just stops the flow without opening a screen.
		connectDeviceClass = ConnectDeviceActivity.class;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the delete key so it never reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * 启动指定Activity
	 */
	public void openActivity(Class<?> activity) {
		openActivity(activity, null);
	}
	
	/**
	 * 启动指定Activity并进行初始化
	 */
	public void openActivity(Class<?> activity, Bundle bundle) {
		Intent intent = new Intent(this, activity);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
	
	public void showMessage(String message){
		showToast(message);
	}
	
	public void postRequest(String action, Map params, int requestCode) {
		if (isNetworkAvailable()) {
			// The host comes from the mpay.host system property, with a fixed default, on port
			// 18081; every reply passes through BaseResultCallback.
			PostRequestTask req = new PostRequestTask("Http://" + System.getProperty("mpay.host", "203.0.113.25") + ":18081", 18081);
			req.start(appContext, action, params, false, requestCode, new BaseResultCallback(this));
		} else {
			// No network: the caller gets a failed result once its loading dialog is up, so it closes.
			Map failed = new HashMap();
			// The failure map uses the same _SUCCESS_ and _RESULT_ keys as a real reply, so for
			// code -99 handleKeyIssueResponse reads it as unsuccessful.
			failed.put("_SUCCESS_", false);
			failed.put("_RESULT_", "");
			// new Handler() binds to the calling thread's Looper, so this branch must run on a
			// thread that has one, such as the UI thread.
			new Handler().post(() -> new BaseResultCallback(this).onResult(failed, requestCode));
		}
	}
	 
	/**
	 * Subclass hook for every post reply except request code -99.
	 */
	public void onRequestResult(Map map, int requestCode) {
		
	}
	
	/**
	 * Subclass hook for a finished trade, given the flow type that started it.
	 */
	public void onResult(boolean result, Map map, int type) {
		
	}

	/**
	 * Set by VersionCheckCallback and read by UpdateDialogListener to choose which firmware parts
	 * to download.
	 */
	boolean taskOutdated;
	boolean kernelOutdated;
	/**
	 * Versions reported by the device, compared against the server's values in
	 * VersionCheckCallback.
	 */
	String taskVersion;
	String coreVersion;
	/**
	 * Kept by startFlow so onActivityResult can retry the flow and requestKeyIssue can choose its
	 * flag.
	 */
	private int flowType;
	private Map requestParams;
	
	/**
	 * On success the map must hold TaskVersion and CoreVersion, and isInit is passed to
	 * VersionCheckTask as 1 or 0; on failure only a toast is shown.
	 */
	protected void checkFirmwareVersion(boolean result, Map map, boolean isInit){
		if(result){
			taskVersion = map.get("TaskVersion").toString();
			coreVersion = map.get("CoreVersion").toString();
			new VersionCheckTask().start(isInit ? 1 : 0, new VersionCheckCallback(this));
		}
		else
			showToast("获取机身信息失败");
	}

	//下面是更新插件
	long lastTaskTime;
	long taskTimeout;
	long lastKernelTime;
	long kernelTimeout;
	
	/**
	 * The positive button starts downloads for whichever parts were flagged outdated.
	 */
	void showUpdateDialog() {
		new AlertDialog.Builder(this).setMessage("发现固件新版本,请更新")
				.setPositiveButton("确定", new UpdateDialogListener(this)).create().show();
	}
	
	/**
	 * The flag depends on the current flowType: 1 and 2 share 020022, 3 uses 020023, 4 uses
	 * 020001, 7 uses 0800364, and any other type falls back to 0800003; a flow started with type 4
	 * posts flag 020001. Merchant, terminal and serial numbers are copied from the trade result,
	 * and request code -99 routes the reply to handleKeyIssueResponse.
	 */
	void requestKeyIssue(boolean result, Map resultMap) {
		String flag = "";
		switch (flowType) {
		case 1:
		case 2:
			flag = "020022";
			break;
		case 3:
			flag = "020023";
			break;
		case 4:
			flag = "020001";
			break;
		case 7:
			flag = "0800364";
			break;
		default:
			flag = "0800003";
			break;
		}
		Map  params = new HashMap();
		params.put("flag", flag);
		params.put("user", userHelper.getUsername());
		params.put("mid", resultMap.get("MerchantNo"));
		params.put("tid", resultMap.get("TerminalNo"));
		params.put("sn", resultMap.get("SnNo"));
		this.postRequest("/MposApp/keyIssued.action", params, -99);
	}
	
    private boolean isNetworkAvailable(){
    	return NetworkUtils.isNetworkAvailable(appContext);
    }
    
    /**
     * The reply text is JSON whose resultMap entry is itself a JSON string, so it is parsed twice.
     * msg is toasted for every code; then 0 resumes the device with dispatch(2), 3 decrypts the
     * tmk and loads it with mid and tid, 4 restarts the flow as type 7, and other codes stop
     * there. Any parse error or missing key shows the connection-error toast.
     */
    final void handleKeyIssueResponse(Map resultMap, int requestCode) {
		boolean success = Boolean.parseBoolean(resultMap.get("_SUCCESS_").toString());
		String result = resultMap.get("_RESULT_").toString();
		if (success) {
			try {
				String resultStr = new JSONObject(result).getString("resultMap");
				JSONObject json = new JSONObject(resultStr);
				int code = json.getInt("code");
				showToast(json.getString("msg"));
				switch (code) {
				case 0:
					deviceManager.dispatch(2);
					break;
				case 3: {
					String tmk = CryptoUtil.decrypt(json.get("tmk").toString(), "TMK_DECRYPT_KEY_PLACEHOLDER");
					deviceManager.downloadParams(json.get("mid")
							.toString(),
							json.get("tid").toString(), tmk);
				}
					break;
				case 4:
					// Type 7 makes a later requestKeyIssue send flag 0800364.
					this.startFlow(7, null);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				showToast("连接服务器异常");
			}
		} else {
			showToast("连接服务器异常");
		}
	}

	public void startFlow(int tradeType, Map params) {
		// Type and params are stored before the checks so a retry after Bluetooth connects reuses
		// them.
		flowType = tradeType;
		this.requestParams = params;
		deviceManager = PosManager.getInstance();
		deviceManager.init(this, true);
		// Short-circuits: without network the Bluetooth check and connect screen are skipped and
		// nothing is reported.
		if (isNetworkAvailable() && ensureBluetoothConnected()) {
			deviceManager.startTrade(tradeType, params, new PosCallbackAdapter(this));
		}
	}

	private boolean ensureBluetoothConnected() {
		if (com.synerio.bluetooth.BluetoothConnection.createInstance(appContext).isConnected()) {
			return true;
		}
		else {
			if(connectDeviceClass != null){
				showToast("蓝牙未连接，请连接设备");
				// Request code 11 here; onActivityResult switches on the result code, not on this
				// one.
				startActivityForResult(new Intent(appContext, connectDeviceClass), 11);
			}
			return false;
		}
	}
	public void openSwipingCard(Map params,int tradeType) {
		// Only one swipe screen is opened at a time. Types 1 and 2 need AMOUNT, type 3 needs money
		// and liu, type 4 needs no params, and any other type opens nothing.
		if(SwipingCardActivity.activeInstance == null){
			Bundle bundle=new Bundle();
			switch (tradeType) {
			case 1:
				bundle.putString("amount", params.get("AMOUNT").toString());
				bundle.putInt("TRADE", 1);
				this.openActivity(SwipingCardActivity.class,bundle);
				break;

			case 2:
				bundle.putString("amount", params.get("AMOUNT").toString());
				bundle.putInt("TRADE", 2);
				this.openActivity(SwipingCardActivity.class,bundle);
				break;
				
			case 3:
				String money = params.get("money").toString();
				String liu = params.get("liu").toString();
				bundle.putString("money", money);
				bundle.putString("liu", liu);
				bundle.putInt("TRADE", 3);
				this.openActivity(SwipingCardActivity.class, bundle);
				break;
			case 4:
				bundle.putInt("TRADE", 4);
				this.openActivity(SwipingCardActivity.class, bundle);
				break;
			default:
				break;
			}
		}
		
	}
	
	public void closeSwipingCard() {
		if (SwipingCardActivity.activeInstance != null) {
			SwipingCardActivity.activeInstance.finish();
			// The static is cleared so openSwipingCard can open a new screen.
			SwipingCardActivity.activeInstance = null;
		}
	}
	public void showToast(String text) {
		// 注意:注意调用的是Toast.makeText方法，而不是new Toast();
		Toast toast = Toast.makeText(this.getApplicationContext(), text,
				Toast.LENGTH_SHORT);
		// Uses the application context and centres the toast on screen.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 11 reruns startFlow with the saved type and params; any other result
		// leaves the flow stopped.
		switch (resultCode) {
		case 11:
			this.startFlow(flowType,this.requestParams);
			break;

		default:
			break;
		}
		
	}
	
}
