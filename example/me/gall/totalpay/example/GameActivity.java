/*
 * Runs once in onCreate: init() binds the SDK to the channel, then pay() starts the purchase, and
 * every later outcome reaches the anonymous listener, which only prints it. Any exception from
 * either call is caught and printed, so the game keeps running without payments.
 */
package me.gall.totalpay.example;

import android.app.Activity;
import android.os.Bundle;

import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.TotalPayManagerLegacy;

/**
 * A game's Activity doing the host's part: it sets the SDK up on channel 1001 in test mode, then
 * buys 300 gold for 3 yuan, printing each call its listener gets.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// init() has to come first; pay() throws UnavailablePaymentsException when no channel
			// id is set.
			TotalPayManagerLegacy.init(this, "1001", true);
			TotalPayManagerLegacy.pay(300, "300金币", TotalPayManagerLegacy.TYPE_ALL, "购买300金币",
					new TotalPayManager.TotalPayListener() {
						public void onSuccess(PaymentDetail paymentDetail) {
							System.out.println("listener: onSuccess point " + paymentDetail.getId()
									+ " (" + paymentDetail.getRemark() + ", " + paymentDetail.getPrice() + " cents)");
						}

						public void onFail(String message, PaymentDetail paymentDetail) {
							System.out.println("listener: onFail " + message);
						}

						public void onCancel() {
							System.out.println("listener: onCancel");
						}

						// price is the total in cents, so 300 here means the whole purchase went
						// through.
						public void onComplete(int price) {
							System.out.println("listener: onComplete " + price + " cents paid");
						}
					});
		} catch (Exception e) {
			System.out.println("game: payments unavailable: " + e);
		}
	}
}
