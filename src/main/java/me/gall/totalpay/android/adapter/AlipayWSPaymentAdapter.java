/*
 * Pays one escrow point in steps that hop between threads and screens: pay() asks BillingManager
 * for an order, the billing callbacks post back to the main thread, then the plugin is started for
 * a result or offered for install first. After an install, onResume checks again, and onResult
 * turns the plugin's answer into exactly one listener call. Every later step reads the fields that
 * pay() sets, so pay() must run first.
 */
package me.gall.totalpay.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;

import me.gall.totalpay.android.BillingManager;
import me.gall.totalpay.android.PaymentActivityLegacy;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.ui.TPAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays an "alipayws" escrow point through the secure-pay plugin, a separate app that the SDK
 * ships in its assets and offers to install.
 */
public class AlipayWSPaymentAdapter extends EscrowPaymentAdapter {

	public static final String PLUGIN_PACKAGE = "com.alipay.android.app";
	public static final String ACTION_PAY = PLUGIN_PACKAGE + ".action.PAY";
	static final String PLUGIN_ASSET = "20121018133442msp.apk";
	/**
	 * Request code for startActivityForResult; the plugin's answer comes back to the hosting
	 * activity's onActivityResult under it.
	 */
	static final int REQUEST_PAY = 1024;

	/** The plugin's answer in its result intent: paid, cancelled, or anything else for a failure. */
	public static final String EXTRA_STATUS = "status";
	/**
	 * Optional text of a failure, used as the onFail message when present.
	 */
	public static final String EXTRA_MEMO = "memo";
	public static final String STATUS_PAID = "paid";
	public static final String STATUS_CANCELLED = "cancelled";

	private Activity activity;
	private PaymentContext paymentContext;
	private PaymentDetail paymentDetail;
	private TotalPayManager.TotalPayListener listener;
	private JSONObject billing;
	/**
	 * Set only just before the installer starts, so onResume reacts to a return from the installer
	 * and to nothing else.
	 */
	private boolean installing;
	/**
	 * Bound to the main looper, so the billing callbacks run their UI work and listener calls
	 * there, whatever thread they come from.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void pay(PaymentContext context, PaymentDetail paymentDetail,
			TotalPayManager.TotalPayListener listener) {
		this.paymentContext = context;
		// The payment context must wrap an Activity, which startActivityForResult and the install
		// dialog need; anything else fails this cast.
		this.activity = (Activity) context.getContext();
		this.paymentDetail = paymentDetail;
		this.listener = listener;
		context.sendUIMessage(PaymentActivityLegacy.SHOW_PROCESSING_DIALOG, "正在获取订单");
		BillingManager.getInstance(activity).requestBillingOrderId(paymentDetail, this,
				context.getBilling());
	}

	public void requestBillingComplete(final JSONObject billingJson) throws Exception {
		// Stored before posting so startPlugin, run later on the main thread, finds the order.
		billing = billingJson;
		handler.post(new Runnable() {
			public void run() {
				paymentContext.sendUIMessage(PaymentActivityLegacy.HIDE_PROCESSING_DIALOG, null);
				startPluginOrOfferInstall();
			}
		});
	}

	public void requestBillingError(Exception e) {
		TPLogger.w(UtilLegacy.getLogName(getClass()), "Fail to create billing." + e);
		handler.post(new Runnable() {
			public void run() {
				listener.onFail("Create Billing Error", paymentDetail);
			}
		});
	}

	private boolean isPluginInstalled() {
		try {
			activity.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void startPluginOrOfferInstall() {
		if (isPluginInstalled()) {
			startPlugin();
		} else {
			showInstallDialog();
		}
	}

	private void startPlugin() {
		Intent intent = new Intent(ACTION_PAY);
		// setPackage keeps the pay action from reaching any app other than the plugin.
		intent.setPackage(PLUGIN_PACKAGE);
		try {
			// If the billing has no orderid, the subject extra is skipped too, but the price is
			// still added and the plugin started.
			intent.putExtra("orderid", billing.getString("orderid"));
			intent.putExtra("subject", BillingManager.getBillingProductName(billing));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("price", paymentDetail.getPrice());
		activity.startActivityForResult(intent, REQUEST_PAY);
	}

	private void showInstallDialog() {
		final TPAlertDialog dialog = TPAlertDialog.getInstance(activity);
		dialog.setTitle("提示");
		try {
			dialog.setMessage(activity.getString(UtilLegacy.getStringIdentifier(activity,
					"confirm_install")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog.setPositiveButton("安装", new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				installPlugin();
			}
		});
		dialog.setNegativeButton("取消", new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				listener.onCancel();
			}
		});
		// Not cancelable, so only the two buttons close it and the user must choose install or
		// cancel.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Copies the plugin out of the assets where the package installer can read it, and starts
	 * the installer on it.
	 */
	@SuppressWarnings("deprecation")
	private void installPlugin() {
		try {
			InputStream is = activity.getAssets().open(PLUGIN_ASSET);
			OutputStream os = activity.openFileOutput(PLUGIN_ASSET, Context.MODE_WORLD_READABLE);
			UtilLegacy.copy(is, os);
			is.close();
			os.close();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(activity.getFileStreamPath(PLUGIN_ASSET)),
					"application/vnd.android.package-archive");
			installing = true;
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure copying the asset or starting the installer ends the payment with
			// onFail.
			listener.onFail("安装失败", paymentDetail);
		}
	}

	/**
	 * Back from the installer: pays when the plugin is there now, or offers it again.
	 */
	@Override
	public void onResume() {
		if (installing) {
			// Cleared first, so only the first resume after the installer checks again.
			installing = false;
			startPluginOrOfferInstall();
		}
	}

	public void onResult(Intent resultIntent) {
		String status = resultIntent.getStringExtra(EXTRA_STATUS);
		TPLogger.d(UtilLegacy.getLogName(getClass()), "Plugin result:" + status);
		// Only "paid" and "cancelled" are special; a null or any other status is a failure, e.g.
		// status "error" with no memo fails with the default message.
		if (STATUS_PAID.equals(status)) {
			listener.onSuccess(paymentDetail);
		} else if (STATUS_CANCELLED.equals(status)) {
			listener.onCancel();
		} else {
			String memo = resultIntent.getStringExtra(EXTRA_MEMO);
			listener.onFail(memo == null ? "支付失败" : memo, paymentDetail);
		}
	}

	public boolean forceNetwork() {
		return true;
	}

	public int getPaymentType() {
		return 5;
	}
}
