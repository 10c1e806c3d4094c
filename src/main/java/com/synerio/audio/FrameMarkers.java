/*
 * Byte values that delimit frames for the encoder, sender and decoder.
 */
package com.synerio.audio;

public class FrameMarkers {
	public static short PREAMBLE = 85;
	public static short HEADER = 170;
	public static short TRAILER = 255;
}
