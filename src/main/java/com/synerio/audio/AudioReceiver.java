/*
 * Captures audio and demodulates it into framed payloads, which it hands to
 * MiniPosSDKJni.MiniPosSDKDriverReadData. start() opens an AudioRecord, a RecordThread that
 * appends sample batches to pendingBatches, and a ProcessThread that drains them into feedBatches;
 * stop() clears the queue, wakes the processor and releases the recorder. Batches become bits by
 * zero-crossing run lengths on the wired path or by sample sign on Bluetooth. Every bit goes
 * through decodeBit, whose state lives in static fields, so all receivers share it and configure()
 * resets it.
 */
package com.synerio.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.synerio.MiniPosSDK.MiniPosSDKJni;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class AudioReceiver {
	private static int sampleRate = 8000;
	private static int normalRate = 44100;
	private static int bluetoothRate = 8000;
	private static int channelConfig = AudioFormat.CHANNEL_IN_DEFAULT;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private static int bufferSize = 0;
	/**
	 * Decoder states: 0 waits for the preamble, 1 reads the length high byte, 2 the length low
	 * byte, 3 the payload, 4 the checksum and 5 the trailer.
	 */
	private static int decodeState;
	private static byte bitCount;
	private static short bitBuffer;
	private static short frameLength;
	private static short byteIndex;
	private static byte[] payload;
	private static short checksum;
	private static int parityCount;
	private static short lastSample;
	private static short currentSample;
	private int runLength;
	private byte recentBits;
	private FileOutputStream dumpStream;
	RecordThread recordThread;
	ProcessThread processThread;
	public AudioRecord audioRecord;
	public static boolean bluetoothMode;
	boolean decoding;
	private int audioSource;
	boolean active;
	ArrayList pendingBatches;
	private static boolean inPulse;
	private static short pulseCount;

	public AudioReceiver(boolean bluetooth) {
		audioSource = 0;
		decoding = false;
		active = false;
		pendingBatches = new ArrayList();
		runLength = 0;
		recentBits = 0;
		dumpStream = null;
		configure(bluetooth);
	}

	// Feeds one demodulated bit into the frame decoding state machine.
	private void decodeBit(int bit) {
		// recentBits holds the last eight bits with the oldest on top; the sender writes HEADER
		// (170) least significant bit first, so its bits 0,1,0,1,0,1,0,1 leave 01010101 here,
		// which is PREAMBLE (85).
		recentBits = (byte) ((recentBits << 1) + bit);
		switch (decodeState) {
		case 0: // '\0'
			if (recentBits == FrameMarkers.PREAMBLE) {
				decodeState = 1;
				bitCount = 0;
				bitBuffer = 0;
				frameLength = 0;
				parityCount = 0;
				byteIndex = 0;
				checksum = 0;
			}
			break;

		case 1: // '\001'
			if (bitCount < 8) {
				// Bits arrive least significant first: each new bit enters at bit 7 and earlier
				// ones shift down, so after eight bits the first one sits at bit 0. The next call,
				// with bitCount at 8, reads the parity bit, which must equal the count of ones mod
				// 2 or the frame is dropped.
				bitBuffer = (short) ((bitBuffer >> 1) + (bit << 7));
				bitCount++;
				parityCount += bit;
			} else if (bitCount == 8)
				if (parityCount % 2 == bit) {
					// The length is the high byte times 256 plus the low byte; for example, 1 and
					// 44 give 300.
					frameLength = (short) (bitBuffer * 256);
					checksum ^= bitBuffer;
					decodeState = 2;
					bitCount = 0;
					bitBuffer = 0;
					parityCount = 0;
				} else {
					decodeState = 0;
				}
			break;

		case 2: // '\002'
			if (bitCount < 8) {
				bitBuffer = (short) ((bitBuffer >> 1) + (bit << 7));
				bitCount++;
				parityCount += bit;
			} else if (bitCount == 8)
				if (parityCount % 2 == bit) {
					frameLength = (short) (frameLength + bitBuffer);
					checksum ^= bitBuffer;
					// Lengths outside 1..2100 are rejected before the payload array is allocated.
					if (frameLength <= 0 || frameLength > 2100) {
						decodeState = 0;
					} else {
						payload = new byte[frameLength];
						decodeState = 3;
						bitCount = 0;
						bitBuffer = 0;
						parityCount = 0;
						byteIndex = 0;
					}
				} else {
					decodeState = 0;
				}
			break;

		case 3: // '\003'
			if (bitCount < 8) {
				bitBuffer = (short) ((bitBuffer >> 1) + (bit << 7));
				bitCount++;
				parityCount += bit;
			} else if (bitCount == 8)
				if (parityCount % 2 == bit) {
					payload[byteIndex] = (byte) bitBuffer;
					checksum ^= bitBuffer;
					bitCount = 0;
					bitBuffer = 0;
					parityCount = 0;

					if (++byteIndex == frameLength)
						decodeState = 4;

				} else {
					decodeState = 0;
				}
			break;

		case 4: // '\004'
			if (bitCount < 8) {
				bitBuffer = (short) ((bitBuffer >> 1) + (bit << 7));
				bitCount++;
				parityCount += bit;
			} else if (bitCount == 8)
				if (parityCount % 2 == bit) {
					frameLength = (short) (frameLength + bitBuffer);
					// The running XOR over both length bytes and every payload byte must equal the
					// received byte, as FrameEncoder computes it.
					if (checksum == bitBuffer) {
						decodeState = 5;
						bitCount = 0;
						bitBuffer = 0;
						parityCount = 0;
					} else {
						decodeState = 0;
					}
				} else {
					decodeState = 0;
				}
			break;
		case 5: // '\005'
			if (bitCount < 8) {
				bitBuffer = (short) ((bitBuffer >> 1) + (bit << 7));
				bitCount++;
				parityCount += bit;
				// The trailer is checked without a parity bit. Any byte other than 255 drops the
				// frame, and the decoder goes back to waiting for a preamble.
				if (bitCount == 8) {
					if (bitBuffer == FrameMarkers.TRAILER)
						MiniPosSDKJni.MiniPosSDKDriverReadData(payload,
								payload.length);
					decodeState = 0;
				}
			}
			break;
		}
	}

	void feedBatches(ArrayList arraylist) {
		dispatchBatches(arraylist);
	}

	// Demodulates by zero-crossing run lengths: two short runs give a 1, one long run a 0.
	private void decodeSamples(short[] samples) {
		int i = 0;
		for (; i < samples.length; i++) {
			currentSample = samples[i];
			// A run counts consecutive samples of one sign, and a crossing ends it. At 44100 Hz
			// the sender writes ten samples per bit: a 1 flips sign after five, giving two runs of
			// 5 within 3..7, and a 0 holds one sign for ten, which falls within 8..12.
			if ((currentSample > 0 ? 1 : 0) == (lastSample > 0 ? 1 : 0)) {
				runLength++;
				lastSample = currentSample;
				inPulse = false;
			} else {
				inPulse = true;
			}
			if (inPulse) {
				if (runLength <= 7 && runLength >= 3) {
					pulseCount++;
					if (pulseCount == 2) {
						pulseCount = 0;
						decodeBit(1);
					}
				} else if (runLength >= 8 && runLength <= 12) {
					pulseCount = 0;
					decodeBit(0);
				} else if (decodeState > 1) {
					if (runLength >= 12) {
						if (pulseCount == 1) {
							decodeBit(1);
						} else if (pulseCount == 0) {
							decodeBit(0);
						}
						pulseCount = 0;
					}

				} else {

					decodeState = 0;
					bitCount = 0;
					bitBuffer = 0;
					frameLength = 0;
					parityCount = 0;
					byteIndex = 0;
					checksum = 0;
					pulseCount = 0;
				}

				// The crossing sample is the first sample of the next run.
				runLength = 1;
				lastSample = currentSample;
				inPulse = false;
			}
		}
	}

	private void dispatchBatches(ArrayList arraylist) {
		int i = 0;
		do {
			if (i >= arraylist.size())
				break;
			short[] samples = (short[]) arraylist.get(i);
			if (bluetoothMode) {
				decodeSignSamples(samples);
			} else {
				decodeSamples(samples);
			}
			i++;
		} while (true);
	}

	private void decodeSignSamples(short[] samples) {
		int i = 0;
		do {
			if (i >= samples.length)
				break;
			// At 8000 Hz the sender writes one sample of +20000 or -20000 per bit, so the sign is
			// the bit itself; samples of exactly zero are skipped.
			if (samples[i] > 0) {
				decodeBit(1);
			} else if (samples[i] < 0) {
				decodeBit(0);
			}
			i++;
		} while (true);
	}

	public void start() {
		active = true;
		if (audioRecord == null) {
			// This is twice the platform minimum in bytes; RecordThread uses the same number as a
			// count of shorts.
			bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
					audioFormat) * 2;
			audioRecord = new AudioRecord(audioSource, sampleRate,
					channelConfig, audioFormat, bufferSize);
			recordThread = new RecordThread(this, audioRecord, bufferSize);
			processThread = new ProcessThread(this);
			recordThread.start();
			processThread.start();
		}
	}

	public void configure(boolean bluetooth) {
		bluetoothMode = bluetooth;
		if (bluetoothMode)
			sampleRate = bluetoothRate;
		else
			sampleRate = normalRate;
		decodeState = 0;
		bitCount = 0;
		bitBuffer = 0;
		frameLength = 0;
		parityCount = 0;
		byteIndex = 0;
		checksum = 0;
		pendingBatches.clear();
		// A positive starting lastSample makes leading positive samples extend the first run
		// rather than end it.
		lastSample = 1;
		currentSample = 1;
		decoding = false;
	}

	public void stop() {
		active = false;
		decoding = false;
		try {
			// Clearing and notifying under the lock wakes a ProcessThread blocked in wait(), which
			// then sees active false and exits.
			synchronized (pendingBatches) {
				pendingBatches.clear();
				pendingBatches.notify();
			}
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

}
