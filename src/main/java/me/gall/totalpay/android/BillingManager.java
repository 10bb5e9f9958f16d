/*
 * Builds, signs, sends and stores billing records for a payment server as JSON over HTTP.
 * createRequestJson fills a record with device and app data and a temporary local orderid.
 * createBillingRequest posts it to get a server id and orderid, and requestBillingOrderId posts a
 * request-state update on a background thread. updateBillingClientState saves the record in shared
 * preferences keyed by orderid, uploads its state on a background thread and deletes the saved
 * copy once the upload succeeds; uploadRemainBillings resends whatever is still saved. Every
 * request carries an Auth header from signRequest, and all callers share the single instance from
 * getInstance.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.gall.totalpay.android.adapter.PaymentAdapter;
import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

	/**
	 * Codes sent as cliState: requestBillingOrderId always sends 6, and 1 needs a positive paid
	 * amount in updateBillingClientState.
	 */
	public static final int BILLING_STATE_START = 0;
	public static final int BILLING_STATE_COMPLETE = 1;
	public static final int BILLING_STATE_REQUEST_FAIL = 2;
	public static final int BILLING_STATE_SIGN_FAIL = 3;
	public static final int BILLING_STATE_PAY_FAIL = 4;
	public static final int BILLING_STATE_CANCEL = 5;
	public static final int BILLING_STATE_REQUEST = 6;

	private Context context;
	/**
	 * Created on first use. getInstance replaces its context on every call, and background threads
	 * read the field when they run, so they use the latest caller's context.
	 */
	private static BillingManager billingManager;

	private static final String HOST_PRODUCTION = "http://billing.example/payserver/";

	private static final String HOST_TEST = "http://billing-test.example/payserver/";

	/**
	 * Extra key/value pairs merged into the body that requestBillingOrderId posts. The map is
	 * created lazily and kept for all later requests; this class never clears it.
	 */
	private Map<String, String> billingProperties;
	
	public static BillingManager getInstance(Context context) {
		if (billingManager == null) {
			billingManager = new BillingManager(context);
		}
		billingManager.context = context;
		return billingManager;
	}

	/**
	 * These static readers throw JSONException when the key is missing or holds the wrong type.
	 */
	public static int getBillingId(JSONObject billing) throws JSONException {
		return billing.getInt("id");
	}

	public static String getBillingProductName(JSONObject billing) throws JSONException {
		return billing.getString("productname");
	}

	public static String getBillingProductType(JSONObject billing) throws JSONException {
		return billing.getString("producttype");
	}
	
	/**
	 * A later value for the same key replaces the earlier one.
	 */
	public void addBillingProperty(String key, String value) {
		if (billingProperties == null) {
			billingProperties = new HashMap<String, String>();
		}
		billingProperties.put(key, value);
	}
	
	private BillingManager(Context context) {
		this.context = context;
	}

	public JSONObject createBillingRequest(JSONObject billing) throws Exception {
		return createBillingRequest(billing, "");
	}

	/**
	 * Runs on the calling thread. It posts the whole record to tpbilling and accepts only status
	 * 201. It then writes the server id and orderid into the caller's billing object and returns
	 * the parsed response. A response without orderid throws, and the connection is closed in
	 * every case.
	 */
	public JSONObject createBillingRequest(JSONObject billing, String randomCode) throws Exception {
		HttpURLConnection conn = null;
		JSONObject resp = null;
		try {
			URL url = new URL(getBillingHost(context) + "tpbilling");

			TPLogger.d(UtilLegacy.getLogName(getClass()), "CREATE:" + url.toString());
			conn = (HttpURLConnection) url.openConnection();
			conn.addRequestProperty("content-type", "application/json");
			conn.addRequestProperty("version", "3.1.0");
			String auth = BillingManager.getInstance(context).signRequest(
					billing);
			conn.addRequestProperty("Auth", auth);
			TPLogger.d(UtilLegacy.getLogName(BillingManager.class), "auth:"
					+ auth);

			// A null randomCode is sent as an empty header value.
			conn.addRequestProperty("randomCode", randomCode == null ? ""
					: randomCode);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			OutputStream os = conn.getOutputStream();
			TPLogger.d(UtilLegacy.getLogName(getClass()), "CONTENT:" + billing.toString());

			os.write(billing.toString().getBytes("utf-8"));
			os.flush();
			os.close();

			conn.connect();
			int responseCode = conn.getResponseCode();
			TPLogger.d(UtilLegacy.getLogName(getClass()), "ResponseCode:" + responseCode);
			// Even 200 counts as failure here; only a created response (201) is accepted.
			if (responseCode != 201) {
				throw new IllegalArgumentException("responseCode:" + responseCode);
			}
			String content = UtilLegacy.consumeStream(conn.getInputStream());

			resp = new JSONObject(content);
			billing.put("id", resp.getInt("id"));

			if (resp.has("orderid")) {
				TPLogger.d(UtilLegacy.getLogName(BillingManager.class),
						"tpbilling get orderId:" + resp.get("orderid"));
				billing.put("id", resp.getInt("id"));
				billing.put("orderid", resp.get("orderid"));
			} else {
				throw new IllegalArgumentException(
						"Do not have orderid in tpbilling response!");
			}

		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return resp;
	}

	/**
	 * Stores the whole record as a JSON string keyed by its orderid, with a synchronous commit, so
	 * saving the same orderid again overwrites the earlier copy. A record without orderid is only
	 * logged and nothing is saved.
	 */
	public void saveBilling(JSONObject billing) {
		try {
			TPSharedPreferencesManager
					.getInstance(context)
					.getBillings()
					.edit()
					.putString(billing.getString("orderid"), billing.toString())
					.commit();
			TPLogger.d(UtilLegacy.getLogName(getClass()),
					"Save billing "+ billing.getString("orderid")+" at first.");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A random UUID with a fixed prefix marks an orderid made on the device until the server
	 * returns its own.
	 */
	private String createLocalBillingOrderId() {
		return "tplocal-" + UUID.randomUUID().toString();
	}

	/**
	 * Deletes the saved copy under the record's current orderid, and only if such a key exists.
	 * Any failure is printed and ignored.
	 */
	private void removeBilling(JSONObject billing) {
		try {
			String orderid = billing.getString("orderid");
			TPLogger.d(UtilLegacy.getLogName(getClass()), "Remove billing by orderid:"+orderid);
			if (TPSharedPreferencesManager
					.getInstance(context)
					.getBillings()
					.contains(orderid)) {
				TPSharedPreferencesManager.getInstance(context).getBillings()
						.edit().remove(orderid).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateBillingClientState(JSONObject billing) {
		updateBillingClientState(billing, null);
	}

	/**
	 * The record is saved before anything is sent, so an upload that fails, or never starts
	 * because there is no network, leaves it for uploadRemainBillings. When offline, only
	 * onNetworkError is reported.
	 */
	public void updateBillingClientState(
			final JSONObject billing,
			final PaymentActivityLegacy.MobileProxyListener mobileProxyListener) {
		saveBilling(billing);
		if (UtilLegacy.isConnectedOrConnecting(context)) {
			UtilLegacy.executeTask(new Thread() {
				public void run() {
					HttpURLConnection conn = null;

					try {

						URL url;
						JSONObject content;
						// A positive id means the server already has the record: only four state
						// fields go to tpbilling/{id}, for example tpbilling/42. Otherwise the
						// full record is sent to tpbilling to be created.
						if (billing.has("id") && billing.getInt("id") > 0) {
							url = new URL(getBillingHost(context)
									+ "tpbilling/"
									+ billing.getInt("id"));
							TPLogger.d(
									UtilLegacy.getLogName(BillingManager.class),
									"UPDATE:" + url.toString());
							content = new JSONObject();
							int cliState = billing.getInt("cliState");
							content.put("paymenttype", billing.getInt("paymenttype"));
							content.put("paymentActAmt", billing.getInt("paymentActAmt"));
							content.put("cliState", cliState);
							content.put("orderid", billing.getString("orderid"));
						} else {
							url = new URL(getBillingHost(context)
									+ "tpbilling");
							TPLogger.d(
									UtilLegacy.getLogName(BillingManager.class),
									"CREATE:" + url.toString());
							content = billing;
						}
						conn = (HttpURLConnection) url.openConnection();
						TPLogger.d(
								UtilLegacy.getLogName(BillingManager.class),
								"CONTENT:" + content.toString());
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						conn.addRequestProperty("content-type",
								"application/json");
						// The signature is always computed from the full record, even when the
						// body is the four-field subset, so the record must still hold every field
						// signRequest reads.
						conn.addRequestProperty("Auth", signRequest(billing));
						conn.setDoOutput(true);

						OutputStream os = conn.getOutputStream();
						os.write(content.toString().getBytes("utf-8"));
						os.flush();
						os.close();

						conn.connect();
						int responseCode = conn.getResponseCode();
						TPLogger.d(UtilLegacy.getLogName(BillingManager.class),
								"ResponseCode:" + responseCode);

						// 200 means the update was accepted. 201 means a record was created, and
						// its new id is copied into billing. Both report success and then delete
						// the saved copy.
						if (responseCode == 200 || responseCode == 201) {
							if (responseCode == 201) {
								JSONObject response = new JSONObject(
										UtilLegacy.consumeStream(conn
												.getInputStream()));
								billing.put("id", response.getInt("id"));
								TPLogger.d(
										UtilLegacy.getLogName(BillingManager.class),
										"It is a newly-created billing."
												+ billing.getInt("id"));
							}
							TPLogger.d(UtilLegacy.getLogName(BillingManager.class), "Result is uploaded.");
							if (mobileProxyListener != null) {
								mobileProxyListener.onBillingUpdateSuccess();
							}
							removeBilling(billing);
						} else {
							throw new Exception("Not valid response:"
									+ responseCode);
						}

					} catch (Exception e) {
						if (mobileProxyListener != null) {
							mobileProxyListener.onBillingUpdateFailed();
						}
						TPLogger.d(UtilLegacy.getLogName(getClass()), "Upload fail:" + e);
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}

				}
			});
		} else {
			if (mobileProxyListener != null) {
				mobileProxyListener.onNetworkError();
			}

			TPLogger.d(UtilLegacy.getLogName(getClass()), "Network disable.");

		}
	}


	/**
	 * These overloads fill in defaults: amount 0 and remark null.
	 */
	public void updateBillingClientState(JSONObject billing, int cliState, int amount) {
		updateBillingClientState( billing, cliState, amount, null);
	}

	public void updateBillingClientState(JSONObject billing, int cliState) {
		updateBillingClientState( billing, cliState, 0, null);
	}

	public void updateBillingClientState(JSONObject billing, int cliState, String remark) {
		updateBillingClientState( billing, cliState, 0, remark);
	}

	public void updateBillingClientState(JSONObject billing, int cliState, int amount, String remark) {
		updateBillingClientState( billing, cliState, amount, remark, null);
	}

	/**
	 * Needs paymenttype and orderid on the record; these checks throw to the caller before
	 * anything is saved. It then writes cliState, paymentActAmt and an optional failRemark,
	 * overwriting earlier values, and hands off to the upload method.
	 */
	public void updateBillingClientState(JSONObject billing, int cliState,
			int amount, String remark,
			PaymentActivityLegacy.MobileProxyListener mobileProxyListener) {
		TPLogger.d(UtilLegacy.getLogName(getClass()), "updateBillingClientState:billing:" + billing.toString());
		if (cliState <= 0 && cliState >= 6) {
			throw new IllegalStateException("cliState could not be " + cliState);
		}
		if (!billing.has("paymenttype")) {
			throw new IllegalArgumentException("paymenttype has not be setting.");
		}
		if (!billing.has("orderid")) {
			throw new IllegalArgumentException("orderid has not be setting.");
		}
		// For example, cliState 1 with amount 0 throws instead of reporting a completed payment
		// with no amount.
		if (cliState == BILLING_STATE_COMPLETE && amount <= 0) {
			throw new IllegalArgumentException("paymentActAmt could not be " + amount);
		}
		try {
			billing.put("cliState", cliState);
			billing.put("paymentActAmt", amount); //if did not set PaymentActAmt, 0 is set.
			if (remark != null) {
				billing.put("failRemark", remark);
			}
			updateBillingClientState(billing, mobileProxyListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins fourteen fields in a fixed order with ":::" between them, so the server has to build
	 * the same string in the same order. A missing field throws JSONException, so records should
	 * come from createRequestJson. The string is hashed with MD5 into lowercase hex, and that hex
	 * plus a fixed suffix is hashed again; the result is 32 hex characters.
	 */
	public String signRequest(JSONObject request) throws JSONException,
			NoSuchAlgorithmException, UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		sb.append(request.getInt("paymentamt"));
		sb.append(":::");
		sb.append(request.getInt("cid"));
		sb.append(":::");
		sb.append(request.getString("uid"));
		sb.append(":::");
		sb.append(request.getString("imsi"));
		sb.append(":::");
		sb.append(request.getString("merOrderId"));
		sb.append(":::");
		sb.append(request.getString("sign"));
		sb.append(":::");
		sb.append(request.getString("app"));
		sb.append(":::");
		sb.append(request.getString("iccid"));
		sb.append(":::");
		sb.append(request.getString("imei"));
		sb.append(":::");
		sb.append(request.getString("mac"));
		sb.append(":::");
		sb.append(request.getString("phonenumber"));
		sb.append(":::");
		sb.append(request.getString("osVersion"));
		sb.append(":::");
		sb.append(request.getString("brand"));
		sb.append(":::");
		sb.append(request.getString("model"));

		String src = sb.toString();

		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		messageDigest.reset();
		messageDigest.update(src.getBytes("UTF-8"));
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			// Pads single-digit values, for example byte 0x0a gives "a", written as "0a", so every
			// byte adds exactly two characters.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		String dest = md5StrBuff.toString();

		// Second round: the suffix is appended to the first hex digest, not to the raw field
		// string.
		StringBuffer salted = new StringBuffer();
		salted.append(dest);
		salted.append("totalpay");

		src = salted.toString();
		messageDigest.reset();
		messageDigest.update(src.getBytes("UTF-8"));
		byteArray = messageDigest.digest();
		md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}

		return md5StrBuff.toString();
	}

	/**
	 * The same record as createRequestJson, with isProxy set to true.
	 */
	public JSONObject createProxyRequest(int amt, String channelId,
			String productName, String producttype, String mer_orderId) {
		JSONObject billing = createRequestJson(amt, channelId, productName, producttype, mer_orderId);
		try {
			billing.put("isProxy", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return billing;
	}


	/**
	 * getAll is cast on the assumption that every saved value is a JSON string. Each entry goes
	 * back through updateBillingClientState, which saves it again and starts its own upload
	 * thread; entries that cannot be parsed are skipped with a printed stack trace.
	 */
	public void uploadRemainBillings() {
		Map<String,String> billings = (Map<String, String>) TPSharedPreferencesManager
				.getInstance(context).getBillings().getAll();

		TPLogger.d(UtilLegacy.getLogName(getClass()), "Remain:" + billings.size());
		for (String orderid:billings.keySet()) {
			try {
				JSONObject billing = new JSONObject(billings.get(orderid));
				updateBillingClientState(billing);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Checked failures are only printed, and the partly filled record is still returned. A field
	 * left out then shows up later as a JSONException in signRequest. A channelId that is not a
	 * number throws NumberFormatException, which is not caught here.
	 */
	public JSONObject createRequestJson(int amt, String channelId,
			String productName, String productType, String mer_orderId) {
		JSONObject billing = new JSONObject();
		try {
			billing.put("randomCode", "");
			billing.put("paymentamt", amt);
			billing.put("productname", productName);
			billing.put("producttype", productType);
			billing.put("uid", UtilLegacy.getDeviceUniqueID(context));
			billing.put("cid", Integer.parseInt(channelId));
			billing.put("app", context.getPackageName());
			billing.put("sign", UtilLegacy.gainSignature(context));
			billing.put("iccid", UtilLegacy.getDeviceICCID(context));
			billing.put("imei", UtilLegacy.getDeviceIMEI(context));
			billing.put("mac", UtilLegacy.getMacAddress(context));
			billing.put("imsi", UtilLegacy.getDeviceIMSI(context));
			billing.put("phonenumber", UtilLegacy.getDevicePhonenumber(context));
			billing.put("osVersion", UtilLegacy.getOSVersion());
			billing.put("brand", Build.MANUFACTURER);
			billing.put("model", Build.MODEL);
			billing.put("merOrderId", mer_orderId == null ? "" : mer_orderId);
			billing.put("createtime", System.currentTimeMillis());
			// This local orderid lasts until createBillingRequest or requestBillingOrderId
			// replaces it with one from the server.
			String tempOrderId = createLocalBillingOrderId();
			TPLogger.d(UtilLegacy.getLogName(getClass()), "tempOrderId:" + tempOrderId);
			billing.put("orderid", tempOrderId);

			String network;

			// Wi-Fi is checked first. A mobile connection is labelled with its network info, or
			// "unknown" when that is null; with no connection the label is "none".
			if (UtilLegacy.isWifiConnect(context)) {
				network = "wifi";
			} else {
				if (UtilLegacy.isMobileConnect(context)) {
					network = UtilLegacy.getDataConnectionNetworkInfo(context);

					if (network == null) {
						network = "unknown";
					}

				} else {
					network = "none";
				}
			}

			billing.put("network", network);

			// Read from the app manifest's meta-data. When it is absent, the appid field is left
			// out and an error is logged.
			String appid = UtilLegacy.getManifestMetaValue(context, "TB_APP_ID");
			
			if (appid != null) {
				billing.put("appid", appid);
			} else {
				TPLogger.e(UtilLegacy.getLogName(getClass()), "appid is null");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TPLogger.d(UtilLegacy.getLogName(getClass()), billing.toString());
		return billing;
	}

	/**
	 * Everything runs on a background thread, and billingListener is called there without a null
	 * check. If the record has no id or id 0, it is first created with createBillingRequest. It
	 * then posts paymenttype, cliState 6 and billingProperties to tpbilling/{id}, needs status
	 * 200, and replaces orderid with the one in the response. Any failure, including one during
	 * creation, goes to requestBillingError.
	 */
	public void requestBillingOrderId(
			final PaymentDetail paymentDetail,
			final PaymentAdapter.RequestBillingListener billingListener, final JSONObject billing ) {
		TPLogger.d(UtilLegacy.getLogName(getClass()), "requestBillingOrderId");

		UtilLegacy.executeTask(new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					if (!billing.has("id") || (billing.has("id") && billing.getInt("id") == 0)) {
						createBillingRequest(billing);
					}

					URL url = new URL(getBillingHost(context)
							+ "tpbilling/"
							+ BillingManager.getBillingId(billing));
					TPLogger.d(UtilLegacy.getLogName(getClass()),
							"REQUEST:" + url);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.addRequestProperty("content-type", "application/json");
					conn.addRequestProperty("Auth", BillingManager
							.getInstance(context).signRequest(billing));
					conn.setDoOutput(true);
					conn.setConnectTimeout(10000);
					JSONObject postContent = new JSONObject();
					postContent.put("paymenttype", billing.getInt("paymenttype"));
					postContent.put("cliState", BILLING_STATE_REQUEST);
					// These entries are added after paymenttype and cliState, so a property with
					// the same key replaces those values.
					if (billingProperties != null) {
						for (String key : billingProperties.keySet()) {
							postContent.put(key, billingProperties.get(key));
						}
					}
					OutputStream os = conn.getOutputStream();
					os.write(postContent.toString().getBytes("utf-8"));
					os.flush();
					os.close();
					TPLogger.d(UtilLegacy.getLogName(getClass()),
							"DATA:" + postContent.toString());
					conn.connect();
					int responseCode = conn.getResponseCode();

					TPLogger.d(UtilLegacy.getLogName(getClass()),
							"RESPONSE:" + responseCode);

					if (responseCode == 200) {
						String content = UtilLegacy.consumeStream(conn
								.getInputStream());
						JSONObject resp = new JSONObject(content);
						billing.put("orderid", resp.getString("orderid"));
						billingListener.requestBillingComplete(billing);
					} else {
						throw new Exception("ResponseCode:" + responseCode);
					}
				} catch (Exception e) {
					billingListener.requestBillingError(e);

				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			};
		});

	}

	/**
	 * Checked on every request, so changing test mode affects all later calls, including uploads
	 * already queued.
	 */
	public static String getBillingHost(Context context) {
		return TotalPayManagerLegacy.isTestMode(context) ? HOST_TEST : HOST_PRODUCTION;
	}

}
