/*
 * Downloads an APK from a URL into a file at the external storage root, then hands it to the
 * system installer and ends the app. start() first resolves the target file through makeApkFile
 * and stores it in the shared file field. The background DownloadTask writes to that field's file
 * and installApk later reads it, so start() must run before either. The copy's Boolean result
 * returns to the UI thread, which either launches installation or shows a non-cancelable dialog
 * that closes the app.
 */
package com.u8.sdk.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.u8.sdk.U8SDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadAPK {

	private String packagePath;
	private File file;
	private Activity activity;
	
	/**
	 * The path is the download URL; its last segment also names the local file.
	 */
	public DownloadAPK(Activity activity, String path){
		this.activity = activity;
		this.packagePath = path;
	}

	public void start() {
		file = makeApkFile(packagePath);
		// A null file means the target could not be created, so no download is attempted and
		// quitting is the only way out.
		if(file == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("创建下载失败，请卸载之后重新安装！");
			builder.setTitle("提示");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Finishes the activity held by the SDK, which need not be the one passed in,
					// then kills the process.
					U8SDK.getInstance().getContext().finish();
					System.exit(0);
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		}
		else{
			DownloadTask task = new DownloadTask();
			task.execute();
		}
	}
	
	@SuppressLint("DefaultLocale")
	class DownloadTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				URL url = new URL(packagePath);
				// HTTPS and plain HTTP take the same steps; only the connection type differs.
				if(url.getProtocol().toLowerCase().equals("https")){
					HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
					// The five-second limit covers connecting only; no read timeout is set.
					urlConnection.setConnectTimeout(5000);
					urlConnection.setRequestMethod("GET");
					int rspCode = urlConnection.getResponseCode();
					if(rspCode == HttpURLConnection.HTTP_OK){
						InputStream is = urlConnection.getInputStream();
						FileOutputStream os = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len = 0;
						// Copies in 1024-byte chunks until read returns -1 at end of stream; an
						// existing file is overwritten from the start.
						while((len = is.read(buffer)) != -1 ){
							os.write(buffer, 0, len);
						}
						
						urlConnection.disconnect();
						is.close();
						os.close();
						return true;
					}
				}
				else{
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(5000);
					urlConnection.setRequestMethod("GET");
					int rspCode = urlConnection.getResponseCode();
					if(rspCode == HttpURLConnection.HTTP_OK){
						InputStream is = urlConnection.getInputStream();
						FileOutputStream os = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len = 0;
						while((len = is.read(buffer)) != -1 ){
							os.write(buffer, 0, len);
						}
						
						urlConnection.disconnect();
						is.close();
						os.close();
						return true;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
			
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// Runs on the UI thread, so dialogs and the installer can be started here.
			if(result == true){
				installApk();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("创建下载失败，请卸载之后重新安装！");
				builder.setTitle("提示");
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						U8SDK.getInstance().getContext().finish();
						System.exit(0);
					}
				});
				builder.setCancelable(false);
				builder.create().show();
			}
		}
	}
	
	/**
	 * Opens the file with the package-archive MIME type so the system installer handles it, then
	 * finishes the activity and exits the process.
	 */
	private void installApk(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.activity.startActivity(intent);
		activity.finish();
		System.exit(0);
    }
	
	// Target file in external storage, named after the last path segment of the URL
	private File makeApkFile(String url){
    	File apkFile = null;
    	int pos = url.lastIndexOf("/");
    	String apkName = url.substring(pos + 1, url.length());
    	File file = new File(Environment.getExternalStorageDirectory() + "/" + apkName);
    	if(!file.exists()){
    		try{
	    		if(file.createNewFile()){
	    			apkFile = file;
	    		}
    		} catch (IOException e) {    			
    			e.printStackTrace();
    		}
    	}
    	else{
    		apkFile = file;
    	}
    	return apkFile;
    }
}
