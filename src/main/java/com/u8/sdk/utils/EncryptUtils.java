package com.u8.sdk.utils;

import java.security.MessageDigest;

public class EncryptUtils {

	// MD5 of the UTF-8 bytes, as 32 lower-case hex digits
	public static String md5(String txt){
		try{
			byte[] digest = MessageDigest.getInstance("MD5").digest(txt.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for(byte b : digest){
				// %02x pads to two digits, so 0x0a gives 0a and the result is always 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}catch(Exception e){
			e.printStackTrace();
			// A null txt also ends here and gives null.
			return null;
		}
	}
}
