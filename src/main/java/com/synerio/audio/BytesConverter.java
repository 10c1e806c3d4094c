package com.synerio.audio;

/**
 * 字节数组和 short 数组的转换
 */
public class BytesConverter {

	/**
	 * 每个字节转成一个 short, 取无符号值 0..255 (b & 0xFF), 供 FrameEncoder / AudioSender.sendByte 使用.
	 * data 为 null 时返回空数组.
	 */
	public static short[] toShortArray(byte[] data) {
		if (data == null) {
			return new short[0];
		}
		short[] out = new short[data.length];
		for (int i = 0; i < data.length; i++) {
			// The mask keeps negative bytes unsigned: byte -1 becomes 255, not -1.
			out[i] = (short) (data[i] & 0xFF);
		}
		return out;
	}
}
