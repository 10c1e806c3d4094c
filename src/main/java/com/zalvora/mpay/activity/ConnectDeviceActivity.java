/*
 * Shows paired and discovered Bluetooth devices as table rows and opens the chosen card reader
 * through MiniPosDriverInterface. The add button rebuilds the list: it removes the old device
 * rows, adds a row for each bonded device, starts discovery and runs a one-second timer task.
 * ConnectDeviceReceiver, registered in onCreate, listens for found devices and bond-state changes.
 * addDeviceRow uses addedAddresses to skip duplicates and gives each row a connect or pair
 * listener. connectDevice rebuilds its lists from the bonded set and passes either the given
 * device or an indexed one to dopen.
 */
package com.zalvora.mpay.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ndlanmpay.tencrwin.R;
import com.zalvora.mpay.base.BaseActivity;
import com.synerio.MiniPosSDK.MiniPosDriverInterface;
import com.synerio.bluetooth.BluetoothConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * 蓝牙连接
 * 
 * @Activity 蓝牙连接界面
 */
public class ConnectDeviceActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	 * activity.
	 */
	ConnectDeviceReceiver deviceReceiver;
	private TextView titleView;
	private TextView backView;
	private TextView addView;
	TextView statusView;

	private Set bondedDevices;
	private ArrayList deviceNames;
	/**
	 * MAC addresses already shown as rows; addDeviceRow uses it to drop repeats, and scanDevices
	 * clears it before each scan.
	 */
	ArrayList addedAddresses;
	/**
	 * Filled in step with deviceNames from the bonded set; the which index in connectDevice refers
	 * to this list.
	 */
	private ArrayList deviceList;
	/**
	 * addDeviceRow sets this back to zero each time it adds a row.
	 */
	int scanTicks = 0;
	ProgressDialog progressDialog;
	
	/**
	 * Each scan creates a new Timer that first runs after one second and then runs once a second.
	 */
	Timer scanTimer;
	
	//获取系统蓝牙适配器
	static BluetoothAdapter bluetoothAdapter;

	void connectDevice(int which, BluetoothDevice bluetoothDevice){
		if (this.bluetoothAdapter.isEnabled() == false) { // 判断蓝牙是否打开
			showToast("请打开蓝牙");
			return;
		}
		
		if (BluetoothConnection.createInstance(appContext).isConnected()) { // 判断蓝牙设备是否连接
			showToast("设备已连接");
		} else {
			// The lists are rebuilt on every call, so which indexes the bonded set as it stands at
			// this moment.
			this.bondedDevices = this.bluetoothAdapter.getBondedDevices();
			if (this.deviceNames != null) {
				this.deviceNames.clear();
			}
			if (this.deviceList != null) {
				this.deviceList.clear();
			}
			if (this.bondedDevices.size() > 0) {
				Iterator iterator = bondedDevices.iterator();
				while (iterator.hasNext()) {
					BluetoothDevice devListItem = (BluetoothDevice) iterator
							.next();
					this.deviceNames.add(devListItem.getName());
					this.deviceList.add(devListItem);
				}
			} else { // 没有已配对设备
				// The placeholder goes only into deviceNames, so deviceList stays empty and any
				// which of zero or more ends in the failure toast.
				this.deviceNames.add("没有已配对设备");
			}

			// The dialog cannot be dismissed by the user; it stays until code closes it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在连接蓝牙");
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// A negative which means connect to the device passed in instead of one from the list.
			if(which < 0){
				MiniPosDriverInterface.dopen(bluetoothDevice, appContext);
			}else if(which >= 0 && which < deviceList.size()){
				MiniPosDriverInterface.dopen(
						(BluetoothDevice) deviceList.get(which), appContext);
			}else{
				showToast("蓝牙连接失败");
			}
		}
	}
	
	final void addDeviceRow(String devDeviceTxt, String devMacTxt,
			String statusTxt, String operateTxt, String devMacAddress,
			int setColor) {
		TableLayout table = (TableLayout) findViewById(R.id.linkbtTable);
		TableRow row = new TableRow(this);
		TextView deviceNameTxtView = new TextView(row.getContext());
		TextView devmacTxtView = new TextView(row.getContext());
		TextView devstatusTxtView = new TextView(row.getContext());
		TextView devoperateTxt = new TextView(row.getContext());
		// Adding the same address twice is a no-op: the second call returns before the table
		// changes.
		for (int i = 0; i < addedAddresses.size(); i++) {
			if (addedAddresses.get(i).equals(devMacAddress)) {
				Log.i("1234", "相同设备");
				return;
			}
		}
		row.setClickable(true);
		// Both labels stop discovery and attach the matching row listener; other labels leave the
		// row without a listener.
		if (operateTxt == "连接") {
			bluetoothAdapter.cancelDiscovery();
			row.setOnClickListener(new ConnectDeviceRowClickListener(this, table));
		}else if(operateTxt == "配对"){
			this.bluetoothAdapter.cancelDiscovery();
			row.setOnClickListener(new ConnectDeviceRowPairListener(this, table));
		}
		deviceNameTxtView.setText("");
		devmacTxtView.setText("");
		devstatusTxtView.setText("");
		devoperateTxt.setText("");
		deviceNameTxtView.setTextColor(setColor);
		devmacTxtView.setTextColor(setColor);
		devstatusTxtView.setTextColor(setColor);
		// With a null name, nothing is added and the address is not recorded, so a later call that
		// has a name can still add the row.
		if (devDeviceTxt != null) {
			deviceNameTxtView.setText(devDeviceTxt);
			addedAddresses.add(devMacAddress);
			if (statusTxt != null) {
				devstatusTxtView.setText(statusTxt);
			}
			if (operateTxt != null) {
				devoperateTxt.setText(operateTxt);
				devoperateTxt.setTextSize(20);
			}
			//设置长度
			deviceNameTxtView.setWidth(50);
			devmacTxtView.setWidth(50);
			devstatusTxtView.setWidth(50);
			devoperateTxt.setWidth(50);
			
			row.addView(deviceNameTxtView);
			row.addView(devmacTxtView);
			row.addView(devstatusTxtView);
			row.addView(devoperateTxt);
			// Inserts above the table's last child, so the final row stays at the bottom;
			// scanDevices keeps the first and last children for the same reason.
			table.addView(row, table.getChildCount() - 1);
			scanTicks = 0;
		}
	}
	
	/**
	 * 配对蓝牙
	 * @param address
	 */
	final void pairDevice(String address){
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		Method method;
		Log.i("1234", "配对");
		try {
			// createBond is looked up and called by reflection. Failures are only logged, and the
			// toast is shown either way; the bond result arrives later as
			// ACTION_BOND_STATE_CHANGED.
			method = BluetoothDevice.class.getMethod("createBond");

			method.invoke(device);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		showToast("正在配对请稍等");
	}
	

	private void scanDevices(){

		Set<BluetoothDevice> pairDevices = this.bluetoothAdapter.getBondedDevices();
		Log.i("1234", "搜索蓝牙");
		TableLayout table = (TableLayout) findViewById(R.id.linkbtTable);
		// Removes every row between the first child and the last one, leaving those two in place.
		table.removeViews(1, table.getChildCount() - 2);
		if(this.bluetoothAdapter.isEnabled()){
			Log.i("1234", "蓝牙已打开");
			// Cleared so that the bonded devices below are not skipped as duplicates from the last
			// scan.
			this.addedAddresses.clear();
			for(BluetoothDevice bluetoothDevice : pairDevices){
				addDeviceRow(bluetoothDevice.getName(), null,
						null, "连接",
						bluetoothDevice.getAddress(), Color.BLUE);
			}
			// Discovery results reach deviceReceiver through ACTION_FOUND while the timer ticks.
			bluetoothAdapter.startDiscovery();
			scanTimer = new Timer();
			scanTimer.schedule(new DeviceDiscoveryTimerTask(this), 1000, 1000);
		}else{
			showToast("请打开蓝牙");
			Log.i("1234", "蓝牙未打开");
		}
	}
	
	/**
	 * 进入后判断蓝牙设备连接状况
	 */
	protected void initViews() {
		titleView = (TextView) findViewById(R.id.text);
		statusView = (TextView) findViewById(R.id.status_device);
		addView = (TextView) findViewById(R.id.link_add);
		if (BluetoothConnection.createInstance(appContext).isConnected()) {
			statusView.setText("已连接设备");
		} else {
			statusView.setText("未连接设备");
		}

		backView = (TextView) findViewById(R.id.back);
		backView.setOnClickListener(this);
		addView.setOnClickListener(this);
	}

	@Override
	public void onRequestResult(Map requestData, int requestType) {

	}

	protected void isNetworkAvailable() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back: // 返回事件
			this.finish();
			break;
		case R.id.link_add: // 添加蓝牙设备
			Log.i("1234", "添加新的设备");
			// Any discovery still running is stopped before the rescan starts a new one.
			bluetoothAdapter.cancelDiscovery();
			scanDevices();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_activity);
		
		//获取系统蓝牙适配器
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.deviceNames = new ArrayList();
		this.addedAddresses = new ArrayList();
		this.deviceList = new ArrayList();
		
		//注册蓝牙监听
		deviceReceiver = new ConnectDeviceReceiver(this);
		// The receiver gets the custom action along with device-found and bond-state broadcasts.
		IntentFilter filter = new IntentFilter("com.yogia.aplpay.link");

		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		this.registerReceiver(deviceReceiver, filter);
		
		//进入看看系统蓝牙设备连接状况的界面
		this.initViews();
		titleView.setText(R.string.link_txt);
		isNetworkAvailable();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.deviceNames != null) {
			this.deviceNames.clear();
		}
		if (this.deviceList != null) {
			this.deviceList.clear();
		}
		unregisterReceiver(this.deviceReceiver);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
