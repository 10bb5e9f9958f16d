/*
 * Sends the point's "content" parameter as a text to its "number" parameter, and turns the radio's
 * sent status into the payment result. Each pay registers a receiver for a fresh broadcast action,
 * then hands that action to the SMS manager as the sent intent. When the status arrives, the
 * result is saved through ChargesManager first and only then passed to the listener.
 */
package me.gall.totalpay.android.adapter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import java.util.concurrent.atomic.AtomicInteger;

import me.gall.totalpay.android.ChargesManager;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPLogger;

/**
 * Pays an "sms" point: sends the point's content to its number, billed by the carrier.
 */
public class SMSPaymentAdapter implements PaymentAdapter {

	private static final String ACTION_SMS_SENT = "me.gall.totalpay.android.SMS_SENT.";

	/** Makes each send's action its own, so one result reaches only its own receiver. */
	private static final AtomicInteger sends = new AtomicInteger();

	public void pay(final PaymentContext context, final PaymentDetail paymentDetail,
			final TotalPayManager.TotalPayListener listener) {
		Context ctx = context.getContext();
		// The counter suffix, e.g. ".1" then ".2", also keeps each PendingIntent separate: with
		// the same request code 0, intents with equal actions would share one.
		String action = ACTION_SMS_SENT + sends.incrementAndGet();
		UtilLegacy.registerReceiver(ctx, new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				int resultCode = getResultCode();
				TPLogger.d(UtilLegacy.getLogName(SMSPaymentAdapter.class), "SMS sent result:"
						+ resultCode + " FID[" + paymentDetail.getId() + "]");
				// Any other code counts as a failure and is kept in the message; for example, a
				// status of 1 yields a message ending in ":1".
				boolean sent = resultCode == Activity.RESULT_OK;
				String message = sent ? null : "短信发送失败:" + resultCode;
				ChargesManager.getInstance(c).savePaymentResult(context.getBilling(),
						paymentDetail, sent, message);
				if (sent) {
					listener.onSuccess(paymentDetail);
				} else {
					listener.onFail(message, paymentDetail);
				}
			}
		}, new IntentFilter(action));
		// setPackage limits the broadcast to this app, so only the receiver registered above gets
		// the status; no delivery intent is passed, so only the sent status is reported.
		PendingIntent sentIntent = PendingIntent.getBroadcast(ctx, 0,
				new Intent(action).setPackage(ctx.getPackageName()), 0);
		SmsManager.getDefault().sendTextMessage(paymentDetail.getParam("number"), null,
				paymentDetail.getParam("content"), sentIntent, null);
	}

	public boolean forceNetwork() {
		return false;
	}

	public int getPaymentType() {
		return 6;
	}

	public void onResult(Intent resultIntent) {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
