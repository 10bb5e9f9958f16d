/*
 * Persists payment outcomes in two preference stores from TPSharedPreferencesManager.
 * savePaymentResult writes one JSON result per point under a unique key and records non-repeatable
 * points once paid, and isPaymentConsumed reads those records to block a second purchase.
 * uploadRemainPaymentResults later posts each stored result to the billing host's tpresult
 * endpoint and drops the ones accepted, so results are kept until they are delivered.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the results of charges points until the billing server has them, and the
 * non-repeatable points already paid.
 */
public class ChargesManager {

	private static ChargesManager chargesManager;
	private Context context;

	/**
	 * Not synchronized; each call swaps in the caller's context, so later calls use whichever
	 * context came last.
	 */
	public static ChargesManager getInstance(Context context) {
		if (chargesManager == null) {
			chargesManager = new ChargesManager();
		}
		chargesManager.context = context;
		return chargesManager;
	}

	private ChargesManager() {
	}

	/**
	 * @return true for a non-repeatable point that has been paid already
	 */
	public boolean isPaymentConsumed(PaymentDetail paymentDetail) {
		// Repeatable points are never consumed. A point with id 11 and repeatable false counts as
		// consumed once key "11" is in the records.
		return !paymentDetail.isRepeatable()
				&& TPSharedPreferencesManager.getInstance(context).getPaymentRecords()
						.contains(String.valueOf(paymentDetail.getId()));
	}

	/**
	 * Stores the result of one point under the billing's orderid, and records a paid
	 * non-repeatable point as consumed.
	 */
	public void savePaymentResult(JSONObject billing, PaymentDetail paymentDetail,
			boolean success, String message) {
		TPSharedPreferencesManager manager = TPSharedPreferencesManager.getInstance(context);
		try {
			JSONObject result = new JSONObject();
			result.put("orderid", billing.getString("orderid"));
			result.put("fid", paymentDetail.getId());
			result.put("type", paymentDetail.getType());
			result.put("price", paymentDetail.getPrice());
			result.put("success", success);
			result.put("message", message);
			result.put("createtime", System.currentTimeMillis());
			// The key is orderid-id-nanoTime, e.g. "A1-11-<nanos>", so two results for the same
			// order and point never overwrite each other.
			manager.getPaymentResults().edit()
					.putString(billing.getString("orderid") + "-" + paymentDetail.getId()
							+ "-" + System.nanoTime(), result.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only successes of non-repeatable points are recorded, keyed by id with the time paid;
		// this runs even when the result above could not be built.
		if (success && !paymentDetail.isRepeatable()) {
			manager.getPaymentRecords().edit()
					.putLong(String.valueOf(paymentDetail.getId()), System.currentTimeMillis())
					.commit();
		}
	}

	/**
	 * Sends each stored result to the billing server, removing those it accepted.
	 */
	public void uploadRemainPaymentResults(Context context) {
		// Does blocking network I/O, one POST per stored result, so call it off the main thread;
		// it uses the context passed in, not the one the singleton holds.
		SharedPreferences results = TPSharedPreferencesManager.getInstance(context)
				.getPaymentResults();
		Map<String, ?> all = results.getAll();
		TPLogger.d(UtilLegacy.getLogName(getClass()), "Remain results:" + all.size());
		for (Map.Entry<String, ?> entry : all.entrySet()) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(BillingManager.getBillingHost(context) + "tpresult");
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.addRequestProperty("content-type", "application/json");
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(String.valueOf(entry.getValue()).getBytes("utf-8"));
				os.close();
				int responseCode = conn.getResponseCode();
				TPLogger.d(UtilLegacy.getLogName(getClass()), "ResponseCode:" + responseCode);
				// Only 200 or 201 removes the entry; any other code or an exception leaves it for
				// the next call, and the loop goes on to the rest.
				if (responseCode == 200 || responseCode == 201) {
					results.edit().remove(entry.getKey()).commit();
				}
			} catch (Exception e) {
				TPLogger.d(UtilLegacy.getLogName(getClass()), "Upload fail:" + e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
