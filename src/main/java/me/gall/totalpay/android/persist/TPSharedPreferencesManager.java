/*
 * Hands out the SDK's named SharedPreferences files, each opened in private mode under a fixed
 * name constant. The instance getters use the Context stored by the most recent getInstance call.
 * The static getters take a Context argument directly and need no instance. Creating an instance
 * seeds a default customer-service message into the common-messages file when none is stored.
 */
package me.gall.totalpay.android.persist;

import android.content.Context;
import android.content.SharedPreferences;

public class TPSharedPreferencesManager {

	/**
	 * Names of preference files, except TP_MSG_COSTOM_SERVICE, which is a key inside the
	 * common-messages file.
	 */
	private static final String TP_BILLINGS = "TP_BILLINGS";
	public static final String TP_SHARED_PREFS_COMMON_MSGS = "TP_COMMON_MSGS";
	public static final String TOTALPAY_RESULTS_EXTRA = "TOTALPAY_RESULTS_EXTRA";
	public static final String TOTALPAY_RESULTS = "TP_RESULTS";
	public static final String TP_PAYMENT_RECORD = "TP_PAYMENT_RECORD";
	public static final String TP_SETTING = "TP_SETTING";
	public static final String TP_BILLING_MODULES = "TP_BILLING_MODULES";
	public static final String TP_MSG_COSTOM_SERVICE = "tp_msg_costom_service";
	public static final String TP_MMSMS_INIT = "TP_MMSMS_INIT";
	public static final String TP_PAY_AMOUNT_RECORD = "TP_PAY_AMOUNT_RECORD";

	/**
	 * Static and overwritten by every getInstance call, so the instance getters use whichever
	 * Context was passed last, even when the instance already existed.
	 */
	private static Context mContext;
	private static TPSharedPreferencesManager instance;

	public static TPSharedPreferencesManager getInstance(Context context) {
		mContext = context;
		if (instance == null) {
			instance = new TPSharedPreferencesManager();
		}
		return instance;
	}

	/**
	 * The reset value is ignored: a new instance is always built, which re-runs the
	 * default-message check in the constructor.
	 */
	public static TPSharedPreferencesManager getInstance(Context context,
			boolean reset) {
		mContext = context;
		instance = new TPSharedPreferencesManager();
		return instance;
	}

	/**
	 * Relies on mContext being set first, which both getInstance overloads do. Writes the default
	 * only when the key is missing or empty; commit writes it synchronously.
	 */
	private TPSharedPreferencesManager() {
		if (mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS, Context.MODE_PRIVATE)
				.getString(TP_MSG_COSTOM_SERVICE, "").equals("")) {
			mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS, Context.MODE_PRIVATE).edit()
					.putString(TP_MSG_COSTOM_SERVICE,"如您对本次结果产生疑问，或支付后未正常获得功能，请致电：010-00000000-000").commit();
		}
	}

	/**
	 * Uses mContext itself rather than its application context; the named file opened is the same
	 * either way.
	 */
	public SharedPreferences getCommonMsgs() {
		return mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS,
				Context.MODE_PRIVATE);
	}

	public SharedPreferences getBillings() {
		return mContext.getApplicationContext().getSharedPreferences(
				TP_BILLINGS, Context.MODE_PRIVATE);
	}

	public SharedPreferences getPaymentResults() {
		return mContext.getApplicationContext().getSharedPreferences(
				TOTALPAY_RESULTS, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getExtraPaymentResults() {
		return mContext.getApplicationContext().getSharedPreferences(
				TOTALPAY_RESULTS_EXTRA, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getPaymentRecords() {
		return mContext.getApplicationContext().getSharedPreferences(
				TP_PAYMENT_RECORD, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getSetting(Context context) {
		return context.getApplicationContext().getSharedPreferences(
				TP_SETTING, Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences getMMSMSInitInfo(Context context){
		return context.getApplicationContext().getSharedPreferences(
				TP_MMSMS_INIT, Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences getPayAmountRecords(Context context){
		return context.getApplicationContext().getSharedPreferences(
				TP_PAY_AMOUNT_RECORD, Context.MODE_PRIVATE);
	}
}
