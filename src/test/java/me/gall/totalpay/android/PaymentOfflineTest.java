/*
 * Each test refreshes the cache online, drops the network and pays by SMS from the cached points.
 * It then checks which points were offered and the per-day and per-month totals kept in the pay
 * amount records. LIMITS allows the cmccsms type 1000 a day and 1500 a month, and record() seeds
 * those totals to push a payment over them.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Payments without a connection: points from the cached totalpay.conf, limits from
 * offline-limit.conf, both as the last refresh left them.
 */
public class PaymentOfflineTest extends PaymentTestBase {

	private static final String LIMITS = "[{\"billingType\":\"cmccsms\",\"dayLimit\":1000,\"monthLimit\":1500}]";

	/**
	 * Builds a repeatable or one-time sms point whose content is "PAY " plus its id, which is how
	 * the tests name it in paySms.
	 */
	private static String point(int id, int price, int carrier, boolean repeatable) {
		return "{\"id\":" + id + ",\"type\":\"sms\",\"price\":" + price + ",\"carrier\":" + carrier
				+ ",\"repeatable\":" + repeatable + ",\"number\":\"1066" + id + "\",\"content\":\"PAY " + id + "\"}";
	}

	/** Refreshes the cache from the server, then loses the network and pays. */
	private PaymentActivity payOffline(int isPopMsg, String charges, String escrows, int price) throws Exception {
		// isUpdateBilling is 0 here so totalpay.conf is fetched; the waits below have all three
		// files cached before the network goes.
		server.setChannel("1001", channel(isPopMsg, 0).put("isUpdateBilling", 0));
		server.setCharges("1001", points(charges));
		server.setEscrows("1001", points(escrows));
		server.offlineLimits = points(LIMITS);
		init(false);
		waitForCached("totalpay.conf", server.charges.get("1001").toString());
		waitForCached("offline-limit.conf", server.offlineLimits.toString());
		waitForCached("escrow.conf", server.escrows.get("1001").toString());
		disconnect();
		return pay(price);
	}

	private PaymentActivity pay(int price) {
		TotalPayManagerLegacy.pay(price, "金币", TotalPayManagerLegacy.TYPE_ALL, "购买金币", listener);
		return startScreen(PaymentActivity.class);
	}

	private static SharedPreferences records() {
		return TPSharedPreferencesManager.getPayAmountRecords(RuntimeEnvironment.getApplication());
	}

