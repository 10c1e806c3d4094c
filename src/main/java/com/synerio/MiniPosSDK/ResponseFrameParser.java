/*
 * Parses a response frame one byte at a time with a state machine. The frame is a 5-byte header
 * that must start with 0x60, then preamble bytes (some kept, some skipped), a 2-byte message type
 * and an 8-byte bitmap, followed by one field for each bit set in the bitmap. Fixed fields are
 * copied into arrays or skipped by count; variable fields start with BCD length bytes. A caller
 * calls reset() to start a frame and passes each byte to feed() until it returns 0; the getters
 * then format the stored fields. The index, lengthParsed and lengthBuffer fields are static, so
 * every instance shares them.
 */
package com.synerio.MiniPosSDK;

public class ResponseFrameParser {
	private byte[] reserved = new byte[1];
	/**
	 * 0 to 6 are the frame-prefix steps; from 7 up the value is the current field number plus 7;
	 * 0xFF means that the next feed must start over.
	 */
	private byte state = 0;
	private byte[] header = new byte[5];
	private byte[] preambleByte1 = new byte[1];
	private byte[] preambleByte2 = new byte[1];
	private byte[] bitmap = new byte[8];
	public byte[] messageType = new byte[2];
	private byte[] field2 = new byte[20];
	/**
	 * Position within the current part being read; it is static, so two parsers that feed at the
	 * same time share it.
	 */
	static int index = 0;
	private short field2Length;
	private byte[] field3 = new byte[3];
	private byte[] field4 = new byte[6];
	private byte[] field11 = new byte[3];
	private byte[] field12 = new byte[3];
	private byte[] field13 = new byte[2];
	private byte[] field14 = new byte[2];
	private byte[] field15 = new byte[2];
	private byte[] field22 = new byte[2];
	private byte[] field23 = new byte[2];
	private byte[] field25 = new byte[1];
	private byte[] field26 = new byte[1];
	private short field32Length;
	private short field35Length;
	private short field36Length;
	private byte[] field37 = new byte[12];
	private byte[] field38 = new byte[6];
	public byte[] field39 = new byte[2];
	private byte[] field41 = new byte[8];
	private byte[] field42 = new byte[15];
	private short field44Length;
	private short field48Length;
	private byte[] field49 = new byte[3];
	private byte[] field52 = new byte[8];
	private byte[] field53 = new byte[8];
	private short field54Length;
	private short field55Length;
	private short field58Length;
	private short field57Length;
	private short field59Length;
	private byte[] field60 = new byte[20];
	private short field60Length;
	private short field61Length;
	private short field62Length;
	private short field63Length;
	private byte[] field64 = new byte[8];
	/**
	 * 0 while a variable field's length bytes are being read, 1 while its body is being read.
	 */
	static byte lengthParsed = 0;
	/**
	 * Holds one or two BCD length bytes before bcdToInt decodes them.
	 */
	static byte[] lengthBuffer = new byte[10];
	
	/**
	 * Returns the 1-based number of the first set bit at 0-based position startIndex or later,
	 * reading each bitmap byte MSB first. The method shifts the byte left by c and masks 0x80,
	 * which tests bit 7-c. Passing the current field number therefore starts the search at the
	 * next field. Example: bitmap[0]=0x20 and start 0 gives j=2 and returns 3. It returns 0 when
	 * no bit remains, which turns the state into 7, the completion state.
	 */
	public byte nextSetBit(byte startIndex)
	{
		for(byte j=startIndex;j<64;j++)
		{
			byte i = (byte) ((j/8));
			byte c = (byte) (j%8);
			if((0x80 & (bitmap[i]<<c))!=0)
				return ++j;
		}
		return 0;
	}
	
	/**
	 * Reads two decimal digits per byte, high nibble first. Example: {0x01,0x23} with size 2 gives
	 * 0,1,2,3, which is 123. Nibbles are not checked to be 0 to 9.
	 */
	public int bcdToInt(byte[] bytes,byte size)
	{
		int value = 0;
		for(byte i=0;i<size;i++)
		{
			value = value*10+((bytes[i]>>4)&0x0F);
			value = value*10+((bytes[i])&0x0F);
		}
		return value;
	}
	
