package me.gall.totalpay.android.adapter;

/**
 * Pays a "mmsms" point: a carrier-billed SMS, sent like an "sms" point.
 */
public class MMSMSPaymentAdapter extends SMSPaymentAdapter {
}
