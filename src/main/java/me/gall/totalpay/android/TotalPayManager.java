/*
 * Only holds TotalPayListener, the callbacks through which one pay() call reports each point's
 * success or failure, a cancel, and the total paid.
 */
package me.gall.totalpay.android;

public final class TotalPayManager {

	/**
	 * Receives the results of a payment started by TotalPayManagerLegacy.pay().
	 */
	public interface TotalPayListener {

		public void onSuccess(PaymentDetail paymentDetail);

		public void onFail(String message, PaymentDetail paymentDetail);

		public void onCancel();

		/**
		 * @param price the amount paid in all, in cents
		 */
		public void onComplete(int price);
	}
}
