/*
 * A thin shell that hands onCreate, onResume, the back key and onDestroy to a
 * MobileProxyActivityLegacy built over it.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The mobile proxy screen that pay() starts; all its work is done by MobileProxyActivityLegacy.
 */
public class MobileProxyActivity extends Activity {

	private MobileProxyActivityLegacy legacy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		legacy = new MobileProxyActivityLegacy(this);
		legacy.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		legacy.onResume();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is always consumed here, so the activity does not finish on its own; the legacy
		// object decides.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			legacy.onKeyUp(keyCode, event);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		legacy.onDestroy();
		super.onDestroy();
	}
}
