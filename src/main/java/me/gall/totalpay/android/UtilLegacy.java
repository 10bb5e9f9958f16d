/*
 * Gathers static helpers used across the SDK: a shared thread pool, network checks and a
 * connection test against the billing host, resource lookup by name, stream copying and MD5 hex,
 * device and SIM ids, manifest meta-data, carrier detection, price formatting, and a registry of
 * broadcast receivers. Two pieces of state are shared: the pool, made on the first executeTask and
 * dropped by finishTask, and currentCarrier, which detectCarrier sets and
 * isPaymentAvailableForCurrentCarrier reads, so detection must run before points are filtered.
 */
package me.gall.totalpay.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

public final class UtilLegacy {

	/**
	 * Key in the settings preferences under which a generated device id is kept.
	 */
	private static final String TP_DEVICE_UID = "TP_DEVICE_UID";

	private static ExecutorService executor;

	/**
	 * volatile so a value set on one thread is seen by the others.
	 */
	private static volatile boolean appRunning = false;

	/**
	 * Until detectCarrier runs this stays CARRIER_UNKNOWN, and only points whose carrier is
	 * CARRIER_UNKNOWN pass the carrier check.
	 */
	private static int currentCarrier = TotalPayManagerLegacy.CARRIER_UNKNOWN;

	/**
	 * Guarded by its own lock; holds every receiver registered through registerReceiver until
	 * clearReceivers.
	 */
	private static final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

