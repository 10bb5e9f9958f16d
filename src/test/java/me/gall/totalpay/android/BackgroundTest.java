/*
 * Checks work the SDK does outside a single payment. Pending billings and results stay in
 * preferences until the server accepts them. The connectivity receiver uploads them only once the
 * app's screen is gone. Cached files are refreshed at most three times unless forced, and are
 * replaced only by a newer server copy. The device log is copied to external storage. The helpers
 * read the two pending stores and count recorded server requests by prefix.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.UUID;

import me.gall.totalpay.android.persist.TPLogcat;
import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the SDK does beside the payment screens: sending what is pending, the back-online
 * receiver, refreshing the cached files, and copying the device log.
 */
public class BackgroundTest extends PaymentTestBase {

	private SharedPreferences billings() {
		return TPSharedPreferencesManager.getInstance(app).getBillings();
	}

	private SharedPreferences results() {
		return TPSharedPreferencesManager.getInstance(app).getPaymentResults();
	}

	/**
	 * Counts by prefix, so "POST /payserver/tpbilling" also matches requests to "POST
	 * /payserver/tpbilling/1".
	 */
	private long count(String request) {
		return server.requests.stream().filter(r -> r.startsWith(request)).count();
	}

	@Test
	public void pendingBillingsAndResultsAreKeptUntilTheServerTakesThem() throws Exception {
		server.setCharges("1001", points(CHARGES));
		init(false);
		TotalPayManagerLegacy.pay(100, "100金币", TotalPayManagerLegacy.TYPE_ALL, "购买", listener);
		PaymentActivity screen = startScreen(PaymentActivity.class);
		// With the server down, the payment still finishes on the device; only its uploads fail,
		// leaving entries behind.
		server.down = true;
		paySms("PAY 12");
		waitFor("the screen to finish", screen::isFinishing);
		waitFor("the failed update", () -> count("POST /payserver/tpbilling/1") == 1);

		TotalPayManagerLegacy.updateLocalBillingsAndResults(game);
		waitFor("the failed uploads", () -> count("POST /payserver/tpresult") == 1
				&& count("POST /payserver/tpbilling/1") == 2);
		// The pause lets any late write land before the stores are checked, so the counts of one
		// show nothing was dropped after the failed uploads.
		Thread.sleep(200);
		assertEquals(1, billings().getAll().size());
		assertEquals(1, results().getAll().size());

		server.down = false;
		TotalPayManagerLegacy.updateLocalBillingsAndResults(game);
		waitFor("the uploads", () -> billings().getAll().isEmpty() && results().getAll().isEmpty());
		// Once uploaded, the result carries the billing's order id and the paid point's id, 12.
		assertEquals("1:100", updates().get(0));
		assertEquals(server.lastBilling().getString("orderid"), server.results.get(0).getString("orderid"));
		assertEquals(12, server.results.get(0).getInt("fid"));
	}

	@Test
	public void backOnlineTheReceiverSendsWhatWasPaidOfflineUnlessTheAppRuns() throws Exception {
		init(false);
		disconnect();
		TotalPayManagerLegacy.pay(100, "100金币", TotalPayManagerLegacy.TYPE_ALL, "购买", listener);
		PaymentActivity screen = startScreen(PaymentActivity.class);
		paySms("TP 1"); // from the shipped totalpay.conf
		waitFor("the screen to finish", screen::isFinishing);
		reconnect();

		app.sendBroadcast(new Intent(NetworkStateChangeReceiverLegacy.CONNECTIVITY_CHANGE));
		// Nothing is uploaded while the payment screen is alive; the wait and idle give the
		// receiver time to act if it were going to.
		Thread.sleep(500);
		idle();
		assertEquals(0, count("POST /payserver/tpbilling"));

		screenController.destroy(); // the app stops running
		// Clearing the log means the counts below see only what this second broadcast caused.
		server.requests.clear();
		app.sendBroadcast(new Intent(NetworkStateChangeReceiverLegacy.CONNECTIVITY_CHANGE));
		waitFor("the uploads", () -> billings().getAll().isEmpty() && results().getAll().isEmpty());
		assertEquals(1, server.lastBilling().getInt("cliState"));
		assertEquals(100, server.lastBilling().getInt("paymentActAmt"));
		assertEquals(1, server.results.size());
		assertTrue(count("GET /payserver/channel/1001") >= 1);
		waitFor("the cache refresh", () -> count("GET /payserver/userLimitPay/") == 1);
	}

