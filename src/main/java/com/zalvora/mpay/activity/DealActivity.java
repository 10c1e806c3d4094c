/*
 * Shows the terminal's transaction records in a list. The record button calls startFlow(5, null).
 * When onResult is called with success, it builds a query from the stored user name and the
 * merchant, terminal and serial numbers in its params, and posts it to the transaction query
 * action. onRequestResult unpacks a reply JSON into one map per record and binds them to the list
 * view. Back, whether the button or the key, opens CommonActivity and closes this screen.
 */
package com.zalvora.mpay.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.mpay.base.BaseActivity;
import com.zalvora.mpay.util.UserProfilePrefs;
import com.ndlanmpay.tencrwin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealActivity extends BaseActivity {

	private TextView backView;
	private ListView listView;
	private TextView titleView;
	private Button recordButton;
	String selectedTxnId;
	String selectedSerial;
	String selectedAmount;
	String selectedStatus;
	/**
	 * Rows for the list, one map per record; a new list is created on each onRequestResult.
	 */
	ArrayList records;
	private UserProfilePrefs userInfo;
	private SimpleAdapter adapter;
	private Long timestamp = 0L;

	protected void initViews() {
		backView = (TextView) findViewById(R.id.back);
		titleView = (TextView) findViewById(R.id.text);
		recordButton = (Button) findViewById(R.id.record);
		recordButton.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview1);
		backView.setOnClickListener(this);
	}

	@Override
	public void onRequestResult(Map params, int method) {
		records = new ArrayList<HashMap<String, Object>>();
		// _SUCCESS_ and _RESULT_ are read before the try, so only errors in the JSON handling
		// become the network-error toast.
		boolean success = Boolean.parseBoolean(params.get("_SUCCESS_")
				.toString());
		String result = params.get("_RESULT_").toString();
		if (success) {
			String resultMap;
			try {
				// The reply nests JSON inside a string: _RESULT_ holds resultMap, itself JSON text
				// with a code; code 0 carries searchList, code 7 a msg to show, and any other code
				// changes nothing.
				resultMap = new JSONObject(result).getString("resultMap");
				JSONObject obj = new JSONObject(resultMap);
				int code = obj.getInt("code");
				switch (code) {
				case 0:
					String searchList = obj.getString("searchList");
					JSONArray searchArray = new JSONArray(searchList);
					if (searchArray.length() > 0) {
						for (int i = 0; i < searchArray.length(); i++) {
							JSONObject jsonObject = (JSONObject) searchArray
									.get(i);
							HashMap<String, Object> item = new HashMap<String, Object>();
							String accountType = jsonObject
									.getString("accType");
							// Account types 1 and 2 are shown as debit and credit card names; any
							// other value is shown as received.
							if (accountType.equals("1")) {
								accountType = accountType.replace("1", "借记卡");
							} else if (accountType.equals("2")) {
								accountType = accountType.replace("2", "贷记卡");
							}
							item.put("id", jsonObject.getString("id"));
							item.put("pan", jsonObject.getString("pan"));
							item.put("sNumber", jsonObject.getString("sNumber"));
							item.put("accType", accountType);
							// txnAmt arrives in cents and is shown in yuan: 12345 is shown as 123.45.
							item.put("txnAmt",
									(Float.parseFloat(jsonObject
											.getString("txnAmt")) / 100));
							item.put("txnDate", jsonObject.getString("txnDate"));
							item.put("txnTime", jsonObject.getString("txnTime"));
							item.put("txnId", jsonObject.getString("txnId"));
							item.put("txnName", jsonObject.getString("txnName"));
							item.put("tranStatus",
									jsonObject.getString("tranStatus"));
							item.put("statusName",
									jsonObject.getString("statusName"));

							records.add(item);
							// The adapter and item listener are rebuilt after each row over the
							// same records list, so after the loop every row is shown; if a later
							// row fails to parse, the rows already bound stay on screen.
							adapter = new SimpleAdapter(
									DealActivity.this,
									records,
									R.layout.consume_his_info_item,
									new String[] { "id", "pan", "sNumber",
											"accType", "txnAmt", "txnDate",
											"txnTime", "txnId", "txnName",
											"tranStatus", "statusName" },
									new int[] { R.id.id, R.id.pan,
											R.id.sNumber, R.id.accType,
											R.id.txnAmt, R.id.txnDate,
											R.id.txnTime, R.id.txnId,
											R.id.txnName, R.id.tranStatus,
											R.id.statusName });
							listView.setAdapter(adapter);
							listView.setOnItemClickListener(new DealItemClickListener(this));
						}
					} else {
						// An empty result clears the list before the no-records toast.
						listView.setAdapter(null);
						Toast.makeText(this, "没有查到交易记录", 3000).show();
					}
					break;
				case 7:
					showToast(obj.getString("msg"));
					break;
				default:
					break;
				}
			} catch (Exception e) {
				showToast("连接网络异常");
			}
		} else {
			showToast("连接网络异常");
		}
	}

	@Override
	public void onResult(boolean isSuccess, Map params,
			int method) {
		if (isSuccess) {
			// Each of MerchantNo, TerminalNo and SnNo must be present in params, since toString is
			// called on the value looked up; flag is a fixed code sent with every query.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("user", userInfo.getUsername());
			map.put("mid", params.get("MerchantNo").toString());
			map.put("tid", params.get("TerminalNo").toString());
			map.put("sn", params.get("SnNo").toString());
			map.put("flag", "120001");
			postRequest("/MposApp/queryTrans.action", map, 0);
		} else {
			showToast("获取设备失败");
		}
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			openActivity(CommonActivity.class);
			finish();
			break;
		case R.id.record:
			startFlow(5, null);
			break;

		default:
			break;
		}
	}

	/**
	 * requestWindowFeature has to come before setContentView, which Android requires for window
	 * features; the custom title layout is installed after the content is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.deal_record);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_title);
		initViews();
		titleView.setText(R.string.record);
		// 取出用户登录信息
		userInfo = new UserProfilePrefs(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The delete key is consumed here; back goes back to the common screen.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openActivity(CommonActivity.class);
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