	/**
	 * Formats the date dayOffset days from now, e.g. -1 for yesterday.
	 */
	private static String today(int dayOffset, String format) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
		return new SimpleDateFormat(format).format(calendar.getTime());
	}

	/**
	 * The month is always the current one, so a record dated yesterday still counts toward the
	 * month but not the day.
	 */
	private static void record(String day, int dayPay, int monthPay) throws Exception {
		records().edit().putString("cmccsms", new JSONObject().put("day", day).put("dayPay", dayPay)
				.put("month", today(0, "yyyyMM")).put("monthPay", monthPay).toString()).commit();
	}

	@Test
	public void offlinePaysTheCarriersPointsPickedGreedilyAndAddsToTheTotals() throws Exception {
		String charges = "[" + point(21, 500, 1, true) + "," + point(22, 400, 2, true) + ","
				+ point(23, 400, 1, true) + "," + point(24, 300, 0, true) + "]";
		// Greedy pick for 800: 500 (point 21) leaves 300; both 400 points are too large, so 300
		// (point 24) brings it to 0.
		PaymentActivity screen = payOffline(0, charges, "[]", 800);

		paySms("PAY 21");
		paySms("PAY 24");
		waitFor("the screen to finish", screen::isFinishing);
		assertEquals(Arrays.asList("onSuccess 21", "onSuccess 24", "onComplete 800"), listener.calls);
		JSONObject totals = new JSONObject(records().getString("cmccsms", "{}"));
		assertEquals(800, totals.getInt("dayPay"));
		assertEquals(800, totals.getInt("monthPay"));
		JSONObject billing = new JSONObject((String) TPSharedPreferencesManager.getInstance(app)
				.getBillings().getAll().values().iterator().next());
		// The billing is kept locally with cliState 1 and isOffline "0".
		assertEquals(1, billing.getInt("cliState"));
		assertEquals("0", billing.getString("isOffline"));
	}

	@Test
	public void aNonRepeatablePointPaidOnceIsSkippedAfterwards() throws Exception {
		String charges = "[" + point(31, 100, 1, false) + "," + point(32, 100, 1, true) + "]";
		PaymentActivity first = payOffline(0, charges, "[]", 100);
		paySms("PAY 31");
		waitFor("the first payment", first::isFinishing);

		// The second payment of 100 offers point 32, since one-time point 31 was already paid.
		PaymentActivity second = pay(100);
		paySms("PAY 32");
		waitFor("the second payment", second::isFinishing);
		assertEquals(Arrays.asList("onSuccess 31", "onComplete 100", "onSuccess 32", "onComplete 100"), listener.calls);
	}

	@Test
	public void dayAndMonthLimitsRefusePointsAndANewDayStartsAgain() throws Exception {
		String charges = "[" + point(41, 200, 1, true) + "," + point(42, 100, 1, true) + "]";
		record(today(0, "yyyyMMdd"), 900, 900);
		PaymentActivity screen = payOffline(0, charges, "[]", 300);
		paySms("PAY 42"); // 900 + 200 is over the day limit of 1000
		waitFor("the partial payment", screen::isFinishing);
		// Only 100 of 300 is paid, and the day total stops at exactly 1000.
		assertTrue(listener.has("onComplete 100"));
		assertEquals(1000, new JSONObject(records().getString("cmccsms", "")).getInt("dayPay"));

		// Yesterday's day total resets while the month carries on: 1200 + 200 = 1400.
		record(today(-1, "yyyyMMdd"), 900, 1200);
		screen = pay(200);
		paySms("PAY 41"); // yesterday's total does not count
		waitFor("the next day's payment", screen::isFinishing);
		JSONObject totals = new JSONObject(records().getString("cmccsms", ""));
		assertEquals(today(0, "yyyyMMdd"), totals.getString("day"));
		assertEquals(200, totals.getInt("dayPay"));
		assertEquals(1400, totals.getInt("monthPay"));

		record(today(-1, "yyyyMMdd"), 0, 1450);
		screen = pay(100); // 1450 + 100 is over the month limit of 1500: nothing to pay offline
		// With nothing payable offline, the no-network dialog shows, and its right button cancels.
		View back = view(waitForDialog("无网络"), "tp_alert_right_btn");
		back.performClick();
		waitFor("the cancel", screen::isFinishing);
		assertTrue(listener.has("onCancel"));
	}

	@Test
	public void aLimitReachedBeforeAnythingIsPaidCancels() throws Exception {
		String charges = "[" + point(41, 200, 1, true) + "]";
		// isPopMsg 1 and the escrow point bring up the chooser, so the limit can change before any
		// point is paid.
		PaymentActivity screen = payOffline(1, charges, "[" + "{\"id\":101,\"type\":\"yeepaycp\"}" + "]", 200);
		waitFor("the chooser", () -> view(content(screen), "tp_list_content") != null);

		record(today(0, "yyyyMMdd"), 900, 900); // paid elsewhere while the chooser was open
		// Point 41 now makes 900 + 200 = 1100, over 1000, so choosing it cancels with a toast.
		shadowOf((ListView) view(content(screen), "tp_list_content")).performItemClick(0);
		waitFor("the cancel", screen::isFinishing);
		assertEquals(Arrays.asList("onCancel"), listener.calls);
		assertEquals("计费取消:计费取消，已达到离线计费上限", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLimitReachedAfterAPaidPointCompletesWithThePartialAmount() throws Exception {
		String charges = "[" + point(51, 300, 1, true) + "," + point(52, 300, 1, true) + "]";
		record(today(0, "yyyyMMdd"), 500, 500);
		PaymentActivity screen = payOffline(0, charges, "[]", 600);
		paySms("PAY 51"); // 800 + 300 is then over the day limit
		waitFor("the partial payment", screen::isFinishing);
		// Point 52 is then refused, so the payment completes with 300 of 600 and a success for 51
		// alone.
		assertEquals(Arrays.asList("onSuccess 51", "onComplete 300"), listener.calls);
	}
}