	/**
	 * size counts nibbles, not bytes: even i takes the high nibble of bytes[i/2] and odd i the low
	 * one. Example: {0x12,0x3A} with size 3 gives "123"; with size 4 it gives "123A".
	 */
	public String toHexString(byte[] bytes, int size) {
		String msg = new String();
		for (int i = 0; i < size; i++) {
			byte value = (i % 2 == 0)?(byte) (bytes[i / 2] >> 4):(byte) (bytes[i / 2]);
			value &= 0x0F;
			if (value > 9) {
				value = (byte) (value - 10 + 'A');
			} else {
				value = (byte) (value + '0');
			}
			msg += (char) value;
		}
		return msg;
	}

	public void reset()
	{
		// feed() sees 0xFF and clears the shared index and lengthParsed before it reads the first
		// header byte.
		state = (byte) 0xFF;
		return;
	}
	public int feed(byte ch) {
		// Starts as -1; the return paths below set their own value.
		int l_result = 0xFFFFFFFF;
		short len;
		if (state ==(byte) 0xFF) {
			index = 0;
			lengthParsed = 0;
			state = 0;
		}

		switch (state) {
		case 0:
			// Bytes are dropped with -1 until a 0x60 arrives, so a stream can sync on the first
			// header byte.
			if (index == 0 && ch != 0x60) {
				index = 0;
				state = 0;
				return -1;
			}
			header[index++] = ch;
			if (index >= header.length) {
				index = 0;
				state++;
			}
			break;

		case 1:
			preambleByte1[index++] = ch;
			if (index >= preambleByte1.length) {
				index = 0;
				state++;
			}
			break;

		case 2:
			// Consumes one byte without storing it.
			index = 0;
			state++;
			break;

		case 3:
			preambleByte2[index++] = ch;
			if (index >= preambleByte2.length) {
				index = 0;
				state++;
			}
			break;

		case 4:
			// skip three bytes
			index++;
			if (index >= 3) {
				index = 0;
				state++;
			}
			break;

		case 5:
			messageType[index++] = ch;
			if (index >= messageType.length) {
				index = 0;
				state++;
			}
			break;

		case 6:
			bitmap[index++] = ch;
			if (index >= bitmap.length) {
				index = 0;
				state++;
				// Jumps straight to the first field that is present, or to 7 if the bitmap has no
				// set bit. Returning here keeps the last bitmap byte from being parsed as field
				// data. With an empty bitmap, the next byte fed is needed before 0 is reported.
				state = (byte) (nextSetBit((byte) 0)+7);
				lengthParsed = 0;
				return 1;
			}
			break;
		}
		// Only the prefix steps return here; the bytes they consumed are never read as field data.
		if(state<=6)
			return 1;
		// from here on the state is the number of the bitmap field being read plus 7
		switch(state-7)
		{
		case 0:
			// State 7 has no field to read; the check after the switch reports completion.
			break;//skip
		case 1:
			// A set bit for field 1 rejects the frame and returns to waiting for a header.
			index = 0;
			state = 0;
			return -1;
		case 2:
			// One BCD length byte gives a digit count, and the body packs two digits per byte.
			// Example: 0x16 means 16 digits, so 8 bytes; 0x19 means 19 digits, so (19+1)/2 = 10
			// bytes. At most 20 body bytes are stored; any further bytes are counted but not kept.
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= 1) {
					index = 0;
					lengthParsed = 1;
					field2Length = (short) bcdToInt(lengthBuffer,(byte)1);
					if(0 != field2Length)
						break;
				} else
					break;
			}
			if (index < field2.length)
				field2[index] = ch;
			index++;
			if(field2Length%2>0)
			{
				if (index >= (field2Length + 1 ) / 2) {
					index = 0;
					state =(byte)(nextSetBit((byte) (state-7))+7);
					lengthParsed = 0;
				}
			}
			else
			{
				if (index >= (field2Length ) / 2) {
					index = 0;
					state =(byte)(nextSetBit((byte) (state-7))+7);
					lengthParsed = 0;
				}
			}
			break;
		case 3:
			field3[index++] = ch;
			if (index >= field3.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 4:
			field4[index++] = ch;
			if (index >= field4.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 11:
			field11[index++] = ch;
			if (index >= field11.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 12:
			field12[index++] = ch;
			if (index >= field12.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 13:
			field13[index++] = ch;
			if (index >= field13.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 14:
			field14[index++] = ch;
			if (index >= field14.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 15:
			field15[index++] = ch;
			if (index >= field15.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 16:
			// Fields with a plain break consume the byte without moving to another state.
			break;//skip
		case 17:
			break;//skip
		case 18:
			break;//skip
		case 19:
			break;//skip
		case 20:
			break;//skip
		case 21:
			break;//skip
		case 22:
			field22[index++] = ch;
			if (index >= field22.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 23:
			field23[index++] = ch;
			if (index >= field23.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 24:
			break;//skip
		case 25:
			field25[index++] = ch;
			if (index >= field25.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 26:
			field26[index++] = ch;
			if (index >= field26.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 27:
			break;//skip
		case 28:
			break;//skip
		case 29:
			break;//skip
		case 30:
			break;//skip
		case 31:
			break;//skip
		case 32:
			// Reads a 1-byte BCD digit count, then skips (count+1)/2 body bytes without storing
			// them.
			len = 1;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field32Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field32Length)
						break;
				} else
					break;
			}
			index++;
			if (index >= (field32Length + 1) / 2) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 33:
			break;//skip
		case 34:
			break;//skip
		case 35:
			len = 1;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field35Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field35Length)
						break;
				} else
					break;
			}
			index++;
			if (index >= (field35Length + 1) / 2) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 36:
			// Two length bytes give four BCD digits. Example: 0x00 0x37 means 37 digits, so 19
			// body bytes are skipped.
			len = 2;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field36Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field36Length)
						break;
				} else
					break;
			}
			index++;
			if (index >= (field36Length + 1) / 2) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 37:
			field37[index++] = ch;
			if (index >= field37.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 38:
			// Six bytes are counted and not stored.
			index++;
			if (index >= field38.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 39:
			field39[index++] = ch;
			if (index >= field39.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 40:
			break;//skip
		case 41:
			field41[index++] = ch;
			if (index >= field41.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 42:
			field42[index++] = ch;
			if (index >= field42.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 43:
			break;//skip
		case 44:
			len = 1;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field44Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field44Length)
						break;
				} else
					break;
			}
			index++;
			// Unlike the packed-digit fields, this body length is the decoded count of bytes
			// itself, not half of it.
			if (index >= field44Length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 45:
			break;//skip
		case 46:
			break;//skip
		case 47:
			break;//skip
		case 48:
			len = 2;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field48Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field48Length)
						break;
				} else
					break;
			}
			index++;
			if (index >= (field48Length+1)/2) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 49:
			field49[index++] = ch;
			if (index >= field49.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 50:
			break;//skip
		case 51:
			break;//skip
		case 52:
			field52[index++] = ch;
			if (index >= field52.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 53:
			field53[index++] = ch;
			if (index >= field53.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 54:
			len = 2;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field54Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field54Length)
						break;
				} else
					break;
			}
			index++;
			// Example: length bytes 0x01 0x05 mean 105 body bytes, all skipped.
			if (index >= field54Length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 55:
			len = 2;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field55Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field55Length)
						break;
				} else
					break;
			}
			index++;
			if (index >= field55Length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 56:
			break;//skip
		case 57:
			len = 2;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field57Length = (short) bcdToInt(lengthBuffer,(byte)len);
					// If the length is zero, control falls through to the step below. With no body
					// to read, this is what moves the state to the next field; every variable
					// field does the same.
					if(0 != field57Length)
						break;
				} else
					break;
			}
			index++;
			if (index >= field57Length) {
				index = 0;
				state = (byte) (nextSetBit((byte)(state-7)) + 7);
				lengthParsed = 0;
			}
			break;
		case 58:
			len = 2;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field58Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field58Length)
						break;
				} else
					break;
			}
			index++;
			if (index >= field58Length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 59:
			len = 2;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field59Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field59Length)
						break;
				} else
					break;
			}
			index++;
			if (index >= field59Length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 60:
			len = 2;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field60Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field60Length)
						break;
				} else
					break;
			}
			// Stores up to 20 body bytes of the (count+1)/2 read; getBatchNumber reads bytes 1 to
			// 3 from here.
			if (index < field60.length)
				field60[index] = ch;
			index++;
			if (index >= (field60Length + 1)/2) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 61:
			len = 2;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field61Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field61Length)
						break;
				} else
					break;
			}
			index++;
			if (index >= (field61Length+1)/2) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 62:
			len = 2;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field62Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field62Length)
						break;
				} else
					break;
			}
			index++;
			if (index >= field62Length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 63:
			len = 2;
			if (lengthParsed == 0) {
				lengthBuffer[index++] = ch;
				if (index >= len) {
					index = 0;
					lengthParsed = 1;
					field63Length = (short) bcdToInt(lengthBuffer,(byte)len);
					if(0 != field63Length)
						break;
				} else
					break;
			}
			index++;
			if (index >= field63Length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		case 64:
			field64[index++] = ch;
			if (index >= field64.length) {
				index = 0;
				state =(byte)(nextSetBit((byte) (state-7))+7);
				lengthParsed = 0;
			}
			break;
		// nextSetBit never returns more than 64, so field numbers above 64 do not arise.
		default:
			break;
		}
		// State 7 means nextSetBit found no further field. The state returns to 0 so the next byte
		// must be a new 0x60 header; index and lengthParsed were already cleared when the last
		// field advanced.
		if(state==7)
		{
			l_result = 0;//finished,go processing
			state = 0;
		}
		else
		{
			l_result = 1;//need more data
		}
		return l_result;
	}

	public String getMerchantId()
	{
		// Builds the string from all 15 bytes using the platform default charset.
		return new String(field42);
	}
	
	public String getPosId()
	{
		return new String(field41);
	}
	
	public String getCardNumber()
	{
		// field2Length counts digits, so this returns at most 20 hex digits, drawn from the first
		// 10 stored bytes. Example: length 16 gives 16 digits.
		short len = (short)((field2Length<20)?field2Length:20);
		return toHexString(field2,len);
	}
	public String getVoucherNumber()
	{
		byte[] bytes = new byte[3];
		bytes[0] = field11[0];
		bytes[1] = field11[1];
		bytes[2] = field11[2];
		// Three packed bytes give six digits. Example: 00 01 23 gives "000123".
		return toHexString(bytes,6);
	}
	public String getBatchNumber()
	{
		byte[] bytes = new byte[3];
		// Byte 0 of field60 is left out, and the next three bytes give six digits.
		bytes[0] = field60[1];
		bytes[1] = field60[2];
		bytes[2] = field60[3];
		return toHexString(bytes,6);
	}
	
	public String getReferenceNumber()
	{
		return new String(field37);
	}
	public String getMonth()
	{
		byte[] bytes = new byte[1];
		bytes[0] = field13[0];
		// The first byte of field13 is shown as two hex digits; getDay uses the second byte.
		return toHexString(bytes,2);
	}
	public String getDay()
	{
		byte[] bytes = new byte[1];
		bytes[0] = field13[1];
		return toHexString(bytes,2);
	}
	public String getHour()
	{
		byte[] bytes = new byte[1];
		// Bytes 0, 1 and 2 of field12 are used by getHour, getMinute and getSecond in turn, each
		// as two digits.
		bytes[0] = field12[0];
		return toHexString(bytes,2);
	}
	public String getMinute()
	{
		byte[] bytes = new byte[1];
		bytes[0] = field12[1];
		return toHexString(bytes,2);
	}
	public String getSecond()
	{
		byte[] bytes = new byte[1];
		bytes[0] = field12[2];
		return toHexString(bytes,2);
	}
	public String getAmount()
	{
		// All six bytes give twelve digits. Example: 00 00 00 00 12 34 gives "000000001234".
		return toHexString(field4,12);
	}
}
