/*
 * Checks that init stores the channel's answer and fills the cached files, and that pay refuses a
 * missing or server-disabled channel and bad arguments. Otherwise pay starts the payment screen
 * with its extras.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONArray;
import org.junit.Test;

public class InitTest extends PaymentTestBase {

	@Test
	public void initStoresTheChannelAnswerAndRefreshesTheCachedFiles() throws Exception {
		// The popMsg, consumerInfo, escrow points, blacklist and offline limits given here must
		// reappear in the settings, the common messages and the four cached files.
		server.setChannel("1001", channel(1, 0).put("popMsg", "首充双倍").put("consumerInfo", "客服电话 400-000"));
		server.setEscrows("1001", points(ESCROWS));
		server.blacklist = new JSONArray("[\"13800000000\"]");
		server.offlineLimits = new JSONArray("[{\"billingType\":\"cmccsms\",\"dayLimit\":500,\"monthLimit\":900}]");

		init(false);

		SharedPreferences setting = TPSharedPreferencesManager.getSetting(app);
		assertEquals("首充双倍", setting.getString(TotalPayManagerLegacy.NOTIFICATION_TEXT, null));
		// The default is true, so reading false means the value was written from the channel
		// answer.
		assertFalse(setting.getBoolean(TotalPayManagerLegacy.PAY_CHARGES_FIRST, true));
		assertEquals(1, setting.getInt("CHANNEL_STATE_1001", 0));
		assertEquals("客服电话 400-000", TPSharedPreferencesManager.getInstance(app).getCommonMsgs()
				.getString(TPSharedPreferencesManager.TP_MSG_COSTOM_SERVICE, null));
		waitForCached("offline-limit.conf", server.offlineLimits.toString());
		waitForCached("blacklist.conf", server.blacklist.toString());
		waitForCached("escrow.conf", server.escrows.get("1001").toString());
		waitForCached("channel.conf", server.channels.get("1001").toString());
		assertFalse(server.requests.stream().anyMatch(r -> r.contains("/payments/"))); // isUpdateBilling 1
	}

	@Test
	public void payIsRefusedWithoutAChannelOrForOneTheServerDisabled() throws Exception {
		// Without a channel id, pay throws rather than opening a screen.
		TotalPayManagerLegacy.init(game);
		assertThrows(UnavailablePaymentsException.class,
				() -> TotalPayManagerLegacy.pay(100, TotalPayManagerLegacy.TYPE_ALL, listener));

		TotalPayManagerLegacy.init(game, "1002", true, false);
		// Channel 1002 ends with state 2 stored, and pay is refused for it too.
		waitFor("channel state", () -> TPSharedPreferencesManager.getSetting(app).getInt("CHANNEL_STATE_1002", 0) == 2);
		assertThrows(UnavailablePaymentsException.class,
				() -> TotalPayManagerLegacy.pay(100, TotalPayManagerLegacy.TYPE_ALL, listener));
	}

	@Test
	public void payChecksPriceAndTypeThenStartsThePaymentScreen() throws Exception {
		init(false);
		// A price of 0 and an unknown type such as "card" are both rejected as illegal arguments.
		assertThrows(IllegalArgumentException.class,
				() -> TotalPayManagerLegacy.pay(0, TotalPayManagerLegacy.TYPE_ALL, listener));
		assertThrows(IllegalArgumentException.class, () -> TotalPayManagerLegacy.pay(100, "card", listener));

		TotalPayManagerLegacy.pay(300, "300金币", TotalPayManagerLegacy.TYPE_CHARGES, "购买", listener);
		// The screen is started from the game activity, with price, type, product and text passed
		// as extras.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(300, intent.getIntExtra("PRICE", 0));
		assertEquals("charges", intent.getStringExtra("TYPE"));
		assertEquals("300金币", intent.getStringExtra("PRODUCT"));
		assertEquals("购买", intent.getStringExtra("TEXT"));
		assertTrue(intent.getBooleanExtra("PAYCHARGESFIRST", false));
	}
}
