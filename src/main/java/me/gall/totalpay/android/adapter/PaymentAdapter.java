/*
 * Declares what each payment type supplies: a pay call that reports through the given listener,
 * whether it needs the network, a type number, and hooks through which the payment screen forwards
 * results, pause and resume. The nested listener receives the billing once the server has given it
 * an order id.
 */
package me.gall.totalpay.android.adapter;

import android.content.Intent;

import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;

import org.json.JSONObject;

/**
 * Pays one point of one payment type and reports it to the listener.
 */
public interface PaymentAdapter {

	public void pay(PaymentContext context, PaymentDetail paymentDetail,
			TotalPayManager.TotalPayListener listener);

	/**
	 * @return true when the payment can't be made without a network
	 */
	public boolean forceNetwork();

	public int getPaymentType();

	/**
	 * Takes the intent or activity result that the payment screen received.
	 */
	public void onResult(Intent resultIntent);

	public void onPause();

	public void onResume();

	/**
	 * Told when the billing server has given the billing its order id.
	 */
	public interface RequestBillingListener {

		public void requestBillingComplete(JSONObject billing) throws Exception;

		public void requestBillingError(Exception e);
	}
}
