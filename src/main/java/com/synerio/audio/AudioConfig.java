/*
 * Holds the output stream settings and the four per-bit sample patterns that AudioSender writes.
 */
package com.synerio.audio;

class AudioConfig {
	int sampleRate;
	int outChannelConfig;
	int outFormat;
	int bufferSize;
	int mode;
	short highLevelA[];
	short highLevelB[];
	short lowLevelA[];
	short lowLevelB[];
	final AudioSender owner;

	AudioConfig(AudioSender audiosender) {
		owner = audiosender;
	}
}
