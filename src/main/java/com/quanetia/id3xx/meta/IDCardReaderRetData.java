/*
 * Parses a reply frame: five bytes AA AA AA 96 69, a big-endian length, three status bytes,
 * optional data and an XOR checksum. preGetDataLen() reads only the header to give the full frame
 * size, so a caller can gather that many bytes before calling unPacket(), which fills the fields.
 * calcCheckSum() then recomputes the XOR for comparison with getChecksum().
 */
package com.quanetia.id3xx.meta;

public class IDCardReaderRetData {
	byte len1;
	byte len2;
	byte sw1;
	byte sw2;
	byte sw3;
	byte data[];
	byte checksum;

	
	public byte getSw1() {
		return sw1;
	}

	public byte getSw2() {
		return sw2;
	}
	
	public byte getSw3() {
		return sw3;
	}
	
	public byte getChecksum() {
		return checksum;
	}
	
	/**
	 * XORs the length, status and data bytes; the five header bytes are not included.
	 */
	public byte calcCheckSum() {
		byte checksum = 0x0;
		
		checksum ^= len1;
		checksum ^= len2;
		checksum ^= sw1;
		checksum ^= sw2;
		checksum ^= sw3;
		
		if (data != null && data.length > 0) {
			for(int i = 0; i < data.length; i++) {
				checksum ^= data[i];
			}
		}
		
		return checksum;
	}	
	
	public int getDataLen() {
		if (data != null) {
			return data.length;
		}else {
			return 0;
		}
	}
	
	/**
	 * The buffer must hold at least getDataLen() bytes, or arraycopy throws.
	 */
	public void getData(byte buffer[]) {
		if (data != null && data.length > 0) {
			System.arraycopy(data, 0, buffer, 0, data.length);
		}
	}
	
	/**
	 * 11 bytes, the size of a frame whose length field is 4: status bytes and checksum with no
	 * data.
	 */
	public final static int min_len = (5 + 2 + 2 + 2);
	
	public int preGetDataLen(byte buffer[]) {
		int datalen = 0;
		
		if (buffer == null || buffer.length < min_len
				|| buffer[0] != (byte)0xAA
				|| buffer[1] != (byte)0xAA
				|| buffer[2] != (byte)0xAA
				|| buffer[3] != (byte)0x96
				|| buffer[4] != (byte)0x69) {
			System.out.println("invalid buffer1");
			return datalen;
		}
		
		// 5 : AA AA AA 96 69 
		// 2 : len1 len2
		// 3 : SW1 SW2 SW3
		// 1 : checksum
		int pos = 5;
		
		// compute dataLen
		datalen += (buffer[pos] << 8 & 0xFF00);
		pos ++;
		datalen += (buffer[pos] & 0xFF);
		
		// add header and length bytes
		datalen += (5 + 2);
		
		// Example: length bytes 01 04 give 260 + 7 = 267 bytes in the frame.
		return datalen;
	}
	
	public boolean unPacket(byte buffer[]) {
		if (buffer == null || buffer.length < min_len
				|| buffer[0] != (byte)0xAA
				|| buffer[1] != (byte)0xAA
				|| buffer[2] != (byte)0xAA
				|| buffer[3] != (byte)0x96
				|| buffer[4] != (byte)0x69) {
			System.out.println("invalid buffer1");
			return false;
		}
		
		// 5 : AA AA AA 96 69 
		// 2 : len1 len2
		// 3 : SW1 SW2 SW3
		// 1 : checksum
		int pos = 5;
		 		
		// compute dataLen
		int datalen = 0;
		datalen += ((len1 = buffer[pos]) << 8 & 0xFF00);
		pos ++;
		datalen += ((len2 = buffer[pos]) & 0xFF);
		pos ++;
		
		// The length covers status, data and checksum, all of which start at pos.
		if (pos + datalen > buffer.length) {
			System.out.println("invalid buffer2");
			return false;
		}
	
		sw1 = buffer[pos];
		pos ++;
		sw2 = buffer[pos];
		pos ++;
		sw3 = buffer[pos];
		pos ++;
				
		// A length of 4 or less means no data.
		data = null;
		// Length 260 leaves 256 data bytes, putting the checksum at offset 266.
		if (datalen > 4) {
			datalen -= 4;
			data = new byte[datalen];
			System.arraycopy(buffer, pos, data, 0, datalen);
			
			pos += datalen;
		}
		
		// checksum
		checksum = buffer[pos];
				
		return true;
	}

}
