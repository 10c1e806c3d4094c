package com.synerio.audio;

/**
 * 音频/蓝牙会话的全局状态标志, 由 AudioChannel 读取, MiniPosSDKJni 在初始化和销毁时复位.
 */
public class SessionFlags {

	/** 耳机口(音频)刷卡器已插入; AudioChannel 在音频模式下只在它为 true 时收发数据 */
	public static volatile boolean headsetConnected = false;

	/** 蓝牙音频(SCO)刷卡器已连接; AudioChannel 在蓝牙模式下只在它为 true 时收发数据 */
	public static volatile boolean bluetoothConnected = false;

	/** 正在录音(接收设备返回的数据), SDK 初始化/销毁时置为 false */
	public static volatile boolean recording = false;

	/** 正在放音(向设备发送数据), SDK 初始化/销毁时置为 false */
	public static volatile boolean playing = false;
}
