/*
 * Checks a U8 server for a newer game build and, when one is found, makes the player either
 * download it or quit. start() reads the channel ID and runs UpdateTask. Its background step makes
 * a signed GET request, and its UI-thread step parses the JSON reply in onResult. The server's
 * version is compared with the integer in the app's manifest metadata under versionKey. Only a
 * higher server version raises the dialog, which hands the package URL to DownloadAPK.
 */
package com.u8.sdk.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.EncryptUtils;
import com.u8.sdk.utils.U8HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameUpdate {

	private Activity activity;
	private static String versionKey = "GameVersion";	
	
	public GameUpdate(Activity activity){
		this.activity = activity;
	}
	
	public void start(){
		String channelID = U8SDK.getInstance().getSDKParams().getString("U8_Channel");
		
		UpdateTask task = new UpdateTask();
		task.execute(channelID);
	}
	
	/**
	 * For example, channel 12 and app key K sign the string channelID=12K; the query goes to the
	 * server URL's /user/getGameVersion path.
	 */
	private String getUpateMsg(String channelID){
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("channelID", channelID);
		String appKey = U8SDK.getInstance().getSDKParams().getString("U8_APPKEY");
		// sign = md5("channelID=" + channel + appKey)
		String orignal = "channelID=" + channelID + appKey;
		String md5Sign = EncryptUtils.md5(orignal);
		paramMap.put("sign", md5Sign);
		return U8HttpUtils.httpGet(U8SDK.getInstance().getSDKParams().getString("U8_SERVER_URL") + "/user/getGameVersion", paramMap);
	}
	
	/**
	 * Only state 1 with a non-blank packetPath and a server version above the local one shows the
	 * dialog. Every other reply does nothing, and a parse or missing-field error is logged and
	 * ignored.
	 */
	private void onResult(String rspMsg){
		try {
			JSONObject json = new JSONObject(rspMsg);
			int state = json.getInt("state");
			if(state == 1){
				JSONObject data = json.getJSONObject("data");
				final String packagePath = data.getString("packetPath");
				if(packagePath != null && packagePath.trim().length() > 0){
					int newVersion = data.getInt("version");
					int localVersion = getLocalVersion();
					if(localVersion < newVersion){
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage("发现必须更新版本，是否立即更新？");
						builder.setTitle("提示");
						// The positive button, labeled no, quits the app; the negative one,
						// labeled yes, starts the download; the dialog cannot be dismissed any
						// other way.
						builder.setPositiveButton("否", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								U8SDK.getInstance().getContext().finish();
								System.exit(0);
							}
						});
						builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								DownloadAPK downloadAPK = new DownloadAPK(activity, packagePath);
								downloadAPK.start();
							}
						});
						builder.setCancelable(false);
						builder.create().show();
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when the metadata key is absent or the lookup throws, so any server version above
	 * 0 then counts as newer.
	 */
	private int getLocalVersion(){
		int version = 0;
		try{
			PackageManager pm = activity.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			version = info.metaData.getInt(versionKey);
		}catch(Exception e){
			e.printStackTrace();
		}
		return version;
	}
	
	class UpdateTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... args) {
			// Runs the network request off the UI thread; the reply text reaches onPostExecute on
			// the UI thread.
			return getUpateMsg(args[0]);
		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected void onPostExecute(String result) {
			onResult(result);
		}
		
	}
}
