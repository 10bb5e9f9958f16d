/*
 * Empty onPause and onResume let subclasses override only what they use, as AlipayWSPaymentAdapter
 * does with onResume.
 */
package me.gall.totalpay.android.adapter;

/**
 * An escrow payment: the order id is asked from the billing server before paying.
 */
public abstract class EscrowPaymentAdapter implements PaymentAdapter,
		PaymentAdapter.RequestBillingListener {

	public void onPause() {
	}

	public void onResume() {
	}
}