	public static String getLogName(Class<?> clazz) {
		// For me.gall.totalpay.android.ChargesManager this gives TP_ChargesManager; a name with no
		// dot is kept whole, as lastIndexOf gives -1.
		String name = clazz.getName();
		return "TP_" + name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Runs the task on a shared pool. Tasks run side by side, since some wait for others.
	 */
	public static synchronized void executeTask(Runnable task) {
		if (executor == null) {
			// A cached pool starts a thread whenever none is idle, so a task that waits on another
			// never starves it of a thread.
			executor = Executors.newCachedThreadPool();
		}
		executor.execute(task);
	}

	/**
	 * Shuts the pool down; the next task starts a new one.
	 */
	public static synchronized void finishTask() {
		if (executor != null) {
			// shutdown lets running and queued tasks finish but refuses new ones, so the field is
			// cleared and the next executeTask builds a fresh pool.
			executor.shutdown();
			executor = null;
		}
	}

	public static boolean isAppRunning() {
		return appRunning;
	}

	public static void setAppRunning(boolean running) {
		appRunning = running;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnectedOrConnecting(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnectedOrConnecting();
	}

	public static boolean isWifiConnect(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Stricter than isConnectedOrConnecting: a link still being set up does not count.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileConnect(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * @return the name of the mobile network's subtype, or null when unknown
	 */
	public static String getDataConnectionNetworkInfo(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		String name = info == null ? null : info.getSubtypeName();
		// An empty subtype name is folded into null too.
		return name == null || name.length() == 0 ? null : name;
	}

	/**
	 * @return true when a network is up and the billing host answers over HTTP
	 */
	public static boolean testConnection(Context context) {
		if (!isConnectedOrConnecting(context)) {
			return false;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(BillingManager.getBillingHost(context))
					.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any HTTP status counts, even an error such as 500; getResponseCode gives -1 only
			// when the reply is not valid HTTP, and timeouts or refused connections end up in the
			// catch.
			return conn.getResponseCode() > 0;
		} catch (IOException e) {
			TPLogger.d(getLogName(UtilLegacy.class), "Connection test failed:" + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Tests the connection up to tries times, a second apart, and reports the outcome.
	 */
	public static void testConnection(Context context, int tries,
			NetworkStateListener listener) {
		// Blocks the calling thread, and the listener runs on it. With tries 0 or less it reports
		// disconnected at once; with 3 failing tries it waits a second after each, the last
		// included, plus up to 20 seconds of timeouts per try.
		for (int i = 0; i < tries; i++) {
			if (testConnection(context)) {
				listener.connected();
				return;
			}
			SystemClock.sleep(1000);
		}
		listener.disconnected();
	}

	private static int getIdentifier(Context context, String name, String type)
			throws FileNotFoundException {
		int id = context.getResources().getIdentifier(name, type,
				context.getPackageName());
		// getIdentifier returns 0 for an unknown name, which is turned into an exception so a
		// missing resource fails here rather than later.
		if (id == 0) {
			throw new FileNotFoundException(type + " " + name + " is not found.");
		}
		return id;
	}

	public static int getLayoutIdentifier(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "layout");
	}

	public static int getDrawableIdentifier(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "drawable");
	}

	public static int getStringIdentifier(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "string");
	}

	public static int getStyleIdentifer(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "style");
	}

	/**
	 * @return the view id, or 0 when there is none under that name
	 */
	public static int getViewIdentifier(Context context, String name) {
		return context.getResources().getIdentifier(name, "id",
				context.getPackageName());
	}

	public static View inflateView(Context context, String name)
			throws FileNotFoundException {
		// Inflated with no parent, so the root's layout_ attributes from the XML are ignored.
		return LayoutInflater.from(context).inflate(
				getLayoutIdentifier(context, name), null);
	}

	public static View findViewByName(Context context, View parent, String name) {
		return parent.findViewById(getViewIdentifier(context, name));
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	public static String consumeStream(InputStream is) throws IOException {
		if (is == null) {
			throw new IOException("No stream to read.");
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// The stream is closed even if copying fails; the byte buffer needs no closing.
			copy(is, os);
		} finally {
			is.close();
		}
		return os.toString("UTF-8");
	}

	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4096];
		int length;
		while ((length = is.read(buffer)) > 0) {
			os.write(buffer, 0, length);
		}
		// Flushes but leaves os open; the caller owns it.
		os.flush();
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF keeps a negative byte from sign-extending, and %02x pads, so byte
			// 0x0a gives "0a" and -1 gives "ff"; the result is always two characters per byte.
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * @return the MD5 of the buffer's content in hex, or null when MD5 is not available
	 */
	public static String getMD5Msg(MappedByteBuffer buffer) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Digests from the buffer's position to its limit and leaves the position at the
			// limit, so a buffer read here must be rewound before reuse.
			md5.update(buffer);
			return toHex(md5.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A stable id for this device: ANDROID_ID, or one made on first use and kept.
	 */
	public static String getDeviceUniqueID(Context context) {
		// ANDROID_ID wins when present; otherwise a random UUID is made once and stored in the
		// settings preferences, so the same value comes back on later calls until that store is
		// cleared.
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = TPSharedPreferencesManager.getSetting(context).getString(TP_DEVICE_UID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				TPSharedPreferencesManager.getSetting(context).edit()
						.putString(TP_DEVICE_UID, id).commit();
			}
		}
		return id;
	}

	private static TelephonyManager getTelephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * This getter and the three below return "" both for a null value and when the app lacks the
	 * phone permission, so callers never see null.
	 */
	public static String getDeviceIMEI(Context context) {
		try {
			return orEmpty(getTelephony(context).getDeviceId());
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getDeviceIMSI(Context context) {
		try {
			return orEmpty(getTelephony(context).getSubscriberId());
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getDeviceICCID(Context context) {
		try {
			return orEmpty(getTelephony(context).getSimSerialNumber());
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getDevicePhonenumber(Context context) {
		try {
			return orEmpty(getTelephony(context).getLine1Number());
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return wifi == null || wifi.getConnectionInfo() == null ? ""
				: orEmpty(wifi.getConnectionInfo().getMacAddress());
	}

	public static String getOSVersion() {
		return orEmpty(Build.VERSION.RELEASE);
	}

	/**
	 * @return the MD5 of the app's signature in hex, or "" when the app has none
	 */
	public static String gainSignature(Context context)
			throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
		// Only the first signature is hashed; the result is 32 hex characters.
		PackageInfo info = context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_SIGNATURES);
		if (info.signatures == null || info.signatures.length == 0) {
			return "";
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		return toHex(md5.digest(info.signatures[0].toByteArray()));
	}

	private static Bundle getManifestMeta(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none; every helper below treats that as
			// missing.
			return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean containsManifestMetaKey(Context context, String key) {
		Bundle meta = getManifestMeta(context);
		return meta != null && meta.containsKey(key);
	}

	public static String getManifestMetaValue(Context context, String key) {
		Bundle meta = getManifestMeta(context);
		Object value = meta == null ? null : meta.get(key);
		// String.valueOf returns numeric or boolean meta-data as text, e.g. an int 5 as "5".
		return value == null ? null : String.valueOf(value);
	}

	public static int getManifestMetaIntValue(Context context, String key, int defValue) {
		Bundle meta = getManifestMeta(context);
		// Bundle.getInt gives the default when the key is missing or holds another type, such as a
		// string.
		return meta == null ? defValue : meta.getInt(key, defValue);
	}

	public static boolean getManifestMetaBooleanValue(Context context, String key,
			boolean defValue) {
		Bundle meta = getManifestMeta(context);
		return meta == null ? defValue : meta.getBoolean(key, defValue);
	}

	/**
	 * Reads the SIM's operator (MCC and MNC) and keeps its carrier for getCurrentCarrier().
	 */
	public static int detectCarrier(Context context) {
		String operator = getTelephony(context).getSimOperator();
		// getSimOperator gives the MCC and MNC together; an empty string, as without a SIM, or any
		// code not listed falls to CARRIER_UNKNOWN.
		if ("46000".equals(operator) || "46002".equals(operator)
				|| "46007".equals(operator)) {
			currentCarrier = TotalPayManagerLegacy.CARRIER_CMCC;
		} else if ("46001".equals(operator) || "46006".equals(operator)) {
			currentCarrier = TotalPayManagerLegacy.CARRIER_UNICOM;
		} else if ("46003".equals(operator) || "46005".equals(operator)
				|| "46011".equals(operator)) {
			currentCarrier = TotalPayManagerLegacy.CARRIER_TELECOM;
		} else {
			currentCarrier = TotalPayManagerLegacy.CARRIER_UNKNOWN;
		}
		TPLogger.d(getLogName(UtilLegacy.class), "Carrier:" + currentCarrier);
		return currentCarrier;
	}

	public static int getCurrentCarrier() {
		return currentCarrier;
	}

	/**
	 * A point of carrier 0 is billed by any carrier.
	 */
	public static boolean isPaymentAvailableForCurrentCarrier(PaymentDetail paymentDetail) {
		// A CARRIER_CMCC point passes on a SIM detected as CMCC but not on one detected as Unicom.
		return paymentDetail.getCarrier() == TotalPayManagerLegacy.CARRIER_UNKNOWN
				|| paymentDetail.getCarrier() == currentCarrier;
	}

	public static String getBillingPluginsDir(Context context) {
		return context.getDir("plugins", Context.MODE_PRIVATE).getAbsolutePath();
	}

	/**
	 * @return the price in yuan, e.g. "1.5" for 150 cents
	 */
	public static String convertPriceIntoString(int cents) {
		// movePointLeft turns 150 into 1.50 and stripTrailingZeros into 1.5; toPlainString matters
		// for 1000 cents, which strips to 1E+1 and prints as "10".
		return new BigDecimal(cents).movePointLeft(2).stripTrailingZeros().toPlainString();
	}

	public static String getDefaultProductName(Context context) {
		// Uses the app's label, or the package name when it has none.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Registers the receiver so that clearReceivers() drops it.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver,
			IntentFilter filter) {
		// The list is updated before registering, so clearReceivers also tries receivers whose
		// registration threw.
		synchronized (receivers) {
			receivers.add(receiver);
		}
		context.registerReceiver(receiver, filter);
	}

	public static void clearReceivers(Context context) {
		synchronized (receivers) {
			for (BroadcastReceiver receiver : receivers) {
				try {
					// A receiver already unregistered, or registered on another context, throws
					// IllegalArgumentException; it is logged and the loop goes on.
					context.unregisterReceiver(receiver);
				} catch (IllegalArgumentException e) {
					TPLogger.d(getLogName(UtilLegacy.class), "Not registered:" + e);
				}
			}
			// Cleared in any case, so each receiver is unregistered at most once here.
			receivers.clear();
		}
	}
}
