// Stand-in for the game update server that GameUpdate asks, for tests and tries on this machine.
// Start: java stubs/UpdateServer.java PORT CHANNEL_ID APP_KEY VERSION APK_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String channelID = args[1], appKey = args[2], version = args[3];
		File apk = new File(args[4]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if(path.equals("/user/getGameVersion")){
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				String sign = md5("channelID=" + q.get("channelID") + appKey);
				String body = channelID.equals(q.get("channelID")) && sign.equals(q.get("sign"))
						? "{\"state\":1,\"data\":{\"version\":" + version + ",\"packetPath\":\"http://127.0.0.1:" + port + "/" + apk.getName() + "\"}}"
						: "{\"state\":0}";
				send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
			}else if(path.equals("/" + apk.getName())){
				send(ex, 200, Files.readAllBytes(apk.toPath()));
			}else{
				send(ex, 404, new byte[0]);
			}
		});
		server.start();
		System.out.println("UpdateServer listening on 127.0.0.1:" + port);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if(raw != null){
			for(String pair : raw.split("&")){
				int pos = pair.indexOf('=');
				if(pos > 0){
					map.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	static String md5(String txt) {
		try{
			byte[] digest = MessageDigest.getInstance("MD5").digest(txt.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		}catch(NoSuchAlgorithmException e){
			throw new IllegalStateException(e);
		}
	}

	static void send(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
