/*
 * Sets up a payment runtime around one host Activity and then starts a payment screen for each
 * purchase request. The init methods store the activity and a main-thread Handler in static
 * fields, check that required resources and assets exist, and read a proxy flag from the channel
 * config asset. When the device is online, init queues background work. That work asks the billing
 * server for the channel's status and settings, refreshes local caches and uploads leftover
 * billings. pay later reads the channel state, the proxy flags and the stored preferences that
 * this work leaves behind. Because pay uses the stored activity, init must run first.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;
import me.gall.totalpay.android.ui.TPProgressDialog;

import org.json.JSONObject;

public final class TotalPayManagerLegacy {

	public static final int CARRIER_UNKNOWN = 0;

	public static final int CARRIER_CMCC = 1;

	public static final int CARRIER_UNICOM = 2;

	public static final int CARRIER_TELECOM = 3;

	/**
	 * Preference key that detectCIdStatus fills from the server's popMsg; when it is set, pay
	 * shows that text instead of the caller's message.
	 */
	public static final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";
	/**
	 * Used both as a manifest meta-data name and as a preference key, and the manifest value takes
	 * priority (see isTestMode).
	 */
	private static final String TEST_MODE = "TP_TEST_MODE";
	/**
	 * Like TEST_MODE, this works as both a manifest meta-data name and a preference key.
	 */
	private static final String TP_CHANNEL_ID = "TP_CHANNEL_ID";
	static final String TP_BLACKLIST_DISABLE = "TP_BLACKLIST_DISABLE";
	/**
	 * The only payment types pay accepts; a null type becomes TYPE_ALL and any other string
	 * throws.
	 */
	public static final String TYPE_ALL = "all";
	public static final String TYPE_CHARGES = "charges";
	public static final String TYPE_ESCROW = "escrow";
	/**
	 * init resets this to false, and it becomes true only after the server answers 200 with
	 * settings that parse fully.
	 */
	public static boolean mPopMsgChecked = false;
	/**
	 * Comes first from the channel config asset at init and is then overwritten by the server
	 * response; pay reads whichever value came last.
	 */
	private static boolean isMobileProxy = false;
	/**
	 * Only the four-argument init sets this; init(Activity) does not reset it, so a value from an
	 * earlier call stays in effect.
	 */
	private static boolean isMobileProxyClient = false;
	
	public static void disableBlacklist(Context context) {
		TPSharedPreferencesManager.getSetting(context).edit()
				.putBoolean(TP_BLACKLIST_DISABLE, true).commit();
	}

	/**
	 * Get channel id of totalpay based on meta-data in AndroidManifest.xml,
	 * falling back to the one stored in shared preferences.
	 * 
	 * @param context
	 * @return null if channel id has not been setup yet.
	 */
	public static String getChannelId(Context context) {
		// The meta value is read with default 0 and turned into a string, so "0" stands for no
		// manifest value; any other value, e.g. 1024 giving "1024", is returned without looking at
		// preferences.
		String cid = String.valueOf(UtilLegacy.getManifestMetaIntValue(context,
				TP_CHANNEL_ID, 0));
		if (cid == null || cid.equals("0")) {
			// from SharedPreference
			if (TPSharedPreferencesManager.getSetting(context).contains(
					TP_CHANNEL_ID))
				cid = TPSharedPreferencesManager.getSetting(context).getString(
						TP_CHANNEL_ID, null);
			else {
				TPLogger.e(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
						TP_CHANNEL_ID + " has not been setup yet.");
				// A null result makes pay throw UnavailablePaymentsException.
				cid = null;
			}
		}
		return cid;
	}

	/**
	 * The stored id is used only when the manifest gives none.
	 */
	public static void setChannelId(Context context, String channelId) {
		TPSharedPreferencesManager.getSetting(context).edit()
				.putString(TP_CHANNEL_ID, channelId).commit();
	}

	/**
	 * The key is named NOTIFICATION_ENABLE but holds the pay-charges-first flag: detectCIdStatus
	 * writes true when the server's isPopMsg is 0, and pay defaults to true when it has never been
	 * written.
	 */
	static final String PAY_CHARGES_FIRST = "NOTIFICATION_ENABLE";

	/**
	 * Activity from the most recent init; getChannelId, pay and the progress dialog all use it.
	 */
	private static Activity context;

	private static TotalPayManager.TotalPayListener listener;

	/**
	 * getMetaInfo reads parameters from this and returns "" while it is null.
	 */
	private static PaymentDetail currentPayment;

	/**
	 * Channel states; the server check stores them per channel under "CHANNEL_STATE_" plus the
	 * channel id.
	 */
	private static final int INIT = 0;
	private static final int ENABLE = 1;
	private static final int DISABLE = 2;
	private static final int NOT_CONNECTED = 3;
	/**
	 * Taken from the server response, and 0 when the field is absent.
	 */
	private static int isUpdateBilling = 0;
	/**
	 * Volatile because the background status check writes it and pay reads it on the caller's
	 * thread.
	 */
	private static volatile int channelState = INIT;

	public static void init(final Activity activity) throws Exception {
		mPopMsgChecked = false;
		isMobileProxy = false;
		context = activity;
		// Bound to the main looper, so dialog requests sent from background threads are shown on
		// the UI thread.
		mHandler = new Handler(activity.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLE_SHOW_PROCESS:
					// Created lazily, once per init, because init sets the field back to null.
					if (progressDialog == null) {
						progressDialog = new TPProgressDialog(context);
						progressDialog.setCancelable(false);
					}
					progressDialog.setMessage(msg.obj == null ? "请稍候"
							: (String) msg.obj);
					progressDialog.show();
					break;
				case HANDLE_DISMISS_PROCESS:
					if (progressDialog != null)
						progressDialog.dismiss();
					break;
				}
				return false;
			}
		});
		// Clearing the field makes the next show request build a dialog for the newly stored
		// activity rather than reuse an old one.
		progressDialog = null;
		// Plugins are copied before validateRuntime checks assets, and validateRuntime confirms
		// the channel config exists before initMobileProxy reads it; if validation throws, init
		// stops there.
		DataFileManager.getInstance(context).copyExistBillingPlugins();
		// detect device carrier
		UtilLegacy.detectCarrier(activity);
		validateRuntime(activity);// assets
		initByCarrier();
		initMobileProxy();

		// When offline, no status check runs, so channelState stays INIT and pay falls back to the
		// stored state.
		if (UtilLegacy.isConnectedOrConnecting(activity)) {
			UtilLegacy.executeTask(new Runnable() {
				@Override
				public void run() {
					String cid = getChannelId(activity);
					// detectCIdStatus queues its own task, so this call returns without waiting
					// for the status check.
					detectCIdStatus(activity, cid);// fetch channel status
					DataFileManager.getInstance(activity).updateLocalCache(cid,
							true);// refresh payments
					// Proxy clients skip uploading leftover billings and payment results.
					if (!isMobileProxyClient) {
						BillingManager.getInstance(activity)
								.uploadRemainBillings();
						ChargesManager.getInstance(activity)
								.uploadRemainPaymentResults(activity);
					}
				}
			});
		}
	}
	
	/**
	 * The same upload step that init queues, run without re-initialising; it does nothing when
	 * offline.
	 */
	public static void updateLocalBillingsAndResults(final Activity activity) {
		if (UtilLegacy.isConnectedOrConnecting(activity)) {
			UtilLegacy.executeTask(new Runnable() {
				@Override
				public void run() {
					BillingManager.getInstance(activity)
							.uploadRemainBillings();
					ChargesManager.getInstance(activity)
							.uploadRemainPaymentResults(activity);
				}
			});
		}
	}

	private static void initMobileProxy() {
		TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "initMobileProxy");
		// If the asset cannot be read or lacks the key, the exception is only printed and
		// isMobileProxy keeps the false set by init.
		InputStream is = DataFileManager.getInstance(context).openFile(
				DataFileManager.CHANNEL_CONF_FILE);
		try {
			JSONObject jsonObject = new JSONObject(UtilLegacy.consumeStream(is));
			isMobileProxy = jsonObject.getInt("isMobileProxy")==1;
			TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "isMobileProxy:" + isMobileProxy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id and test mode are persisted first so that getChannelId and isTestMode see them during
	 * init, unless the manifest overrides them.
	 */
	public static void init(Activity activity, String channelId,
			boolean testMode) throws Exception {
		setChannelId(activity, channelId);
		setTestMode(activity, testMode);
		init(activity);
	}

	/**
	 * The flag is set before delegating because init's background task reads it.
	 */
	public static void init(Activity activity, String channelId,
			boolean testMode, boolean isMobileProxyClient) throws Exception {
		TotalPayManagerLegacy.isMobileProxyClient = isMobileProxyClient;
		init(activity, channelId, testMode);
	}

	private static void initByCarrier() {
	}

	/**
	 * Looks up the named drawable, layout and string resources, then opens each required asset
	 * only to test that it exists and closes it at once; a null stream becomes a
	 * FileNotFoundException.
	 */
	private static void validateRuntime(final Context context)
			throws Exception {
		try {
			// drawable
			UtilLegacy.getDrawableIdentifier(context, "tp_img_top");
			TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "Drawable ready.");
			// layout
			UtilLegacy.getLayoutIdentifier(context, "tp_layout_multipay");
			UtilLegacy.getLayoutIdentifier(context, "alipay_product_item");
			UtilLegacy.getLayoutIdentifier(context, "alipay_title_320_480");

			UtilLegacy.getLayoutIdentifier(context, "tp_yeepaycp_main");
			TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "Layout ready.");
			// strings
			UtilLegacy.getStringIdentifier(context, "tp_label_titlebar");
			UtilLegacy.getStringIdentifier(context, "confirm_install");
			TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "String ready.");
			// assets plugin check
			InputStream is = DataFileManager.getInstance(context).openFile(
					DataFileManager.CHARGES_CONF_FILE);
			if (is == null)
				throw new FileNotFoundException(DataFileManager.CHARGES_CONF_FILE
						+ " is not found in assets.");
			is.close();
			is = DataFileManager.getInstance(context).openFile(DataFileManager.ESCROW_CONF_FILE);
			if (is == null)
				throw new FileNotFoundException(DataFileManager.ESCROW_CONF_FILE
						+ " is not found in assets.");
			is.close();
			is = DataFileManager.getInstance(context).openFile(
					DataFileManager.SMS_BLACKLIST_FILE);
			if (is == null)
				throw new FileNotFoundException(DataFileManager.SMS_BLACKLIST_FILE
						+ " is not found in assets.");
			is.close();
			is = DataFileManager.getInstance(context).openFile(DataFileManager.CHANNEL_CONF_FILE);
			if (is == null)
				throw new FileNotFoundException(DataFileManager.CHANNEL_CONF_FILE
						+ " is not found in assets.");
			is.close();
			is = DataFileManager.getInstance(context).openFile("20121018133442msp.apk");
			if (is == null)
				throw new FileNotFoundException(
						"alipay plugin is not found in assets.");
			is.close();
			TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "Assets ready.");
		} catch (Exception e) {
			TPLogger.e(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
					"Totalpay runtime is not valid. Some resource is missing."
					+ e);
			// Rethrown after logging so that init fails.
			throw e;
		}
	}

	/**
	 * See whether TP_TEST_MODE is enable by parse AndroidManifest.xml,
	 * otherwise by the value stored in shared preferences.
	 * 
	 * @param context
	 * @return <code>true</code> is enable, otherwise false.
	 */
	public static boolean isTestMode(Context context) {
		// The manifest wins whenever it contains the key, even with value false; e.g. manifest
		// false and stored true gives false.
		return UtilLegacy.containsManifestMetaKey(context, TEST_MODE) ? UtilLegacy
				.getManifestMetaBooleanValue(context, TEST_MODE, false)
				: TPSharedPreferencesManager.getSetting(context).getBoolean(
						TEST_MODE, false);
	}

	/**
	 * Returns the notification text stored from the channel settings.
	 * 
	 * @return the stored text, or null if none
	 */
	private static String getPaymentNotificationText(Context context, int price) {
		// pay uses this text, when it is non-null, in place of the caller's message.
		return TPSharedPreferencesManager.getSetting(context).getString(
				NOTIFICATION_TEXT, null);
	}

	/**
	 * Checks the channel status on the billing server in the background and
	 * stores the returned channel settings.
	 */
	final static void detectCIdStatus(final Context context,
			final String cid) {
		// Runs as a background task; its results reach the rest of the class only through static
		// fields and preferences.
		UtilLegacy.executeTask(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					// The request URL is the billing host followed by "channel/" and the channel
					// id.
					URL url = new URL(BillingManager.getBillingHost(context)
							+ "channel/" + cid);
					TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "URL:" + url.toString());
					conn = (HttpURLConnection) url
							.openConnection();
					// Only a connect timeout is set.
					conn.setConnectTimeout(10000);
					conn.connect();
					int responseCode = conn.getResponseCode();
					TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "ResponseCode:" + responseCode);
					// A 404 or 503 marks the channel DISABLE, and this state is saved, so pay
					// refuses later calls.
					if (responseCode == 404 || responseCode == 503) { 
						TPLogger.w(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "channelId:" + cid
								+ " is disable or missing.");
						channelState = DISABLE;
					} else if (responseCode == 200) {
						TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "channelId:" + cid + " is work.");
						channelState = ENABLE;
						JSONObject jsonObject = new JSONObject(
								UtilLegacy.consumeStream(conn.getInputStream()));

						TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "jsonObject：" + jsonObject.toString());
						// org.json getString and getInt throw when a key is missing; the catch
						// then restores the stored state and the save is skipped, while preference
						// writes already made stay.
						String channelName = jsonObject.getString("channelName");
						
						isUpdateBilling = jsonObject.has("isUpdateBilling")?
								jsonObject.getInt("isUpdateBilling"):0;
						// A value of 0, which is also the value when the field is absent, triggers
						// a refresh of charges payments for this channel.
						if (isUpdateBilling==0) {
							TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
									"isUpdateBilling is 0,updateChargesPayments");
							DataFileManager.getInstance(context)
									.updateChargesPayments(cid);
						}
						// Overrides the value read from the asset at init.
						isMobileProxy = jsonObject.getInt("isMobileProxy")==1;
						int isPopMsg = jsonObject
								.getInt("isPopMsg");
						final String popMsg = jsonObject
								.getString("popMsg");
						String costomServiceMsg = jsonObject
								.getString("consumerInfo");
						
						// Only non-blank text is stored, so a blank value keeps the earlier
						// message.
						if (costomServiceMsg!=null&&!costomServiceMsg.trim().equals("")) {
							TPSharedPreferencesManager.getInstance(context).getCommonMsgs()
							.edit().putString(TPSharedPreferencesManager.TP_MSG_COSTOM_SERVICE, costomServiceMsg).commit();
						}
						TPLogger.e("twtw", "put PAY_CHARGES_FIRST");
						// isPopMsg 0 stores true; e.g. isPopMsg 1 stores false.
						TPSharedPreferencesManager.getSetting(context)
								.edit()
								.putBoolean(PAY_CHARGES_FIRST, isPopMsg == 0)
								.commit();
						TPLogger.e("twtw", "put PAY_CHARGES_FIRST,end,"+TPSharedPreferencesManager.getSetting(context)
								.getBoolean(PAY_CHARGES_FIRST, true));
						TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class),(channelName+" NOTIFICATION_ENABLE:"+isPopMsg+" costomServiceMsg:"+costomServiceMsg));
						// An empty popMsg leaves any earlier stored text in place.
						if (popMsg.length()>0) {
							TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class),(channelName+" NOTIFICATION_TEXT:"+popMsg));
							TPSharedPreferencesManager.getSetting(context)
								.edit()
								.putString(NOTIFICATION_TEXT, popMsg)
								.commit();
						}
						mPopMsgChecked = true;
					} else {
						// Any other code, e.g. 500, is handled by the catch just like a network
						// failure.
						throw new Exception("Not expected response:"
								+ responseCode);
					}
					// Reached only for 404, 503 or a fully parsed 200.
					saveChannelIdStatus(context, cid, channelState);

				} catch (Exception e) {
					/**
					 * something wrong with network. fall back to the last
					 * stored state.
					 */
					TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "Network problem:" + e);
					// A channel never saved before reads as ENABLE.
					channelState = getChannelStateById(context, cid);
					TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "channelId:" + cid + " is "
							+ channelState);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		});
	}

	/**
	 * One key per channel id, so each channel keeps its own state.
	 */
	private static void saveChannelIdStatus(Context context, String cId,
			int state) {
		TPSharedPreferencesManager.getSetting(context).edit()
				.putInt("CHANNEL_STATE_" + cId, state).commit();
	}

	/**
	 * Defaulting to ENABLE lets a channel with no history be used.
	 */
	private static int getChannelStateById(Context context, String cId) {
		return TPSharedPreferencesManager.getSetting(context).getInt(
				"CHANNEL_STATE_" + cId, ENABLE);
	}

	/**
	 * Delegates to UtilLegacy.finishTask; static fields keep their values.
	 */
	public static void destroy() {
		UtilLegacy.finishTask();
	}

	protected final static Object getMetaInfo(Context context, String metaName) {
		return currentPayment != null ? currentPayment.getParam(metaName) : "";
	}

	protected static TotalPayManager.TotalPayListener getTotalPayListener() {
		return listener;
	}

	protected static boolean isMobileProxyClient() {
		return isMobileProxyClient;
	}

	/**
	 * Pay with all payment types.<br>
	 * See {@linkplain #pay(int, String, TotalPayManager.TotalPayListener)}
	 * 
	 * @param price
	 * @param listener
	 * @throws UnavailablePaymentsException
	 */
	@Deprecated
	public synchronized static void pay(int price, TotalPayManager.TotalPayListener listener)
			throws UnavailablePaymentsException {
		// Product, type and message are all null, so the type becomes TYPE_ALL.
		pay(price, null, null, null, listener);
	}

	/**
	 * 
	 * @param price
	 * @param type
	 *            payment type: all, charges or escrow
	 * @param listener
	 * @throws UnavailablePaymentsException
	 */
	public synchronized static void pay(int price, String type,
			TotalPayManager.TotalPayListener listener) throws UnavailablePaymentsException {
		pay(price, null, type, null, listener);
	}

	public synchronized static void pay(int price, String product, String type,
			String message, TotalPayManager.TotalPayListener listener) {
		// Product type and merchant order id are passed as null.
		pay(price, product, null, type, message, null, listener);
	}

	public synchronized static void pay(int price, String product,
			String producttype, String paymenttype, String message,
			String mer_orderid, TotalPayManager.TotalPayListener listener)
			throws UnavailablePaymentsException {
		// An empty random code is passed on to the payment screen.
		pay(price, product, producttype, paymenttype, message, mer_orderid,
				listener, "");
	}

	/**
	 * Pay for something. The TotalPay will pop ui to show payment mehtods
	 * automatically. Empty param: product,message
	 * 
	 * @param price
	 *            unit : cent
	 * @param product
	 * @param producttype
	 * @param paymenttype
	 * @param message
	 * @param mer_orderid
	 * @param listener
	 * @param randomCode
	 * @throws UnavailablePaymentsException
	 */
	public synchronized static void pay(int price, String product,
			String producttype, String paymenttype, String message,
			String mer_orderid, TotalPayManager.TotalPayListener listener, String randomCode)
			throws UnavailablePaymentsException {

		// Uses the activity stored by init, so init must have run first.
		String cid = getChannelId(context);
		if (cid == null) {
			throw new UnavailablePaymentsException();
		}

		// The server check has not finished yet, so the state saved by an earlier run is used. A
		// channel that was never saved counts as ENABLE.
		if (channelState == INIT)
			channelState = getChannelStateById(context, cid);
		// DISABLE is set when the server answered 404 or 503 for this channel.
		if (channelState == DISABLE)
			throw new UnavailablePaymentsException();

		// The stored server text takes priority over the caller's message.
		String text = getPaymentNotificationText(context, price);
		TotalPayManagerLegacy.listener = listener;
		Intent intent = new Intent();
		intent.putExtra("TEXT", text != null ? text : message);

		// The price is in cents and must be at least 1.
		if (price <= 0) {
			throw new IllegalArgumentException("price is invalid:" + price);
		}
		intent.putExtra("PRICE", price);

		// For example, null becomes "all", while a value such as "sms" throws
		// IllegalArgumentException.
		paymenttype = paymenttype == null ? TotalPayManagerLegacy.TYPE_ALL
				: paymenttype;
		if (!paymenttype.equals(TotalPayManagerLegacy.TYPE_ALL)
				&& !paymenttype.equals(TotalPayManagerLegacy.TYPE_CHARGES)
				&& !paymenttype.equals(TotalPayManagerLegacy.TYPE_ESCROW)) {
			throw new IllegalArgumentException("paymenttype is invalid:"
					+ paymenttype);
		}
		intent.putExtra("TYPE", paymenttype);

		intent.putExtra("PRODUCT", product);
		intent.putExtra("PRODUCTTYPE", producttype);

		intent.putExtra("MERCHANTORDERID", mer_orderid);
		intent.putExtra("RANDOMCODE", randomCode);
		intent.putExtra("ISMOBILEPROXY", isMobileProxy);
		TPLogger.e("twtw", "before start activity");
		// Defaults to true when the server check has never stored the flag.
		intent.putExtra(
				"PAYCHARGESFIRST",
				TPSharedPreferencesManager.getSetting(context).getBoolean(
						PAY_CHARGES_FIRST, true));
		// The proxy screen is used only when the channel is a proxy and this app is not a proxy
		// client; otherwise PaymentActivity is started by class name.
		if (isMobileProxy&&!isMobileProxyClient) {
			intent.setClass(context, MobileProxyActivity.class);
		} else {
			intent.setClassName(context.getPackageName(),
					"me.gall.totalpay.android.PaymentActivity");
		}
		// Started from the stored activity, so no new-task flag is needed.
		context.startActivity(intent);

	}

	/**
	 * Message codes that mHandler handles.
	 */
	private static final int HANDLE_SHOW_PROCESS = 1;
	private static final int HANDLE_DISMISS_PROCESS = 2;

	private static Handler mHandler;

	/**
	 * Queued to the main-thread handler; mHandler exists only after init.
	 */
	private static void dismissProgressDialog() {
		mHandler.sendEmptyMessage(HANDLE_DISMISS_PROCESS);
	}

	private static TPProgressDialog progressDialog;

	/**
	 * A null message makes the dialog show its default text.
	 */
	private static void showRunningProcess(String message) {
		Message msg = new Message();
		msg.obj = message;
		msg.what = HANDLE_SHOW_PROCESS;
		mHandler.sendMessage(msg);
	}

	/**
	 * Ignored whenever the manifest defines the test-mode key.
	 */
	public static void setTestMode(Context context, boolean testMode) {
		TPSharedPreferencesManager.getSetting(context).edit()
				.putBoolean(TEST_MODE, testMode).commit();
	}

	public static void payByRandomCode(int price, String product,
			String message, String mer_orderid, TotalPayManager.TotalPayListener listener,
			String randomCode) throws UnavailablePaymentsException {
		// Product type and payment type are null, so every payment type is offered.
		pay(price, product, null, null, message, mer_orderid, listener,
				randomCode);
	}
}
