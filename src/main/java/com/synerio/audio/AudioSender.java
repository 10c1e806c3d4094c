/*
 * Encodes bytes into PCM samples and plays them on a voice-call AudioTrack. Each bit is one slot
 * of samples taken from the static AudioConfig, whose patterns are set by the mode given to the
 * constructor. Frames passed to enqueue() are queued for a SendThread started on first use, which
 * encodes them and calls playFrame(). release() frees the track and tells that thread to stop.
 */
package com.synerio.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Queue;

public class AudioSender {

	private static AudioConfig config = null;
	public AudioTrack track;
	public static boolean bluetoothMode = false;
	/**
	 * toggle records the sign of the last written sample (1 for positive, 0 for negative) and
	 * selects pattern A or B so that each slot starts by crossing zero; for example, lowLevelA
	 * ends negative and sets 0, so a following 1 writes highLevelB, which starts positive.
	 */
	private static int toggle = 0;
	SendThread sendThread = null;
	Queue pending = null;
	private FileOutputStream dumpStream = null;

	public AudioSender(boolean bluetooth) {
		bluetoothMode = bluetooth;
		if (config == null)
			config = new AudioConfig(this);

		config.outChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
		config.outFormat = AudioFormat.ENCODING_PCM_16BIT;
		config.mode = AudioTrack.MODE_STREAM;
		toggle = 1;
		if (bluetoothMode) {
			config.sampleRate = 8000;
			config.highLevelA = new short[1];
			config.highLevelB = new short[1];
			config.lowLevelA = new short[1];
			config.lowLevelB = new short[1];
			config.highLevelA[0] = 20000;
			config.highLevelB[0] = 20000;
			config.lowLevelA[0] = -20000;
			config.lowLevelB[0] = -20000;

		} else {
			int samplesPerSlot;
			config.sampleRate = 44100;
			// 44100 / 4410 gives 10 samples per bit: a 1 is five samples at one extreme then five
			// at the other, and a 0 is ten at one extreme, where (short) 0x8000 is -32768.
			samplesPerSlot = config.sampleRate / 4410;
			config.highLevelA = new short[samplesPerSlot];
			config.highLevelB = new short[samplesPerSlot];
			config.lowLevelA = new short[samplesPerSlot];
			config.lowLevelB = new short[samplesPerSlot];
			for (int i = 0; i < samplesPerSlot; i++)
				if (i < samplesPerSlot / 2) {
					config.highLevelA[i] = (short) 0x8000;
					config.highLevelB[i] = 0x7fff;
					config.lowLevelA[i] = (short) 0x8000;
					config.lowLevelB[i] = 0x7fff;
				} else {
					config.highLevelA[i] = 0x7fff;
					config.highLevelB[i] = (short) 0x8000;
					config.lowLevelA[i] = (short) 0x8000;
					config.lowLevelB[i] = 0x7fff;
				}

		}
		if (track == null) {
			config.bufferSize = 378000;
			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
					config.sampleRate, config.outChannelConfig, config.outFormat,
					config.bufferSize, config.mode);
		}
		if (track == null) {
			config.bufferSize = AudioTrack.getMinBufferSize(config.sampleRate,
					config.outChannelConfig, config.outFormat);
			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
					config.sampleRate, config.outChannelConfig, config.outFormat,
					config.bufferSize, config.mode);
		}
	}

	private void sendOnes(int i) {
		for (int j = 0; j < i; j++)
			sendBit((short) 1);

	}

	private void writeHighHalf() {
		if (toggle == 0) {
			track.write(config.highLevelB, 0, config.highLevelB.length);
			toggle = 0;
		} else {
			track.write(config.highLevelA, 0, config.highLevelA.length);
			toggle = 1;
		}
	}

	private void writeLowHalf() {
		if (toggle == 0) {
			track.write(config.lowLevelB, 0, config.lowLevelB.length);
			toggle = 1;
		} else {
			track.write(config.lowLevelA, 0, config.lowLevelA.length);
			toggle = 0;
		}

	}

	public int sendByte(short value, boolean withParity) {
		int ones = 0;
		for (int j = 0; j < 8; j++) {
			// Only the eight low bits go out, least significant first, so any higher bits of value
			// are never sent.
			int bit = value >> j & 1;
			sendBit((short) bit);
			ones += bit;
		}
		// When withParity is set, appends a parity bit that equals the count of ones mod 2, matching the
		// receiver's check.
		if (withParity)
			if (ones % 2 == 0)
				sendBit((short) 0);
			else
				sendBit((short) 1);
		return ones;
	}

	public void release() {
		track.release();
		if (sendThread != null)
			sendThread.running = 0;
	}

	public void sendBit(short bit) {
		if (bit == 1)
			writeHighHalf();
		else if (bit == 0)
			writeLowHalf();
	}

	public void playFrame(short[] frame) {
		track.play();


		// Thirty 1 bits lead in; the first and last frame bytes (HEADER and TRAILER) are sent
		// without parity, because the receiver reads neither of them through a parity check.
		sendOnes(30);
		for (int i = 0; i < frame.length; i++)
			if (i > 0 && i < frame.length - 1)
				sendByte(frame[i], true);
			else
				sendByte(frame[i], false);

		sendOnes(20);
		track.stop();


	}

	public void enqueue(short[] frame) {
		if (sendThread == null) {
			sendThread = new SendThread(this, null);
			sendThread.start();
		}
		if (pending == null)
			pending = new LinkedList();
		pending.offer(frame);
	}

}
