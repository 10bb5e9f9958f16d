/*
 * Declares the payment type identifiers as string constants, and what a payment implementation
 * needs from its host: an Android Context, a way to send a coded message to the UI, and the
 * billing data as a JSON object.
 */
package me.gall.totalpay.android;

import android.content.Context;

import org.json.JSONObject;

public interface PaymentContext {
	public static final String TYPE_CTESTORE = "ctestore";
	public static final String TYPE_YEEPAYCP = "yeepaycp";
	public static final String TYPE_VACSMS = "vacsms";
	public static final String TYPE_SMS = "sms";
	public static final String TYPE_MMSMS = "mmsms";
	public static final String TYPE_MMIAP = "mmiap";
	public static final String TYPE_ALIPAYWS = "alipayws";
	public static final String TYPE_LTHJ = "lthj";
	public static final String TYPE_CMBILLING = "cmbilling";
	public static final String TYPE_LINKPAY = "linkpay";
	
	public Context getContext();
	public void sendUIMessage(int code,String msg);
	public JSONObject getBilling();
}
