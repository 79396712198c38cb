/*
 * Keeps one process-wide SDK object holding the game's activity and the settings read through it;
 * both getters give null until init has run.
 */
package com.u8.sdk;

import android.app.Activity;

public class U8SDK {

	private static U8SDK instance;
	private Activity context;
	private SDKParams sdkParams;

	private U8SDK(){
	}

	public static U8SDK getInstance(){
		if(instance == null){
			// Created lazily on the first call, with no locking.
			instance = new U8SDK();
		}
		return instance;
	}

	// Called by the game before new GameUpdate(activity).start()
	public void init(Activity context){
		this.context = context;
		// Each call replaces the activity and reloads the settings from it.
		this.sdkParams = new SDKParams(context);
	}

	public Activity getContext(){
		return this.context;
	}

	public SDKParams getSDKParams(){
		return this.sdkParams;
	}
}
