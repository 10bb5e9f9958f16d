package me.gall.totalpay.android.adapter;

/**
 * Pays a "linkpay" point: a carrier-billed SMS, sent like an "sms" point.
 */
public class LinkSMSPaymentAdapter extends SMSPaymentAdapter {
}
