package me.gall.totalpay.android.adapter;

/**
 * Pays a "vacsms" point: a carrier-billed SMS, sent like an "sms" point.
 */
public class VacsmsPaymentAdapter extends SMSPaymentAdapter {
}
