package com.synerio.audio;

public class FrameEncoder {

	/**
	 * Layout is header, length high byte, length low byte, payload, XOR checksum, trailer, five
	 * bytes more than the payload.
	 */
	public short[] encodeFrame(short[] s) {
		short length = (short) s.length;
		short[] s1 = new short[length + 5];
		s1[0] = (short) FrameMarkers.HEADER;
		s1[1] = (short) (length >> 8);
		s1[2] = (short) length;
		System.arraycopy(s, 0, s1, 3, length);
		int checkxor = 0;
		// XOR covers the length bytes and payload but not the header, which is what the receiver
		// compares.
		for (int i = 1; i < s1.length - 2; i++)
			checkxor ^= s1[i];
		s1[length + 3] = (short) checkxor;
		s1[length + 4] = (short) FrameMarkers.TRAILER;

		return s1;
	}
}
