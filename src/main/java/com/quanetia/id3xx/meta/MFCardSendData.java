package com.quanetia.id3xx.meta;

/**
 * Builds a reader command frame: AA BB, station id, cmd, a big-endian data length (0: these
 * commands carry no data) and an XOR checksum over station id through the length.
 */
public class MFCardSendData {
	byte stationid;
	byte cmd;

	public void setStationid(byte stationid) {
		this.stationid = stationid;
	}

	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}

	public int getPacketLen() {
		// 2 : AA BB, 1 : station id, 1 : cmd, 2 : length, 1 : checksum
		return 2 + 1 + 1 + 2 + 1;
	}

	public boolean Packet(byte buffer[]) {
		if (buffer == null || buffer.length < getPacketLen()) {
			System.out.println("MFCardSendData Packet fail, buffer length not enough, length="
					+ getPacketLen());
			return false;
		}

		buffer[0] = (byte)0xAA;
		buffer[1] = (byte)0xBB;
		buffer[2] = stationid;
		buffer[3] = cmd;
		buffer[4] = 0;
		buffer[5] = 0;
		buffer[6] = (byte)(stationid ^ cmd);

		return true;
	}
}
