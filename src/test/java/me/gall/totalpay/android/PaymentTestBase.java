/*
 * Supplies every payment test's fixture and helpers. Before each test a fresh BillingServer is
 * started as the JVM's HTTP proxy, channel 1001 is configured, and a plain game Activity is set
 * up; after each test UtilLegacy.finishTask runs and the server stops. The SDK's work ends on the
 * main looper, so tests poll with waitFor, which idles the looper between checks, instead of
 * reading results directly. The SMS helpers play the phone: nextSms takes the last SMS sent, and
 * sent fires its sent PendingIntent with a result code. Recorder keeps the listener's calls in
 * order.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import standin.BillingServer;

/**
 * A game's side of the SDK: the stand-in billing server with channel 1001, a phone with a CMCC
 * SIM, and the game's Activity that calls init() and pay().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PaymentTestBase {

	/**
	 * Two SMS points on carrier 1 that total 300. Point 11 costs 200 and sends PAY 11 to 10660001;
	 * point 12 costs 100 and sends PAY 12 to 10660002, and the server offers them in this order.
	 */
	static final String CHARGES = "[{\"id\":11,\"type\":\"sms\",\"price\":200,\"remark\":\"200 gold\",\"carrier\":1,"
			+ "\"number\":\"10660001\",\"content\":\"PAY 11\"},{\"id\":12,\"type\":\"sms\",\"price\":100,"
			+ "\"remark\":\"100 gold\",\"carrier\":1,\"number\":\"10660002\",\"content\":\"PAY 12\"}]";
	/**
	 * Two escrow points at price 0. The yeepaycp point names merchant 10001 with the same key that
	 * startGame registers, so it passes the card gateway's merchant check.
	 */
	static final String ESCROWS = "[{\"id\":101,\"type\":\"yeepaycp\",\"price\":0,\"MerId\":\"10001\","
			+ "\"MerKey\":\"merchant-key-10001\"},{\"id\":102,\"type\":\"alipayws\",\"price\":0}]";

	protected Application app;
	protected BillingServer server;
	protected Activity game;
	/**
	 * JUnit builds a new instance for each test, so each test starts with an empty recorder.
	 */
	protected final Recorder listener = new Recorder();
	/**
	 * startScreen keeps this so a test can drive the screen's lifecycle, as the retry test does
	 * with a configuration change.
	 */
	protected ActivityController<? extends Activity> screenController;

	@Before
	public void startGame() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// start binds a free loopback port and sets http.proxyHost and http.proxyPort, so the
		// SDK's HTTP requests reach this server whatever host they name.
		server = new BillingServer().start();
		// The default channel has no pop message and no mobile proxy; a test replaces it before
		// init when it needs another.
		server.setChannel("1001", channel(0, 0));
		server.merchants.put("10001", "merchant-key-10001");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
		// setup takes the Activity through create, start and resume, so init gets a live Activity
		// and startScreen can read the intents it starts.
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		UtilLegacy.finishTask();
		// stop(0) closes the server without waiting for exchanges in progress.
		server.stop();
	}

	static JSONObject channel(int isPopMsg, int isMobileProxy) throws Exception {
		return new JSONObject().put("channelName", "test").put("isUpdateBilling", 1)
				.put("isMobileProxy", isMobileProxy).put("isPopMsg", isPopMsg).put("popMsg", "")
				.put("consumerInfo", "");
	}

	/** init() on channel 1001 in test mode, then waits for its channel check. */
	protected void init(boolean mobileProxyClient) throws Exception {
		TotalPayManagerLegacy.init(game, "1001", true, mobileProxyClient);
		// Returns only once mPopMsgChecked is true, so pay never starts before init's channel
		// check; after 20 seconds the test fails.
		waitFor("channel check", () -> TotalPayManagerLegacy.mPopMsgChecked);
	}

	private NetworkInfo network;

	protected void disconnect() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the active network so reconnect can restore it; calling reconnect without an
		// earlier disconnect sets the active network to null.
		network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	protected void reconnect() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
	}

	/** Starts the screen that pay() asked for, as the system would. */
	protected <T extends Activity> T startScreen(Class<T> screen) {
		// getNextStartedActivity removes the intent from the game's queue, so each started screen
		// is taken only once.
		Intent intent = shadowOf(game).getNextStartedActivity();
		screenController = Robolectric.buildActivity(screen, intent).setup();
		return screen.cast(screenController.get());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the SDK's tasks work. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Polls for up to 20 seconds, idling the main looper before each check so that work posted
		// from the SDK's threads gets run, then sleeps 20 ms between checks.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The app's cached copy of a file, "" while there is none. */
	protected String cached(String name) {
		try {
			// A missing file makes openFileInput throw, which becomes ""; an empty file also reads
			// as "", so the two cannot be told apart.
			return UtilLegacy.consumeStream(app.openFileInput(name));
		} catch (IOException e) {
			return "";
		}
	}

	protected void waitForCached(String name, String content) {
		waitFor("cached " + name, () -> cached(name).equals(content));
	}

	/** The next SMS the SDK sent. */
	protected static ShadowSmsManager.TextSmsParams nextSms() {
		// The shadow keeps only the last SMS sent and is cleared after reading, so the next call
		// waits for a new one. If the SDK sends two between calls, the first is lost.
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor("an SMS", () -> sms.getLastSentTextMessageParams() != null);
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		sms.clearLastSentTextMessageParams();
		return sent;
	}

	/** The phone reports the SMS sent with this result code. */
	protected static void sent(ShadowSmsManager.TextSmsParams sms, int resultCode) throws Exception {
		// Firing the sent PendingIntent with this code gives the SDK's receiver the result a real
		// send would report; idle then runs that receiver before the test continues.
		sms.getSentIntent().send(resultCode);
		idle();
	}

	/** Takes the next SMS, checks its content and reports it sent. */
	protected static void paySms(String content) throws Exception {
		ShadowSmsManager.TextSmsParams sms = nextSms();
		assertEquals(content, sms.getText());
		sent(sms, Activity.RESULT_OK);
	}

	/** The content of the TPAlertDialog with this title, once it shows. */
	protected static View waitForDialog(String title) {
		// The latest dialog must be showing and carry this title, so a dismissed dialog, or one
		// with another title, keeps the wait going.
		waitFor("dialog " + title, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && title.equals(text(ShadowDialog
						.getLatestDialog().getWindow().getDecorView(), "tp_alert_title")));
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	protected static View content(Activity screen) {
		return screen.getWindow().getDecorView();
	}

	protected static View view(View parent, String name) {
		return parent.findViewById(UtilLegacy.getViewIdentifier(RuntimeEnvironment.getApplication(), name));
	}

	protected static String text(View parent, String name) {
		View view = view(parent, name);
		// Gives null when the view is absent; a view that is not a TextView throws
		// ClassCastException.
		return view == null ? null : String.valueOf(((android.widget.TextView) view).getText());
	}

	/** The billing updates the server received, as "cliState:paymentActAmt". */
	protected List<String> updates() {
		List<String> states = new ArrayList<String>();
		for (JSONObject update : server.updates) {
			// optInt turns a missing field into 0, so {"cliState":1,"paymentActAmt":300} gives
			// "1:300", and an update with no amount gives "1:0".
			states.add(update.optInt("cliState") + ":" + update.optInt("paymentActAmt"));
		}
		return states;
	}

	protected static JSONArray points(String json) throws Exception {
		return new JSONArray(json);
	}

	/** The game's listener, recording each call. */
	static class Recorder implements TotalPayManager.TotalPayListener {
		/**
		 * A synchronized list, so the test thread's reads are guarded while the SDK's callbacks
		 * add to it; entries keep call order, which the tests compare exactly.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		public void onSuccess(PaymentDetail paymentDetail) {
			// Records the paid point's id, so point 11 gives "onSuccess 11".
			calls.add("onSuccess " + paymentDetail.getId());
		}

		public void onFail(String message, PaymentDetail paymentDetail) {
			// Records only the message; the payment detail is dropped.
			calls.add("onFail " + message);
		}

		public void onCancel() {
			calls.add("onCancel");
		}

		public void onComplete(int price) {
			calls.add("onComplete " + price);
		}

		boolean has(String call) {
			return calls.contains(call);
		}
	}
}
