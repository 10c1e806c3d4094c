/*
 * Decrypts hex-encoded 3DES ciphertext with a text key and returns the plaintext as uppercase hex.
 * decrypt builds a fixed 24-byte key, fromHex parses the input, and toHex formats the cipher
 * output.
 */
package com.zalvora.mpay.common;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 主密钥(TMK)解密: 3DES (DESede/ECB/NoPadding).
 */
public class CryptoUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 解密十六进制密文, 返回大写十六进制明文.
	 * 密钥取 key 的 UTF-8 字节前24个, 不足24个时后面补0.
	 * 密文长度必须是8字节的整数倍.
	 */
	public static String decrypt(String cipherHex, String key) throws GeneralSecurityException {
		byte[] keyBytes = new byte[24];
		byte[] raw = key.getBytes(Charset.forName("UTF-8"));
		// A key longer than 24 UTF-8 bytes is cut off. A shorter key keeps the trailing zero bytes
		// of the new array.
		System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, keyBytes.length));
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "DESede"));
		// With NoPadding, doFinal throws if the parsed ciphertext is not a whole number of 8-byte
		// blocks.
		return toHex(cipher.doFinal(fromHex(cipherHex)));
	}

	private static byte[] fromHex(String hex) {
		// Surrounding whitespace is ignored. Both lowercase and uppercase digits are accepted by
		// Character.digit.
		String s = hex.trim();
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("hex length must be even");
		}
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a hex string");
			}
			// Two digits form one byte, for example 'A' and '5' give 10<<4 | 5 = 0xA5.
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	private static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift keeps a negative byte's sign bits out of the index, for
			// example 0xA5 gives 'A' and then '5'.
			out[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
			out[2 * i + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(out);
	}
}
