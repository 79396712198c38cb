package com.u8.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.u8.sdk.U8SDK;
import com.u8.sdk.analytics.GameUpdate;

// A game's main activity: init the SDK, then check for an update
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init comes first, so sdk_params.properties is loaded before the update check starts.
		U8SDK.getInstance().init(this);
		new GameUpdate(this).start();
	}
}
