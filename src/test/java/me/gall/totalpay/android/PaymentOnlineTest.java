/*
 * Drives online payments end to end. Each test sets the in-memory BillingServer's points for
 * channel 1001 and runs init and pay through the SDK. It then plays the phone, taking each SMS the
 * SDK sends and reporting it sent or failed. Tests check the listener's calls in order and the
 * billing updates the server received, read as "cliState:paymentActAmt". The server offers the
 * charges points that fit the amount, in list order. With CHARGES a price of 300 gets PAY 11 (200)
 * then PAY 12 (100), and a price of 100 gets only PAY 12.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collection;

import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

public class PaymentOnlineTest extends PaymentTestBase {

	/**
	 * pay must run before startScreen, because startScreen takes the activity intent that pay left
	 * on the game Activity.
	 */
	private PaymentActivity pay(int price) throws Exception {
		TotalPayManagerLegacy.pay(price, "300金币", TotalPayManagerLegacy.TYPE_ALL, "购买300金币", listener);
		return startScreen(PaymentActivity.class);
	}

	@Test
	public void chargesFirstSendsEachPointBySmsAndReportsTheTotal() throws Exception {
		server.setCharges("1001", points(CHARGES));
		init(false);
		PaymentActivity screen = pay(300);

		// The second SMS is taken only after the first is reported sent, and it must come from the
		// second point, so the SDK sends one point at a time.
		ShadowSmsManager.TextSmsParams first = nextSms();
		assertEquals("10660001", first.getDestinationAddress());
		assertEquals("PAY 11", first.getText());
		sent(first, Activity.RESULT_OK);
		ShadowSmsManager.TextSmsParams second = nextSms();
		assertEquals("10660002", second.getDestinationAddress());
		sent(second, Activity.RESULT_OK);

		waitFor("the screen to finish", screen::isFinishing);
		// onComplete carries the sum of the paid points, 200 + 100 = 300.
		assertEquals(Arrays.asList("onSuccess 11", "onSuccess 12", "onComplete 300"), listener.calls);
		// The update may reach the server after the screen finishes, so it is polled rather than
		// read at once.
		waitFor("the billing update", () -> updates().contains("1:300"));
		Collection<?> results = TPSharedPreferencesManager.getInstance(app).getPaymentResults().getAll().values();
		// The first check expects one stored result per paid point, each tagged with the order id.
		// lastBilling is the billing this pay created, because the server numbers billings from 1
		// and this run made only one.
		assertEquals(2, results.size());
		for (Object result : results) {
			assertEquals(server.lastBilling().getString("orderid"), new JSONObject((String) result).getString("orderid"));
		}
	}

	@Test
	public void everyCarrierBilledPointTypeIsPaidBySms() throws Exception {
		// Builds five points of price 100 with ids 60 to 64 and numbers 10660000 to 10660004,
		// whose content is the type name, so paySms(type) checks which point each SMS belongs to.
		// For example, i = 2 gives
		// {"id":62,"type":"linkpay","price":100,"number":"10660002","content":"linkpay"}.
		StringBuilder charges = new StringBuilder("[");
		String[] types = { "vacsms", "mmsms", "linkpay", "cmbilling", "ctestore" };
		for (int i = 0; i < types.length; i++) {
			charges.append(i == 0 ? "" : ",").append("{\"id\":").append(60 + i).append(",\"type\":\"").append(types[i])
					.append("\",\"price\":100,\"number\":\"1066000").append(i).append("\",\"content\":\"").append(types[i]).append("\"}");
		}
		server.setCharges("1001", points(charges + "]"));
		init(false);
		// 500 is exactly the five prices, so the server offers every point, and each must be paid
		// by SMS in list order.
		PaymentActivity screen = pay(500);
		for (String type : types) {
			paySms(type);
		}
		waitFor("the screen to finish", screen::isFinishing);
		assertTrue(listener.has("onComplete 500"));
	}

	@Test
	public void aBillingTheServerCouldNotCreateCanBeRetried() throws Exception {
		server.setCharges("1001", points(CHARGES));
		init(false);
		// The server is down before pay, so the request that creates the billing gets 503 and no
		// point is offered.
		server.down = true;
		PaymentActivity screen = pay(100);
		View retry = waitForDialog("支付失败");
		String service = TPSharedPreferencesManager.getInstance(app).getCommonMsgs()
				.getString(TPSharedPreferencesManager.TP_MSG_COSTOM_SERVICE, "");
		// The expected body is the error line, a blank line, then the customer-service message
		// read from shared preferences, so the check holds whatever that message is.
		assertEquals("网络通讯错误\n\r\n" + service, text(retry, "tp_alert_content"));
		// Turning the phone shows the dialog again, still with one customer-service line.
		RuntimeEnvironment.setQualifiers("+land");
		screenController.configurationChange();
		retry = waitForDialog("支付失败");
		assertEquals("网络通讯错误\n\r\n" + service, text(retry, "tp_alert_content"));

		// The server is back before the left button is clicked, so the retried billing succeeds;
		// with a price of 100 only the 100 point, PAY 12, fits.
		server.down = false;
		view(retry, "tp_alert_left_btn").performClick();
		paySms("PAY 12");
		waitFor("the screen to finish", screen::isFinishing);
		assertEquals(Arrays.asList("onSuccess 12", "onComplete 100"), listener.calls);
	}

	@Test
	public void theChooserShowsTheOrderAndPaysChargesFromItsFirstRow() throws Exception {
		// Unlike the other tests, this channel has isPopMsg 1 and escrow points, and the screen
		// shows a chooser instead of sending an SMS at once.
		server.setChannel("1001", channel(1, 0));
		server.setCharges("1001", points(CHARGES));
		server.setEscrows("1001", points(ESCROWS));
		init(false);
		PaymentActivity screen = pay(300);

		waitFor("the chooser", () -> view(content(screen), "tp_list_content") != null);
		View main = content(screen);
		assertEquals("购买300金币", text(main, "tp_intro_msg"));
		assertEquals("300金币", text(main, "tp_intro_product"));
		// A price of 300 shows as 3元, so amounts are in hundredths of a yuan.
		assertEquals("3元", text(main, "tp_intro_price"));
		ListView rows = (ListView) view(main, "tp_list_content");
		// There are three rows. Row 0, with the CMCC icon, pays the charges, and row 1 is the
		// yeepaycp escrow; adapter items are drawable ids.
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals(UtilLegacy.getDrawableIdentifier(app, "tp_img_cmcc"), rows.getAdapter().getItem(0));
		assertEquals(UtilLegacy.getDrawableIdentifier(app, "tp_img_yeepaycp"), rows.getAdapter().getItem(1));

		shadowOf(rows).performItemClick(0);
		assertEquals("PAY 11", nextSms().getText());
	}

	@Test
	public void failedSmsTriesTheNextPointThenOffersRetryWhoseCancelFails() throws Exception {
		server.setCharges("1001", points(CHARGES));
		init(false);
		PaymentActivity screen = pay(300);

		// A generic failure on PAY 11 moves on to PAY 12 rather than ending the payment.
		sent(nextSms(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		ShadowSmsManager.TextSmsParams second = nextSms();
		assertEquals("PAY 12", second.getText());
		sent(second, SmsManager.RESULT_ERROR_GENERIC_FAILURE);

		// The right button declines the retry. The result is onFail with no onSuccess, and update
		// "4:0", since nothing was paid.
		View retry = waitForDialog("支付失败");
		view(retry, "tp_alert_right_btn").performClick();
		waitFor("the screen to finish", screen::isFinishing);
		assertEquals(Arrays.asList("onFail 短信发送失败:1"), listener.calls);
		waitFor("the billing update", () -> updates().contains("4:0"));
	}

	@Test
	public void aFailedPointAfterAPaidOneCompletesWithThePartialAmount() throws Exception {
		server.setCharges("1001", points(CHARGES));
		init(false);
		PaymentActivity screen = pay(300);

		// Here one point was paid, so the second point's failure ends with onComplete for the 200
		// paid, with no retry dialog and no onFail.
		sent(nextSms(), Activity.RESULT_OK);
		sent(nextSms(), SmsManager.RESULT_ERROR_NO_SERVICE);
		waitFor("the screen to finish", screen::isFinishing);
		assertEquals(Arrays.asList("onSuccess 11", "onComplete 200"), listener.calls);
		waitFor("the billing update", () -> updates().contains("1:200"));
	}

	@Test
	public void backPressedTwiceCancels() throws Exception {
		server.setCharges("1001", points(CHARGES));
		init(false);
		PaymentActivity screen = pay(300);
		// Waits until the first SMS is out, so both back presses reach a payment in progress. That
		// SMS is never reported.
		nextSms();

		// idle runs whatever the first press posted, so the checks after it see its full effect:
		// no listener call, and the screen stays open.
		screen.onBackPressed();
		idle();
		assertTrue(listener.calls.isEmpty());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		waitFor("the screen to finish", screen::isFinishing);
		assertEquals(Arrays.asList("onCancel"), listener.calls);
		waitFor("the billing update", () -> updates().contains("5:0"));
	}

	@Test
	public void aProxyClientPaysByRandomCodeAndForceUploadsTheResult() throws Exception {
		server.setCharges("1001", points(CHARGES));
		init(true);
		// 654321 reaches the server as the randomCode header on the billing request, which
		// BillingServer copies into the stored billing.
		TotalPayManagerLegacy.payByRandomCode(300, "300金币", "购买", null, listener, "654321");
		PaymentActivity screen = startScreen(PaymentActivity.class);

		sent(nextSms(), Activity.RESULT_OK);
		sent(nextSms(), Activity.RESULT_OK);
		waitFor("the screen to finish", screen::isFinishing);
		assertEquals(Arrays.asList("onSuccess 11", "onSuccess 12", "onComplete 300"), listener.calls);
		assertEquals("654321", server.lastBilling().getString("randomCode"));
		// The update is checked at once rather than polled, and it must be the only one. It is
		// already on the server when the screen finishes, unlike in the plain-client tests.
		assertEquals(Arrays.asList("1:300"), updates());
	}

	@Test
	public void aProxyClientWhoseUploadFailsGetsTheUploadFailedDialog() throws Exception {
		server.setCharges("1001", points(CHARGES));
		init(true);
		TotalPayManagerLegacy.payByRandomCode(300, "300金币", "购买", null, listener, "654321");
		PaymentActivity screen = startScreen(PaymentActivity.class);

		sent(nextSms(), Activity.RESULT_OK);
		ShadowSmsManager.TextSmsParams second = nextSms();
		// The server goes down only after the first SMS is reported, so the points were offered;
		// the upload that follows the second SMS gets 503.
		server.down = true;
		sent(second, Activity.RESULT_OK);
		View failed = waitForDialog("上传失败");
		view(failed, "tp_alert_right_btn").performClick();
		// The right button finishes the screen at once, with no waitFor needed.
		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("onSuccess 11", "onSuccess 12", "onFail 上传计费结果失败!"), listener.calls);
	}

	@Test
	public void aProxyClientCancellingWhileTheServerIsDownIsToldOnce() throws Exception {
		server.setCharges("1001", points(CHARGES));
		init(true);
		TotalPayManagerLegacy.payByRandomCode(300, "300金币", "购买", null, listener, "654321");
		PaymentActivity screen = startScreen(PaymentActivity.class);
		nextSms();

		server.down = true;
		screen.onBackPressed();
		screen.onBackPressed();
		waitFor("the cancel", () -> listener.has("onCancel"));
		// The sleep and idle give a second, late cancel report time to arrive, so the single entry
		// shows that onCancel came once.
		Thread.sleep(300);
		idle();
		assertEquals(Arrays.asList("onCancel"), listener.calls);
	}
}