	@Test
	public void theCacheIsRefreshedThreeTimesADayUnlessForced() throws Exception {
		TotalPayManagerLegacy.setChannelId(app, "1001");
		TotalPayManagerLegacy.setTestMode(app, true);
		DataFileManager files = DataFileManager.getInstance(app);
		for (int i = 1; i <= 4; i++) {
			files.updateLocalCache("1001", false);
			// Expected counts run 1, 2, 3, 3: the fourth unforced call sends no requests.
			long expected = Math.min(i, 3);
			waitFor("refresh " + i, () -> count("GET /payserver/channel/1001") == expected
					&& count("GET /payserver/userLimitPay/") == expected && count("GET /payserver/blacklist") == expected
					&& count("GET /payserver/escrow/1001") == expected);
		}
		// Forcing skips the limit, taking the channel requests from 3 to 4.
		files.updateLocalCache("1001", true);
		waitFor("the forced refresh", () -> count("GET /payserver/channel/1001") == 4);
	}

	@Test
	public void aFileIsReplacedOnlyWhenTheServerHasANewerOne() throws Exception {
		TotalPayManagerLegacy.setTestMode(app, true);
		DataFileManager files = DataFileManager.getInstance(app);
		server.setCharges("1001", points(CHARGES));
		files.updateChargesPayments("1001");
		waitForCached("totalpay.conf", server.charges.get("1001").toString());
		long updated = files.getFileUpdateTimestamp("totalpay.conf");
		assertTrue(updated > 0);

		// Neither answer changes the stored file or its timestamp; the pause below lets both
		// finish first.
		files.updateChargesPayments("1001"); // 304: nothing newer
		files.updateChargesPayments("1009"); // 404: no such channel
		waitFor("both answers", () -> count("GET /payserver/payments/") == 3);
		Thread.sleep(200);
		assertEquals(updated, files.getFileUpdateTimestamp("totalpay.conf"));
		assertEquals(server.charges.get("1001").toString(), cached("totalpay.conf"));

		// The 5 ms wait makes the next timestamp differ from the first, so the greater-than check
		// can hold.
		Thread.sleep(5);
		// Keeps only the last point: from "[{a},{b}]" it builds "[{b}]", a change the server then
		// serves as newer.
		server.setCharges("1001", points("[" + CHARGES.substring(CHARGES.lastIndexOf('{'))));
		files.updateChargesPayments("1001");
		waitForCached("totalpay.conf", server.charges.get("1001").toString());
		assertTrue(files.getFileUpdateTimestamp("totalpay.conf") > updated);
	}

	@Test
	public void theDeviceLogIsCopiedToExternalStorageUntilStopped() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Environment.getExternalStorageDirectory(), "Totalpay/TPLogcat0.log");
		String line = "log line " + UUID.randomUUID();
		TPLogcat.getInstance().start();
		// The line is logged again on every poll, since copying may begin after the first write;
		// the random suffix keeps an older file from matching.
		waitFor("the line in the log file", () -> {
			TPLogger.d("BackgroundTest", line);
			return cached(log).contains(line);
		});

		TPLogcat.getInstance().stop();
		TPLogger.d("BackgroundTest", "one more line");
		// Polls until no thread carries the logger's name, showing that stop ends the copying
		// thread.
		waitFor("the logger to stop", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("TPLogcat-thread")));
	}

	/**
	 * Returns an empty string while the file can't be read, so a polling check stays false until
	 * the file exists.
	 */
	private static String cached(File file) {
		try {
			return UtilLegacy.consumeStream(new java.io.FileInputStream(file));
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
