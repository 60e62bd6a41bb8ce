package com.quanetia.id3xx.meta;

/**
 * Parses a reader reply frame: AA BB, station id, cmd, a big-endian length of the status byte and
 * the data, the status (0 on success), the data and an XOR checksum over station id through data.
 */
public class MFCardRetData {
	byte status;
	byte data[];

	/**
	 * The smallest frame is 8 bytes: header 6, status 1, checksum 1.
	 */
	public final static int min_len = (6 + 1 + 1);

	public byte getStatus() {
		return status;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Returns the full frame size, which is 7 plus the length field, or 0 for a bad header.
	 */
	public int PreGetLen(byte buffer[]) {
		if (buffer == null || buffer.length < 6
				|| buffer[0] != (byte)0xAA
				|| buffer[1] != (byte)0xBB) {
			System.out.println("invalid MF buffer");
			return 0;
		}

		return ((buffer[4] << 8) & 0xFF00) + (buffer[5] & 0xFF) + 6 + 1;
	}

	public boolean UnPacket(byte buffer[]) {
		int framelen = PreGetLen(buffer);
		if (framelen < min_len || framelen > buffer.length) {
			return false;
		}

		byte checksum = 0;
		for (int i = 2; i < framelen - 1; i++) {
			checksum ^= buffer[i];
		}
		if (checksum != buffer[framelen - 1]) {
			System.out.println("MF checksum error");
			return false;
		}

		status = buffer[6];
		data = new byte[framelen - min_len];
		System.arraycopy(buffer, 7, data, 0, data.length);

		return true;
	}
}
