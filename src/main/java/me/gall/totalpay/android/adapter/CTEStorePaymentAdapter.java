package me.gall.totalpay.android.adapter;

/**
 * Pays a "ctestore" point: a carrier-billed SMS, sent like an "sms" point.
 */
public class CTEStorePaymentAdapter extends SMSPaymentAdapter {
}
