/*
 * Builds an outgoing frame: callers set the fields and optional data, size a buffer with
 * getPacketLen(), then call packet() to write it. A command frame (isCMD true) is 13 bytes: marker
 * 0x70, cmd, para, zero padding, len1, len2, flag, a one-byte sum, then 0x0a. Otherwise any data
 * follows that header, trailed by a four-byte low-first sum of its unsigned bytes.
 */
package com.quanetia.id3xx.meta;

public class FingerSendData {
	byte cmd;
	byte para;
	byte len1;
	byte len2;
	byte flag;
	boolean isCMD;
	byte data[];

	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}
	
	public void setPara(byte para) {
		this.para = para;
	}
	
	public byte getPara() {
		return para;
	}
	
	public void setIsCMD(boolean iscmd) {
		this.isCMD = iscmd;
	}
		
	public void setLen1(byte len1){
		this.len1 = len1;
	}
	public void setLen2(byte len2){
		this.len2 = len2;
	}
	public void setFlag(byte flag){
		this.flag = flag;
	}
	
	/**
	 * Copies the array so later changes by the caller don't alter the frame; null or empty input
	 * leaves any earlier data in place.
	 */
	public void setData(byte data[]) {
		if (data != null && data.length > 0) {			
			this.data = new byte[data.length];
			
			System.arraycopy(data, 0, this.data, 0, data.length);
		}
	}
	
	/**
	 * Must match the sizes packet() writes. Example: 100 data bytes give 13 + 100 + 4 = 117.
	 */
	public int getPacketLen() {
		int len = 0;
		
		if (isCMD) {
			len = 7 + 5 + 1; 
		}else {
			if (data != null && data.length > 0) {
				len = data.length + 5 + 7 + 1 + 4; 
			}else {
				len = 0; 				
			}
		}
		
		return len;
	}


	public boolean packet(byte buffer[]) {
		int len = 0;
		
		if (isCMD) {
			len = 7 + 5 + 1;
		}else {
			if (data != null && data.length > 0) {
				len = data.length + 5 + 7 + 1 + 4;
			}else {
				// the header is written all the same
				len = 7 + 5 + 1;
			}
		}
		if (buffer == null || buffer.length < len) {
			System.out.println("Finger unPacket fail, buffer length not enough, length="
					+ (7 + len));
			return false;
		}
		
		buffer[0] = 0x70;

        buffer[1] = cmd;
        buffer[2] = para;
        buffer[3] = 0;
        buffer[4] = 0;
        buffer[5] = 0;
        buffer[6] = len1;
        buffer[7] = len2;
        buffer[8] = 0;
        buffer[9] = 0;
        buffer[10] = flag;
        // Must run after bytes 0 to 9 are written, since the sum reads them back from the buffer;
        // flag at index 10 is outside it.
        buffer[11] = Checksum(buffer);
        buffer[12] = 0x0a;
        
        if (!isCMD) {
        	if (data != null && data.length > 0) {
        		System.arraycopy(data, 0, buffer, 13, data.length);
        		
        		byte[] checkcode = countCheckSumByteArray(data);
        		System.arraycopy(checkcode, 0, buffer, 13 + data.length, checkcode.length);
        	}
        }
       
		return true;
	}
	
	
	/**
	 * Adds bytes 0 to 9 in a byte, so the sum wraps modulo 256; for example 0x70 + 0x90 gives
	 * 0x00.
	 */
	private byte Checksum(byte[] buf)
    {
		byte checksum = 0;
		
		for (int i = 0; i < 10; i++)
			checksum += buf[i];
		
		checksum = (byte) (checksum & 0xFF);
		
		return checksum;
    }
	
	/**
	 * Sums bytes as unsigned values, so 0xFF adds 255, not -1; for example {0x01, 0xFF} gives 256,
	 * returned as 00 01 00 00. Returns null for null or empty input.
	 */
	public static byte[] countCheckSumByteArray(byte[] buffer) {
		byte checkCode[] = null;
				
		if (buffer != null && buffer.length > 0) {
			int crc = 0;
			
			for (int i = 0, len = buffer.length; i < len; i++) {
				int v = buffer[i];
				if (v < 0) {
					v += 0X100;
				}
				crc += v;
			}
			
			checkCode = integerToByteArray(crc);
		}
		
		return checkCode;
	}

	
	/**
	 * Low byte first: 0x01020304 becomes 04 03 02 01.
	 */
	public static byte[] integerToByteArray(int n) {
		byte b[] = new byte[4];
		
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (n & 0x00FF);
			n >>= 8;
		}
		
		return b;
	}
}
