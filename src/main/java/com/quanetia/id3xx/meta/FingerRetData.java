/*
 * Holds a single response byte that callers store and read back unchanged.
 */
package com.quanetia.id3xx.meta;

public class FingerRetData {
	byte response;
	
	public void setResponse(byte response) {
		this.response = response;
	}	
	
	public byte getResponse() {
		return this.response;
	}	
}
