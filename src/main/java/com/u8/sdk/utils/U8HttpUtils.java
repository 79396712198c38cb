/*
 * Sends a blocking HTTP GET with the parameters URL-encoded into the query string and returns the
 * whole response body decoded as UTF-8.
 */
package com.u8.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class U8HttpUtils {

	// GET url?k=v&...; the response body, or null when the request fails
	public static String httpGet(String url, Map<String, String> params){
		try{
			StringBuilder sb = new StringBuilder(url);
			// The first pair follows "?" and later ones "&", e.g. {channelID=10, sign=ab} gives
			// url?channelID=10&sign=ab; an empty map leaves the URL as given. Only values are
			// encoded, not keys.
			String sep = "?";
			for(Map.Entry<String, String> entry : params.entrySet()){
				sb.append(sep).append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				sep = "&";
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
			// Only the connect wait is bounded, at 5 seconds; no read timeout is set here.
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			// HttpURLConnection throws here for a 4xx or 5xx status, so such replies also end in
			// null.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while((len = is.read(buffer)) != -1){
				os.write(buffer, 0, len);
			}
			is.close();
			conn.disconnect();
			return os.toString("UTF-8");
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
