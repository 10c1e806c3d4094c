/*
 * Java side of the native payment SDK: it loads the native libraries, declares the native
 * commands, and forwards results to the app's Handler as Messages. MiniPosSDKJniInit stores the
 * Handler, resets the session flags and driver type, and registers a headset/SCO receiver once per
 * application context. It then starts the native core. MiniPosSDKJniDestroy tears down the native
 * core and the drivers and clears that state. MiniPosSDKResponce and reciveDriverData both post to
 * the stored Handler, so a Handler must be set before they run.
 */
package com.synerio.MiniPosSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synerio.audio.HeadsetReceiver;
import com.synerio.audio.SessionFlags;
import com.synerio.bluetooth.BluetoothConnection;
import com.synerio.bluetooth.ReadThread;

public class MiniPosSDKJni{

	/**
	 * Runs once when the class loads, before any native method below can be called. MiniPosSDK is
	 * loaded after crypto and ssl.
	 */
	static
	{
		System.loadLibrary("crypto");
		System.loadLibrary("ssl");
		System.loadLibrary("MiniPosSDK");
	}

	public static native int MiniPosSDKInit();
	public static native int MiniPosSDKDestroy();

	public static native int MiniPosSDKCancelCMD();
	public static native int MiniPosSDKSaleTradeCMD(String prepaid_msg, String pos_Oder, String infoDataJson);
	public static native int MiniPosSDKVoidSaleTradeCMD(String cardTrackData, String cardOldTrackData, String cardICCardData);
	public static native int MiniPosSDKSettleTradeCMD(String batchNo);
	public static native int MiniPosSDKQuery();
    public static native int MiniPosSDKPosLogin();
    public static native int MiniPosSDKPosLogout();
	public static native int MiniPosSDKDownloadKeyCMD();
	public static native int MiniPosSDKDownloadParamCMD();
    public static native int MiniPosSDKDownloadAIDParamCMD();
	public static native int MiniPosSDKGetDeviceInfoCMD();
	public static native int MiniPosSDKGetCurrentSessionType();
	public static native int MiniPosSDKChangeDriver(int driver);

	public static native int MiniPosSDKSetPublicParam(String key, String value, String posOder);
    public static native String MiniPosSDKGetParam(String index);

    public static native int MiniPosSDKDownParam(String param, String loginType, String posOder);


    public static native String MiniPosSDKGetAppVersion();
    public static native String MiniPosSDKGetCoreVersion();
    public static native String MiniPosSDKGetDeviceID();
	public static native int MiniPosSDKRegisterDeviceInterface(MiniPosDriverInterface iface);
	public static native int MiniPosSDKDriverReadData(byte[] recvData, int len);
	/**
	 * SocketSendTask passes each complete server reply here.
	 */
	public static native int MiniPosSDKReadServerData(byte[] recvData, int len);
	public static native int MiniPosSDKDriverError(int code);

	public static native int MiniPosSDKDeviceState();
	public static native int MiniPosSDKSetPostCenterParam(String pHost, int port, int second);
    public static native int MiniPosSDKUploadParam(String tlv_object, String pos_oder);
    public static native int MiniPosSDKDownPro();

	public static AudioManager audioManager;
	private static Activity activity;
	private static Handler handler;
    /**
     * Started when session 19 succeeds, and kept across responses so this code runs at most one
     * live reader.
     */
    private static ReadThread responseThread;
	/**
	 * Created once per class load and registered with at most one application context at a time.
	 */
	private static final HeadsetReceiver headsetReceiver = new HeadsetReceiver();
	private static Context headsetContext;

	public static void setHandler(Handler h)
	{
		handler = h;
	}

    /**
     * Posts what=0 and arg1=0 with the string as obj. The handler must already be set by
     * setHandler or MiniPosSDKJniInit.
     */
    public static void reciveDriverData(String string)
    {
        Message m = new Message();
        m.what = 0;
        m.arg1 = 0;
        m.obj = string;
        handler.sendMessage(m);
    }
	/**
	 * act may be null. In that case only the handler, flags and driver type are reset before the
	 * native core starts.
	 */
	public static void MiniPosSDKJniInit(Activity act, Handler h)
	{
		handler = h;
		SessionFlags.recording = false;
		SessionFlags.playing = false;
		MiniPosDriverInterface.driverType = -1;

		if(act != null)
		{
			activity = act;
			if(activity != null)
			{
				audioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				// If Bluetooth SCO is unavailable off-call, this is only logged and setup
				// continues.
				if (!audioManager.isBluetoothScoAvailableOffCall())
				{
					Log.d("JNIMsg", "系统不支持蓝牙录音");
				}
				// The receiver is registered only when the application context has changed, so
				// repeated init with the same app registers once.
				if (headsetContext != activity.getApplicationContext())
				{
					headsetContext = activity.getApplicationContext();
					IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
					filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
					headsetContext.registerReceiver(headsetReceiver, filter);
				}
				int currMaxV = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int diff = maxVolume - currMaxV;
			}
		}
		// Native init runs last, after the handler and audio setup are in place.
		MiniPosSDKInit();
	}
	public static void MiniPosSDKJniDestroy()
	{
		// Native teardown runs first, while the handler is still set.
		MiniPosSDKDestroy();
		MiniPosDriverInterface.DeviceDriverDestroy();
		handler = null;
		SessionFlags.recording = false;
		SessionFlags.playing = false;
		MiniPosDriverInterface.driverType = -1;
		// Unregisters only if init registered, then clears the context so the next init registers
		// again.
		if(headsetContext != null)
		{
			headsetContext.unregisterReceiver(headsetReceiver);
			headsetContext = null;
		}
		if(activity != null)
			activity = null;
	}
    /**
     * Besides posting the result, a successful session 19 sets Bluetooth connectState to 2 and
     * makes sure a ReadThread is running.
     */
    public static void MiniPosSDKResponce(int sessionType, int responceCode, String deviceResponceCode, String displayInfo)
    {
        Log.i("JNIMsg", "JNI MiniPosSDKResponce sessionType: " + sessionType + " responceCode: " + responceCode + " deviceResponceCode: " + deviceResponceCode + " displayInfo: " + displayInfo);

        Message m = new Message();
        if(sessionType == 19)
        {
            if(responceCode == 0)
            {
                BluetoothConnection.connectState = 2;
                // A new ReadThread replaces one that is missing or finished, because a Thread
                // cannot be started twice.
                if (responseThread == null)
                {
                    responseThread = new ReadThread();
                    responseThread.start();
                } else if (!responseThread.isAlive())
                {
                    responseThread = new ReadThread();
                    responseThread.start();
                }
            }

        }
        m.what = sessionType;
        m.arg1 = responceCode;
        // Example: sessionType 5, responceCode 0, deviceResponceCode "00" and displayInfo "OK"
        // post what=5, arg1=0 and obj "OK[00]".
        m.obj = displayInfo + "[" + deviceResponceCode + "]";
        handler.sendMessage(m);
    }

}
