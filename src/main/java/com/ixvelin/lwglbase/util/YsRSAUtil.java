/*
 * Binds one native four-string method to a library loaded at class initialization.
 */
package com.ixvelin.lwglbase.util;

public class YsRSAUtil {

	public static native String EncrptCode(String code, String ppk_key, String password, String pw_type);
	static
	{
		System.loadLibrary("YsRSAUtil");
	}
}
