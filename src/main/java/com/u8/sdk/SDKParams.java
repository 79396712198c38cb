/*
 * Reads the app's sdk_params.properties asset into a Properties table when constructed and answers
 * key lookups from that table.
 */
package com.u8.sdk;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

// The settings in the app's assets file sdk_params.properties
public class SDKParams {

	private Properties params = new Properties();

	public SDKParams(Context context){
		try{
			InputStream is = context.getAssets().open("sdk_params.properties");
			params.load(is);
			is.close();
		}catch(Exception e){
			// A missing or unreadable asset is only logged, so lookups then find nothing.
			e.printStackTrace();
		}
	}

	public String getString(String key){
		// Null for a key the file does not define.
		return params.getProperty(key);
	}
}
