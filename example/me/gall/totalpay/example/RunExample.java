/*
 * Drives one purchase end to end under Robolectric: BillingServer plays the billing host, the SIM
 * operator is set, the game starts, and the PaymentActivity it launches is built by hand. The loop
 * then acts as the radio, confirming each sent SMS until the payment screen finishes or 30 seconds
 * pass.
 */
package me.gall.totalpay.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import me.gall.totalpay.android.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import standin.BillingServer;

/**
 * Starts the example game on a phone with a CMCC SIM, under Robolectric, against the stand-in
 * billing server; sends each payment SMS as the phone would, and prints what the game's
 * listener got.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		BillingServer server = new BillingServer().start();
		server.setChannel("1001", new JSONObject("{\"channelName\":\"example\",\"isUpdateBilling\":1,"
				+ "\"isMobileProxy\":0,\"isPopMsg\":0,\"popMsg\":\"\",\"consumerInfo\":\"\"}"));
		// The two points, 200 and 100 cents, add up to the 300 cents the game asks for.
		server.setCharges("1001", new JSONArray("["
				+ "{\"id\":11,\"type\":\"sms\",\"price\":200,\"remark\":\"200 gold\",\"number\":\"10660001\",\"content\":\"PAY 11\"},"
				+ "{\"id\":12,\"type\":\"sms\",\"price\":100,\"remark\":\"100 gold\",\"number\":\"10660001\",\"content\":\"PAY 12\"}]"));
		Context app = RuntimeEnvironment.getApplication();
		// Operator 46000 makes UtilLegacy.detectCarrier report CARRIER_CMCC.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");

		Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// setup() runs onCreate, so pay() has already asked for the payment screen; Robolectric
		// only records that start, so the intent is read back here.
		Intent screen = shadowOf(game).getNextStartedActivity();
		System.out.println("game: started " + screen.getComponent().getShortClassName());
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, screen).setup().get();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		for (long end = System.currentTimeMillis() + 30000; !payment.isFinishing()
				&& System.currentTimeMillis() < end;) {
			// Runs tasks posted to the main looper, such as Handler posts from SDK threads.
			shadowOf(Looper.getMainLooper()).idle();
			ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
			if (sent != null) {
				// Cleared so the same message is not reported twice on the next pass.
				sms.clearLastSentTextMessageParams();
				System.out.println("phone: SMS \"" + sent.getText() + "\" sent to " + sent.getDestinationAddress());
				// Fires the SMS's sent PendingIntent with RESULT_OK, as the radio would after a
				// good send.
				sent.getSentIntent().send(Activity.RESULT_OK);
			}
			Thread.sleep(50);
		}
		// Lets background threads finish talking to the server before its updates are read.
		Thread.sleep(500);
		System.out.println("billing server: billing updates " + server.updates);
		server.stop();
	}
}
