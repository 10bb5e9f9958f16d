/*
 * A thin shell that forwards creation, new intents, activity results, back, pause, resume,
 * configuration changes and destroy to a PaymentActivityLegacy built in onCreate.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The payment screen that pay() starts; all its work is done by PaymentActivityLegacy.
 */
public class PaymentActivity extends Activity {

	private PaymentActivityLegacy legacy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		legacy = new PaymentActivityLegacy(this);
		legacy.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		legacy.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		legacy.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not finish the activity; PaymentActivityLegacy decides
		// what happens.
		legacy.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		legacy.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		legacy.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		legacy.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// The legacy object cleans up before super.onDestroy, while the activity is still alive.
		legacy.onDestroy();
		super.onDestroy();
	}
}
