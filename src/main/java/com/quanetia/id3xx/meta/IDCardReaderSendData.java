/*
 * Builds a request frame: AA AA AA 96 69, a big-endian length, cmd, para, optional data and an XOR
 * checksum. getPacketLen() gives the buffer size packet() needs.
 */
package com.quanetia.id3xx.meta;

public class IDCardReaderSendData {
	byte len1;
	byte len2;
	byte cmd;
	byte para;
	byte checksum;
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
	
	public void setData(byte data[]) {
		if (data != null && data.length > 0) {			
			this.data = new byte[data.length];
			
			System.arraycopy(data, 0, this.data, 0, data.length);
		}
	}
	
	public int getPacketLen() {
		int len = 0;
		
		if (data != null && data.length > 0) {
			len += data.length;
		}
		
		len += (5 + 2 + 1 + 1 + 1);
		
		System.out.println("IDCardReader SendData getPacketLen length =" + len);
		return len;
	}


	public boolean packet(byte buffer[]) {
		// Reset so repeated packet() calls don't fold in the previous checksum.
		this.checksum = 0;
		
		int len = 0;
		
		if (data != null && data.length > 0) {
			len += data.length;
		}
		// Length counts cmd, para and checksum plus data; for example 2 data bytes give 5, a
		// 12-byte frame.
		len += 3;
		
		len1 = (byte)((len & 0xFF00) >> 8);
		len2 = (byte)(len & 0x00FF);

		// XOR covers the length, cmd, para and data but not the five header bytes.
		checksum ^= len1;
		checksum ^= len2;
		checksum ^= cmd;
		checksum ^= para;
		
		if (data != null && data.length > 0) {
			for(int i = 0; i < data.length; i++) {
				checksum ^= data[i];
			}
		}
		
		// len1, len2 and checksum are already updated even when this check fails.
		if (buffer == null || buffer.length < (5 + 2 + len)) {
			System.out.println("IDCardReaderSendData unPacket fail, buffer length not enough, length="
					+ (5 + 2 + len));
			return false;
		}
		
		int pos = 0;

		buffer[pos] = (byte)0xaa;
		pos ++;
		buffer[pos] = (byte)0xaa;
		pos ++;
		buffer[pos] = (byte)0xaa;
		pos ++;
		buffer[pos] = (byte)0x96;
		pos ++;
		buffer[pos] = (byte)0x69;
		pos ++;
		
		buffer[pos] = len1;
		pos ++;
		buffer[pos] = len2;
		pos ++;
		
		buffer[pos] = cmd;
        pos ++;
        buffer[pos] = para;
        pos ++;
        if (data != null && data.length > 0) {
        	System.arraycopy(data, 0, buffer, pos, data.length);
        	pos += data.length;
        }
        buffer[pos] = checksum;
        
		return true;
	}
}
