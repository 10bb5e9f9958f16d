package me.gall.totalpay.android.adapter;

/**
 * Pays a "cmbilling" point: a carrier-billed SMS, sent like an "sms" point.
 */
public class CMBillingPaymentAdapter extends SMSPaymentAdapter {
}
