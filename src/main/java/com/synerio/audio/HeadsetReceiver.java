/*
 * Turns two system broadcasts into the shared SessionFlags fields: a headset plug event sets
 * headsetConnected, and an SCO audio state change sets bluetoothConnected. Other actions leave
 * both flags as they are.
 */
package com.synerio.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * 耳机口刷卡器的插拔和蓝牙音频(SCO)的连接状态, 写入 SessionFlags; 由 MiniPosSDKJni 初始化时注册, 销毁时注销.
 */
public class HeadsetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			// A missing state extra counts as 0, so the reader is treated as unplugged.
			SessionFlags.headsetConnected = intent.getIntExtra("state", 0) == 1;
		} else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
			// Any state other than CONNECTED, including a missing extra that defaults to ERROR,
			// clears the flag.
			SessionFlags.bluetoothConnected = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
					AudioManager.SCO_AUDIO_STATE_ERROR) == AudioManager.SCO_AUDIO_STATE_CONNECTED;
		}
	}
}
