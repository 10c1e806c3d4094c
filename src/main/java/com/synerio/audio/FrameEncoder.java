/*
 * Wraps a payload as HEADER, two length bytes, the payload, an XOR checksum and TRAILER, which is
 * the layout AudioReceiver decodes.
 */
package com.synerio.audio;

public class FrameEncoder {

	public short[] encodeFrame(short[] payload) {
		short length = (short) payload.length;
		short[] frame = new short[length + 5];
		frame[0] = FrameMarkers.HEADER;
		frame[1] = (short) (length >> 8);
		frame[2] = length;
		System.arraycopy(payload, 0, frame, 3, length);
		int checkxor = 0;
		// For example, payload {1, 2} gives the XOR of 0, 2, 1 and 2, which is 1.
		for (int i = 1; i < frame.length - 2; i++)
			checkxor ^= frame[i];
		frame[length + 3] = (short) checkxor;
		frame[length + 4] = FrameMarkers.TRAILER;

		return frame;
	}
}
