package com.synerio.MiniPosSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 0210 layout that ConnectThread.write reads for the receipt. */
public class ResponseFrameParserTest {

	@Test
	public void approvedSaleAnswerIsReadAfterLeadingBytes() {
		String hex = "0400" // not yet a frame: skipped until the 0x60 TPDU
				+ "6000000003 603100310000 0210 703800000ac00010 1962220212345678901280 000000 000000001250"
				+ " 000456 071444 1212 303030303030303030303031 3030 3630303030303031"
				+ " 383938313030303030303030303031 0011220001230000";
		hex = hex.replace(" ", "");
		ResponseFrameParser parser = new ResponseFrameParser();
		parser.reset();
		int done = -1;
		for (int i = 0; i < hex.length() / 2 && done < 0; i++) {
			if (parser.feed((byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16)) == 0) {
				done = i;
			}
		}
		assertEquals(hex.length() / 2 - 1, done);
		assertArrayEquals(new byte[] {2, 0x10}, parser.messageType);
		assertArrayEquals("00".getBytes(), parser.field39);
		assertEquals("6222021234567890128", parser.getCardNumber());
		assertEquals("000000001250", parser.getAmount());
		assertEquals("000456", parser.getDate());
		assertEquals("000123", parser.getTime());
		assertEquals("000000000001", parser.getTerminalId());
		assertEquals("60000001", parser.getPosId());
		assertEquals("898100000000001", parser.getMerchantId());
		assertEquals("1212071444", parser.getCode1() + parser.getCode2() + parser.getCode3() + parser.getCode4()
				+ parser.getCode5());
	}
}
