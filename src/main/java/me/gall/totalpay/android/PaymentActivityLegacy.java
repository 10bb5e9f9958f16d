/*
 * Runs one purchase for a host Activity that it holds only as a Context. onCreate reads the price,
 * type and product extras and builds a billing JSON. A background task then checks the network and
 * collects payment options: carrier "charges" (mode 0) and "escrows" (mode 1), either from the
 * billing server or from local config files. requestComplete then does one of three things: it
 * runs the charges in a chain, runs a single escrow, or shows a selection list. Every UI step goes
 * through a main-looper Handler whose handleMessage switches on the message codes. Results go to
 * TotalPayManagerLegacy's listener and the Activity is then finished; mobile proxy clients first
 * upload the result through FORCE_UPLOAD_BILLING_RESULT. Shared state (billing, price,
 * paymentActAmt, the payment lists, the auto-try flag) is reset by startRequestPayments and
 * changed by the listeners as each payment ends.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.gall.totalpay.android.adapter.AlipayWSPaymentAdapter;
import me.gall.totalpay.android.adapter.CMBillingPaymentAdapter;
import me.gall.totalpay.android.adapter.CTEStorePaymentAdapter;
import me.gall.totalpay.android.adapter.LinkSMSPaymentAdapter;
import me.gall.totalpay.android.adapter.MMSMSPaymentAdapter;
import me.gall.totalpay.android.adapter.PaymentAdapter;
import me.gall.totalpay.android.adapter.SMSPaymentAdapter;
import me.gall.totalpay.android.adapter.VacsmsPaymentAdapter;
import me.gall.totalpay.android.adapter.YeepayCPPaymentAdapter;
import me.gall.totalpay.android.persist.TPLogcat;
import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;
import me.gall.totalpay.android.ui.TPAlertDialog;
import me.gall.totalpay.android.ui.TPProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is not an Activity itself; the host forwards its lifecycle callbacks and casts
 * getContext() to Activity in many places. As the Handler.Callback it receives every UI message on
 * the main looper, and as the PaymentContext it gives adapters the context, the billing JSON and a
 * way to post UI messages.
 */
public class PaymentActivityLegacy implements Handler.Callback, PaymentContext {

    /**
     * The array is indexed directly by UtilLegacy.getCurrentCarrier() in SHOW_MULTIPAY_UI, so only
     * carrier codes 0 to 3 map to a name. Index 0 holds a placeholder, and any other code throws
     * inside that case's catch block.
     */
    private static final String[] chargesTypeImages = {"null", "tp_img_cmcc", "tp_img_unicom", "tp_img_telecom"};
    /**
     * These are the message codes handled in handleMessage. The two public ones can also be passed
     * by outside code to sendUIMessage.
     */
    public static final int SHOW_PROCESSING_DIALOG = 1;
    public static final int HIDE_PROCESSING_DIALOG = 2;
    private static final int SHOW_MULTIPAY_UI = 3;
    private static final int PAY_SUCCESS_TOAST = 4;
    private static final int PAY_FAIL_TOAST = 5;
    private static final int PAY_CANCEL_TOAST = 6;
    private static final int SHOW_RETRY_DIALOG = 7;
    private static final int SHOW_CONNECT_DIALOG = 9;
    private static final int FORCE_UPLOAD_BILLING_RESULT = 10;
    /**
     * Created in onCreate on the main looper with this object as its callback. Until then, every
     * show/dismiss/toast helper would dereference null, so onCreate must run first. Posting
     * through it lets worker threads drive the dialogs safely.
     */
    private Handler handler;

    /**
     * Set to true only on the offline path in startRequestPayments. It turns on the local
     * day/month limit check in payChargesMode and the amount recording when a charge succeeds.
     */
    private boolean mIsOfflinePay = false;
    /**
     * The first back press only shows the exit toast and sets this flag. Any later press cancels
     * the payment, because nothing resets the flag except that cancel.
     */
    private boolean backPressed = false;
    /**
     * When true, requestComplete runs the charges chain straight away instead of showing the list.
     * It is cleared when a charge fails while escrows exist, or when a charge type has no adapter,
     * so the next requestComplete can offer the other options.
     */
    private boolean payChargesFirstAutoTry = false;
    /**
     * The queue of charges still to run in this attempt; payChargesMode removes its head on each
     * step. It is rebuilt as a copy of chargesPayments after a fetch or a retry, or reduced by
     * repickChargesPayments, so the full list is kept for later retries.
     */
    private List<PaymentDetail> chargesCurrentPaying;

    /**
     * Taken from the RANDOMCODE extra and sent with createBillingRequest.
     */
    private String mRandomCode = null;
    /**
     * The description shown on the selection view. It comes from the stored notification text,
     * falling back to the TEXT extra, and may stay null, in which case the description rows are
     * left unset.
     */
    private String text;
    /**
     * The last listener passed to checkNetwork. The connect dialog's "返回" button and onResume,
     * after the user comes back from wireless settings, both call it.
     */
    private NetworkStateListener listener;
    /**
     * The adapter for the payment in progress. Intent results and pause/resume events are
     * forwarded to it; it is null until a payment starts, and then each forward does nothing.
     */
    private PaymentAdapter currentPaymentAdapter;
    private PaymentDetail currentPayment;
    /**
     * Rebuilt by each startRequestPayments. isOffline and paymenttype are written into it before
     * it is handed to BillingManager for each state update, and adapters read it through
     * getBilling.
     */
    private JSONObject billing;
    private TPProgressDialog progressDialog;
    private JSONArray billingPlugins;
    /**
     * The requested total from the PRICE extra (0 if absent). requestComplete subtracts
     * paymentActAmt from it every time it runs, and escrows are then priced at this remainder.
     */
    private int price;
    private String pay_type;
    private String productName;
    private String productType;
    /**
     * Set when the user opens the wireless settings from the connect dialog. onResume clears it
     * and rechecks the network once.
     */
    private boolean isCheckingNetwork;
    private Context mContext;
    /**
     * From the DISABLETOAST extra. It only stops the success, cancel and failure toasts; state
     * updates and listener calls still happen.
     */
    private boolean disableToast;
    /**
     * True when the first row of the selection list is the combined charges entry. The click
     * handler then shifts escrow positions down by one.
     */
    private boolean containChargesPayment;
    private String mer_orderId;

    /**
     * The context is expected to be the host Activity, because later calls cast it to Activity to
     * read the intent, set the content view and finish.
     */
    public PaymentActivityLegacy(Context context) {

        mContext = context;
    }

    /**
     * Later dialogs, toasts and Activity casts use this new context, but a progress dialog that
     * already exists keeps the context it was built with.
     */
    public void setContext(Context context) {

        mContext = context;
    }

    /**
     * Passes the new intent to the active adapter as its result; before any payment has started,
     * only the log line runs.
     */
    public void onNewIntent(Intent intent) {

        TPLogger.d(UtilLegacy.getLogName(getClass()), "onNewIntent:" + intent.getAction());
        if (currentPaymentAdapter != null) {
            currentPaymentAdapter.onResult(intent);
        }
    }

    /**
     * Only the result intent is forwarded; the request and result codes are not passed to the
     * adapter.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        TPLogger.d(UtilLegacy.getLogName(getClass()), "onActivityResult:" + data.getAction());

        if (currentPaymentAdapter != null) {
            currentPaymentAdapter.onResult(data);
        }
    }

    /**
     * Back handling takes two steps: the first press shows tp_string_exit_notify, and a second
     * press cancels the whole payment through cancelPayment. Any failure to show the toast is only
     * printed.
     */
    public void onBackPressed() {

        if (backPressed) {
            backPressed = false;
            cancelPayment();
        } else {
            backPressed = true;
            try {
                Toast.makeText(getContext(), UtilLegacy.getStringIdentifier(getContext(), "tp_string_exit_notify"),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the active adapter is paused; nothing else here reacts to onPause.
     */
    public void onPause() {

        if (currentPaymentAdapter != null) {
            currentPaymentAdapter.onPause();
        }
    }

    private void cancelPayment() {

        cancelPayment(null);
    }

    /**
     * A null message makes handleMessage show the default text "请稍候".
     */
    private void showRunningProgress() {
        showRunningProgress(null);
    }

    /**
     * Goes through the handler so worker threads can call it; the dialog is shown later on the
     * main thread.
     */
    private void showRunningProgress(String msg) {
        handler.sendMessage(handler.obtainMessage(SHOW_PROCESSING_DIALOG, msg));
    }

    /**
     * Safe to send when no dialog exists, because HIDE_PROCESSING_DIALOG only dismisses a dialog
     * that is showing.
     */
    private void dismissRunningProgress() {

        handler.sendEmptyMessage(HIDE_PROCESSING_DIALOG);

    }

    /**
     * The success toast is queued only when DISABLETOAST was not set; the payment result itself is
     * handled by the caller.
     */
    private void showPaymentSuccessToast() {

        if (!disableToast) {
            handler.sendEmptyMessage(PAY_SUCCESS_TOAST);
        }
    }

    /**
     * A null msg gives the plain "计费取消" text with no ":" suffix.
     */
    private void showPaymentCancelToast(String msg) {

        if (!disableToast) {
            handler.sendMessage(handler.obtainMessage(PAY_CANCEL_TOAST, msg));
        }
    }

    /**
     * A null msg gives the plain "计费失败" text.
     */
    private void showPaymentFailureToast(String msg) {
        if (!disableToast) {
            handler.sendMessage(handler.obtainMessage(PAY_FAIL_TOAST, msg));
        }
    }

    /**
     * The dialog offers retry and cancel; its handlers live in SHOW_RETRY_DIALOG and work on the
     * shared payment lists.
     */
    private void showRetryDialog(final String fail_reason_msg) {

        handler.sendMessage(handler.obtainMessage(SHOW_RETRY_DIALOG, fail_reason_msg));
    }

    /**
     * Ends the payment as cancelled. paymenttype is reset to 0 first. A mobile proxy client
     * uploads the cancel state through FORCE_UPLOAD_BILLING_RESULT, which notifies the listener and
     * finishes after the upload. Other clients record that state, notify onCancel and finish here.
     */
    private void cancelPayment(String msg) {

        // The progress dialog is hidden first so it does not stay over the cancel toast or the
        // upload flow.
        dismissRunningProgress();
        try {
            billing.put("paymenttype", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TotalPayManagerLegacy.isMobileProxyClient()) {
            Message uploadMsg = new Message();
            // msg.obj carries the billing result state: complete, pay fail or cancel, as
            // dispatched in FORCE_UPLOAD_BILLING_RESULT.
            uploadMsg.obj = BillingManager.BILLING_STATE_CANCEL;
            uploadMsg.what = FORCE_UPLOAD_BILLING_RESULT;
            handler.sendMessage(uploadMsg);
        } else {
            showPaymentCancelToast(msg);
            // The cancel state is recorded before the listener is told and before the host
            // Activity finishes.
            BillingManager.getInstance(mContext).updateBillingClientState(billing, BillingManager.BILLING_STATE_CANCEL);
            if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                TotalPayManagerLegacy.getTotalPayListener().onCancel();
            }
            ((Activity) getContext()).finish();
        }
    }

    /**
     * Sends a GET with the random code to the billing host's agentbilling endpoint and parses the
     * body as a JSON object. A non-200 status is thrown and caught like any other error. Every
     * failure therefore returns an empty JSONObject, never null, so callers can only spot a
     * failure by missing keys.
     */
    private JSONObject getBillingByRandomCode(String randomCode) {
        TPLogger.d(UtilLegacy.getLogName(this.getClass()), "getBillingByRandomCode:" + randomCode);

        HttpURLConnection conn = null;
        JSONObject billing = new JSONObject();

        try {

            // The code is appended to the query string as it is, with no URL encoding.
            URL url = new URL(BillingManager.getBillingHost(getContext()) + "agentbilling?mRandomCode=" + randomCode);
            conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("content-type", "application/json");
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            // Only a connect timeout of 10 seconds is set here.
            conn.setConnectTimeout(10000);

            int responseCode = conn.getResponseCode();

            TPLogger.d(UtilLegacy.getLogName(this.getClass()), "ResponseCode:" + responseCode);

            if (responseCode != 200) {
                throw new IllegalArgumentException("responseCode:" + responseCode);
            }

            String response = UtilLegacy.consumeStream(conn.getInputStream());

            billing = new JSONObject(response);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is disconnected on both success and failure paths.
            if (null != conn)
                conn.disconnect();
        }

        return billing;

    }

    /**
     * The steps run in order: flags and carrier detection, reading the extras, creating the
     * handler, loading the plugin list, and finally startRequestPayments, which needs both the
     * handler and the extras.
     */
    protected void onCreate(Bundle savedInstanceState) {

        Log.e("twtw", "PaymentActivityLegacy onCreate");
        if (TotalPayManagerLegacy.isMobileProxyClient()) {
            ((Activity) getContext()).requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Paired with setAppRunning(false) in onDestroy.
        UtilLegacy.setAppRunning(true);
        UtilLegacy.detectCarrier(getContext());
        Intent intent = ((Activity) getContext()).getIntent();
        text = null;
        price = 0;
        pay_type = null;
        handler = new Handler(Looper.getMainLooper(), this);
        // A missing PRICE extra gives 0; TYPE may be null, and later pay_type.equals calls depend
        // on it being present.
        price = intent.getIntExtra("PRICE", 0);
        pay_type = intent.getStringExtra("TYPE");
        productName = intent.getStringExtra("PRODUCT");
        if (productName == null) {
            productName = UtilLegacy.getDefaultProductName(getContext());
        }
        mRandomCode = intent.getStringExtra("RANDOMCODE");
        productType = intent.getStringExtra("PRODUCTTYPE");
        // Any caller that gives no product type gets "app".
        if (productType == null) {
            productType = "app";
        }
        mer_orderId = intent.getStringExtra("MERCHANTORDERID");
        disableToast = intent.getBooleanExtra("DISABLETOAST", false);

        // If this file cannot be read or parsed, billingPlugins stays null; getBillingClassName
        // tries the load again.
        InputStream is = DataFileManager.getInstance(getContext()).openFile(DataFileManager.BILLING_PLUGINS_FILE);
        try {
            billingPlugins = new JSONArray(UtilLegacy.consumeStream(is));
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        startRequestPayments(price, pay_type);
    }

    /**
     * Only the shared alert dialog is told about the configuration change; the content view is not
     * rebuilt.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        TPAlertDialog.getInstance(getContext()).onConfigurationChanged();
    }

    /**
     * Fetches the server's payment options for the current billing JSON; this blocking call is
     * reached from background tasks and from network listener callbacks. On success the charges
     * and escrows are appended and requestComplete decides what to run. On any failure a retry
     * dialog is shown on the UI thread.
     */
    private void onlineRequest(final String type, final int price) {
        showRunningProgress("正在获取支付信息");
        try {
            // The online path writes "1" here, and offlineRequest writes "0".
            billing.put("isOffline", "1");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        TPLogger.d(UtilLegacy.getLogName(getClass()), "Online requesting...");
        try {
            JSONObject response = BillingManager.getInstance(getContext()).createBillingRequest(billing, mRandomCode);
            JSONArray charges = response.getJSONArray("charges");
            TPLogger.d(UtilLegacy.getLogName(getClass()), "There are " + charges.length() + " charges in all.");
            for (int i = 0; i < charges.length(); i++) {
                JSONObject paymentDetail = charges.getJSONObject(i);
                // Server charges become mode 0 and escrows mode 1; filterChargesPaymentsByPrice
                // and filterEscrowPayments select by this mode.
                chargesPayments.add(new PaymentDetail(paymentDetail, 0));
            }
            JSONArray escrows = response.getJSONArray("escrows");
            TPLogger.d(UtilLegacy.getLogName(getClass()), "There are " + escrows.length() + " escrow in all.");
            for (int i = 0; i < escrows.length(); i++) {
                JSONObject paymentDetail = escrows.getJSONObject(i);
                escrowPayments.add(new PaymentDetail(paymentDetail, 1));
            }
            // The full charges list is copied into the run queue without filtering by price, so
            // every charge the server sent is run in order.
            chargesCurrentPaying = new ArrayList<PaymentDetail>(chargesPayments);
            requestComplete();
        } catch (final Exception e) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    TPLogger.d(UtilLegacy.getLogName(getClass()), "Create billing request failed." + e);
                    final TPAlertDialog retryDialog = TPAlertDialog.getInstance(getContext());
                    /**
                     * 创建支付失败提示框
                     * 错误的提示信息仅仅做参考
                     */
                    retryDialog.setTitle("支付失败");
                    retryDialog.setStickMsgEnable(true);
                    retryDialog.setStickMsg("");
                    retryDialog.setMessage("网络通讯错误");

                    retryDialog.setPositiveButton("重试", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retryDialog.dismiss();
                            UtilLegacy.executeTask(new Runnable() {

                                @Override
                                public void run() {
                                    onlineRequest(type, price);
                                }
                            });
                        }
                    });
                    retryDialog.setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissRunningProgress();
                            retryDialog.dismiss();
                            if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                                TotalPayManagerLegacy.getTotalPayListener().onCancel();
                            }
                        }
                    });
                    retryDialog.setCancelable(false);
                    retryDialog.show();
                    TPLogger.d(UtilLegacy.getLogName(getClass()), "网络通讯错误");
                }
            });
        }
    }

    /**
     * Every payment option fetched for this session; startRequestPayments clears both lists. Retry
     * and repick rebuild the run queue from chargesPayments.
     */
    private ArrayList<PaymentDetail> chargesPayments = new ArrayList<PaymentDetail>();
    private ArrayList<PaymentDetail> escrowPayments = new ArrayList<PaymentDetail>();
    /**
     * The total price of charges and escrows that have succeeded in this session; it decides
     * between partial success, full success and failure.
     */
    private int paymentActAmt = 0;
    /**
     * These key names appear both in each entry of the offline limit config and in each inner map
     * built by getLimitInfo.
     */
    private final String LIMIT_DAY = "dayLimit";
    private final String LIMIT_MONTH = "monthLimit";
    private final String LIMIT_TYPE = "billingType";
    /**
     * Give day and month keys such as "yyyyMMdd"; they are compared as strings with the day and
     * month saved in the pay-amount records, so a new day or month resets the running totals.
     */
    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");

    /**
     * Resets the session state and builds a new billing JSON on the calling thread, then does the
     * slow work on a background task. That task waits for the pop-up message check, picks the
     * description text and the auto-try flag, tests connectivity, and then goes online, waits for
     * a network, or falls back to offline.
     */
    private void startRequestPayments(final int price, final String type) {
        TPLogger.d(UtilLegacy.getLogName(getClass()), "Start a new billing request.");
        mIsOfflinePay = false;
        chargesPayments.clear();
        escrowPayments.clear();
        paymentActAmt = 0;
        billing = BillingManager.getInstance(getContext()).createRequestJson(price, TotalPayManagerLegacy.getChannelId(getContext()), productName, productType, mer_orderId);
        UtilLegacy.executeTask(new Runnable() {
            @Override
            public void run() {
                TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "check network");
                showRunningProgress("正在检查网络");
                TPLogger.e("twtw", "TPSharedPreferencesManager.getSetting(PaymentActivity.this).getBoolean(TotalPayManager.PAY_CHARGES_FIRST, true):" + TPSharedPreferencesManager.getSetting(getContext()).getBoolean(TotalPayManagerLegacy.PAY_CHARGES_FIRST, true));
                TPLogger.e("twtw", "text:" + text);
                // The budget is 10000 ms spent in 100 ms sleeps, so the loop runs at most 100
                // times before going on even if mPopMsgChecked is still false.
                int count = 10 * 1000;
                while (!TotalPayManagerLegacy.mPopMsgChecked && count > 0) {
                    count -= 100;
                    try {
                        TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "wait for mPopMsgChecked");
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A non-empty stored notification text wins; an empty one falls back to the TEXT
                // extra, which may be null.
                text = TPSharedPreferencesManager.getSetting(getContext()).getString(TotalPayManagerLegacy.NOTIFICATION_TEXT, "");
                text = text.equals("") ? ((Activity) getContext()).getIntent().getStringExtra("TEXT") : text;
                // The auto-try flag needs PAY_CHARGES_FIRST (true when unset), a known carrier,
                // and a TYPE other than escrow; otherwise it keeps its earlier value.
                if (TPSharedPreferencesManager.getSetting(getContext()).getBoolean(TotalPayManagerLegacy.PAY_CHARGES_FIRST, true) && UtilLegacy.getCurrentCarrier() != TotalPayManagerLegacy.CARRIER_UNKNOWN) {
                    // 弹窗支付开启，且当前SIM卡运营商已知
                    if (!pay_type.equals(TotalPayManagerLegacy.TYPE_ESCROW)) {
                        payChargesFirstAutoTry = true;
                        TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "payChargesFirstAutoTry:" + payChargesFirstAutoTry);
                    }
                }
                TPLogger.e("twtw", "TPSharedPreferencesManager.getSetting(PaymentActivity.this).getBoolean(TotalPayManager.PAY_CHARGES_FIRST, true):" + TPSharedPreferencesManager.getSetting(getContext()).getBoolean(TotalPayManagerLegacy.PAY_CHARGES_FIRST, true));
                TPLogger.e("twtw", "text:" + text);
                // The progress dialog stays up while the connection is tested, and is dismissed
                // before any dialog that may follow.
                boolean connected = UtilLegacy.testConnection(getContext());
                dismissRunningProgress();
                if (connected) {
                    onlineRequest(type, price);
                } else {
                    // Mobile proxy clients have no offline path: they keep prompting through the
                    // connect dialog. disconnected() shows the dialog again, and cancel() ends the
                    // payment.
                    if (TotalPayManagerLegacy.isMobileProxyClient()) {
                        checkNetwork(new NetworkStateListener() {

                            @Override
                            public void disconnected() {
                                checkNetwork(this);
                            }

                            @Override
                            public void connected() {
                                dismissRunningProgress();
                                // Hopping through the handler and then executeTask runs
                                // onlineRequest on a background task whatever thread calls
                                // connected().
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UtilLegacy.executeTask(new Runnable() {

                                            @Override
                                            public void run() {
                                                onlineRequest(type, price);
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void cancel() {
                                cancelPayment("网络连接不可用");
                            }
                        });
                    } else {
                        // Other clients go offline instead: the flag turns on local limit checks,
                        // and the options come from the local config files.
                        mIsOfflinePay = true;
                        offlineRequest(price);
                    }
                }
            }
        });
    }

    /**
     * Builds the options from local config files: charges are greedily picked to make up the
     * price, escrows are appended, and requestComplete then chooses the flow exactly as for online
     * results.
     */
    private void offlineRequest(int price) {
        TPLogger.d(UtilLegacy.getLogName(getClass()), "Offline requesting...");
        try {
            billing.put("isOffline", "0");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        List<PaymentDetail> offlinePayments = initOfflinePayments();
        // The offline charges go through the price and limit filter, so only charges that fit
        // within the price are queued.
        chargesPayments.addAll(filterChargesPaymentsByPrice(offlinePayments, price));
        // filterEscrowPayments adds matches to escrowPayments itself and returns an empty list, so
        // this addAll adds nothing more.
        escrowPayments.addAll(filterEscrowPayments(offlinePayments));
        chargesCurrentPaying = new ArrayList<PaymentDetail>(chargesPayments);
        requestComplete();
    }

    /**
     * Picks again from the full charges list for the amount still owed; callers pass price minus
     * paymentActAmt after a partial payment.
     */
    private void repickChargesPayments(int priceDecrease) {

        chargesCurrentPaying = new ArrayList<PaymentDetail>(filterChargesPaymentsByPrice(chargesPayments, priceDecrease));
    }

    /**
     * Greedy pick in list order. Each non-consumed mode-0 payment whose price is at most the
     * remaining total and within its limit is taken, and the remainder drops by its price.
     * Example: target 10 with prices 6, 6, 4 takes 6 (left 4), skips 6, takes 4 (left 0). With
     * prices 6 and 5 it takes only 6, so the result can fall short of the target.
     */
    private List<PaymentDetail> filterChargesPaymentsByPrice(List<PaymentDetail> src, int totalPrice) {
        TPLogger.d(UtilLegacy.getLogName(getClass()), "Filter src " + src.size() + " charges payments by " + totalPrice);
        List<PaymentDetail> pds = new ArrayList<PaymentDetail>();
        for (PaymentDetail paymentDetail : src) {
            if (paymentDetail.getMode() == 0) {
                // Payments that ChargesManager reports as consumed are skipped before any price
                // check.
                if (ChargesManager.getInstance(getContext()).isPaymentConsumed(paymentDetail)) {
                    TPLogger.d(UtilLegacy.getLogName(getClass()), "SKIP FID[" + paymentDetail.getId() + "]:" + paymentDetail.getRemark() + " is not repeatable and consumed.");
                    continue;
                }
                // checkLimit reloads the offline limit config on every call, for both online and
                // offline lists.
                if (paymentDetail.getPrice() == totalPrice && checkLimit(paymentDetail.getType(), paymentDetail.getPrice())) {
                    pds.add(paymentDetail);
                    totalPrice -= paymentDetail.getPrice();
                    TPLogger.d(UtilLegacy.getLogName(getClass()), "HIT:" + paymentDetail.getId() + " " + paymentDetail.getPrice());
                } else if (paymentDetail.getPrice() < totalPrice && checkLimit(paymentDetail.getType(), paymentDetail.getPrice())) {
                    pds.add(paymentDetail);
                    totalPrice -= paymentDetail.getPrice();
                    TPLogger.d(UtilLegacy.getLogName(getClass()), "ADD:" + paymentDetail.getId() + " " + paymentDetail.getPrice());
                    TPLogger.d(UtilLegacy.getLogName(getClass()), "price left:" + totalPrice);
                } else {
                    TPLogger.d(UtilLegacy.getLogName(getClass()), "SKIP:" + paymentDetail.getId() + " " + paymentDetail.getPrice() + "  because of exceed target price.");
                }
            }
        }
        return pds;
    }

    /**
     * Collects mode-1 entries by adding them straight to the escrowPayments field; the returned
     * list stays empty.
     */
    private List<PaymentDetail> filterEscrowPayments(List<PaymentDetail> src) {
        TPLogger.d(UtilLegacy.getLogName(getClass()), "Filter src " + src.size() + " escrow payments. ");
        List<PaymentDetail> pds = new ArrayList<PaymentDetail>();
        for (PaymentDetail paymentDetail : src) {
            if (paymentDetail.getMode() == 1) {
                TPLogger.d(UtilLegacy.getLogName(getClass()), "Escrow:" + paymentDetail.getId());
                escrowPayments.add(paymentDetail);
            }
        }
        return pds;
    }

    /**
     * Chooses the next step from the current lists. With nothing at all, it waits for a network if
     * the device is offline, or cancels with "无可用计费". Otherwise, in order: auto-try with charges
     * runs the charges; only charges runs the charges; a single escrow (type not charges) runs
     * that escrow; anything else shows the selection list. Example: two escrows and a charge with
     * auto-try off show the list.
     */
    private void requestComplete() {
        // The deduction happens on every call, including calls after a failed charge or a retry.
        price -= paymentActAmt;
        dismissRunningProgress();
        if (chargesCurrentPaying.isEmpty() && escrowPayments.isEmpty()) {
            if (!UtilLegacy.isConnectedOrConnecting(getContext())) {
                checkNetwork(new NetworkStateListener() {

                    @Override
                    public void disconnected() {
                        checkNetwork(this);
                    }

                    @Override
                    public void connected() {
                        // Here onlineRequest runs directly on whatever thread calls connected().
                        onlineRequest(pay_type, price);
                    }

                    @Override
                    public void cancel() {
                        cancelPayment("网络连接不可用");
                    }
                });
            } else {
                cancelPayment("无可用计费");
            }
        } else if (payChargesFirstAutoTry && !chargesCurrentPaying.isEmpty() && !pay_type.equals(TotalPayManagerLegacy.TYPE_ESCROW)) {
            TPLogger.d(UtilLegacy.getLogName(getClass()), "Charges payment first.");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posting to the handler moves the charges chain onto the main thread, away
                    // from the worker that built the lists.
                    payChargesMode();
                }
            });
        } else if (!chargesCurrentPaying.isEmpty() && escrowPayments.isEmpty() && !pay_type.equals(TotalPayManagerLegacy.TYPE_ESCROW)) {
            TPLogger.d(UtilLegacy.getLogName(getClass()), "Only charges payment available.");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    payChargesMode();
                }
            });
        } else if (chargesCurrentPaying.isEmpty() && escrowPayments.size() == 1 && !pay_type.equals(TotalPayManagerLegacy.TYPE_CHARGES)) {
            TPLogger.d(UtilLegacy.getLogName(getClass()), "Only escrow payment available.");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    payEscrowMode(0);
                }
            });
        } else {
            showMultiPaySelectView();
        }
    }

    /**
     * The list UI must be built on the main thread, so it is sent as a message.
     */
    private void showMultiPaySelectView() {
        handler.sendEmptyMessage(SHOW_MULTIPAY_UI);
    }

    /**
     * An out-of-range index falls back to the first escrow, and an empty escrow list then throws.
     * The chosen escrow is priced at the remaining price. Only the YEEPAYCP and ALIPAYWS types
     * have adapters here; any other type cancels with "不支持的计费类型" plus the type name. Adapters
     * whose forceNetwork() is true wait for connectivity through the connect dialog first.
     */
    public void payEscrowMode(int index) {
        if (index < 0 || index >= escrowPayments.size())
            index = 0;
        currentPayment = escrowPayments.get(index);
        if (currentPayment.getMode() == 1) {
            // Escrows pay the whole remainder in one payment, unlike charges, which keep their own
            // prices.
            currentPayment.setPrice(price);
        }
        final String type = currentPayment.getType();
        currentPaymentAdapter = null;
        TPLogger.d(UtilLegacy.getLogName(getClass()), "Type:" + type);
        if (type.equals(TYPE_YEEPAYCP)) {
            currentPaymentAdapter = new YeepayCPPaymentAdapter();
        } else if (type.equals(TYPE_ALIPAYWS)) {
            currentPaymentAdapter = new AlipayWSPaymentAdapter();
        }
        if (currentPaymentAdapter != null) {
            if (currentPaymentAdapter.forceNetwork() && !UtilLegacy.isConnectedOrConnecting(getContext())) {
                checkNetwork(new NetworkStateListener() {

                    @Override
                    public void disconnected() {
                        checkNetwork(this);
                    }

                    @Override
                    public void connected() {
                        dismissRunningProgress();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                continuePayBillingMode();
                            }
                        });
                    }

                    @Override
                    public void cancel() {
                        cancelPayment("网络连接不可用");
                    }
                });
            } else {
                continuePayBillingMode();
            }
        } else {
            TPLogger.d(UtilLegacy.getLogName(getClass()), "Unkown payment type:" + type);
            cancelPayment("不支持的计费类型" + type);
        }
    }

    /**
     * Wraps the escrow adapter's callbacks and starts the payment. onSuccess adds the paid amount
     * and ends the session: proxy clients upload the result, others record it, then call onSuccess
     * and onComplete and finish. onFail ends the session the same way with the failure state.
     * onComplete is only logged.
     */
    private void continuePayBillingMode() {

        TotalPayManager.TotalPayListener billingPaymentListener = new TotalPayManager.TotalPayListener() {

            @Override
            public void onSuccess(PaymentDetail paymentDetail) {
                TPLogger.d(UtilLegacy.getLogName(getClass()), "billingPaymentListener onSuccess:" + paymentDetail.getId());
                // The amount is added before any report so that the recorded state and onComplete
                // carry the total, including earlier partial charges.
                paymentActAmt += paymentDetail.getPrice();
                dismissRunningProgress();
                if (TotalPayManagerLegacy.isMobileProxyClient()) {
                    Message msg = new Message();
                    msg.obj = BillingManager.BILLING_STATE_COMPLETE;
                    msg.what = FORCE_UPLOAD_BILLING_RESULT;
                    handler.sendMessage(msg);
                } else {
                    showPaymentSuccessToast();
                    // 根据 paymentActAmt 的值来判断计费是满额的还是部分执行成功了
                    BillingManager.getInstance(getContext()).updateBillingClientState(billing, BillingManager.BILLING_STATE_COMPLETE, paymentActAmt);
                    if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                        TotalPayManagerLegacy.getTotalPayListener().onSuccess(paymentDetail);
                        TotalPayManagerLegacy.getTotalPayListener().onComplete(paymentActAmt);
                    }
                    ((Activity) getContext()).finish();
                }
            }

            @Override
            public void onFail(String message, PaymentDetail paymentDetail) {
                dismissRunningProgress();
                TPLogger.d(UtilLegacy.getLogName(getClass()), "billingPaymentListener onFail:" + paymentDetail.getId());
                if (TotalPayManagerLegacy.isMobileProxyClient()) {
                    Message msg = new Message();
                    msg.obj = BillingManager.BILLING_STATE_PAY_FAIL;
                    msg.what = FORCE_UPLOAD_BILLING_RESULT;
                    handler.sendMessage(msg);
                } else {
                    showPaymentFailureToast(message);
                    BillingManager.getInstance(getContext()).updateBillingClientState(billing, BillingManager.BILLING_STATE_PAY_FAIL, paymentActAmt,
                            message);
                    if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                        TotalPayManagerLegacy.getTotalPayListener().onFail(message, paymentDetail);
                    }
                    ((Activity) getContext()).finish();
                }
            }

            @Override
            public void onCancel() {
                TPLogger.d(UtilLegacy.getLogName(getClass()), "billingPaymentListener onCancel.");
                // cancelPayment runs first and ends the session; afterwards the cancel state is
                // sent once more with paymentActAmt.
                cancelPayment();
                if (TotalPayManagerLegacy.isMobileProxyClient()) {
                    Message msg = new Message();
                    msg.obj = BillingManager.BILLING_STATE_CANCEL;
                    msg.what = FORCE_UPLOAD_BILLING_RESULT;
                    handler.sendMessage(msg);
                } else {
                    BillingManager.getInstance(getContext()).updateBillingClientState(billing, BillingManager.BILLING_STATE_CANCEL,
                            paymentActAmt);
                }
            }

            @Override
            public void onComplete(int price) {
                TPLogger.e(UtilLegacy.getLogName(getClass()), "Should not call onComplete directly!");
            }
        };
        try {
            // The adapter's own payment type is written into the billing JSON before pay, so later
            // state updates carry it.
            billing.put("paymenttype", currentPaymentAdapter.getPaymentType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentPaymentAdapter.pay(this, currentPayment, billingPaymentListener);
    }

    /**
     * When the user comes back from wireless settings with a network up, the check waits 3 seconds
     * on a background task and then calls testConnection with the stored listener. With no
     * network, disconnected() fires, and the listeners in this class respond by showing the
     * connect dialog again. The active adapter is resumed in every case.
     */
    public void onResume() {

        if (isCheckingNetwork) {
            isCheckingNetwork = false;
            if (UtilLegacy.isConnectedOrConnecting(getContext())) {
                showRunningProgress("正在检查网络");
                UtilLegacy.executeTask(new Runnable() {

                    @Override
                    public void run() {
                        SystemClock.sleep(3000);
                        UtilLegacy.testConnection(getContext(), 10, listener);
                    }
                });
            } else {
                listener.disconnected();
            }
        } else {
            TPLogger.d(UtilLegacy.getLogName(getClass()), "No need to check network.");
        }
        if (currentPaymentAdapter != null) {
            currentPaymentAdapter.onResume();
        }
    }

    /**
     * Ends a charges session as complete with the total in paymentActAmt. onSuccess is not called
     * here because chargesPaymentListener already forwarded it for each charge; proxy clients
     * upload the result instead.
     */
    private void notifyChargesPaymentSuccess() {
        if (TotalPayManagerLegacy.isMobileProxyClient()) {
            Message msg = new Message();
            msg.obj = BillingManager.BILLING_STATE_COMPLETE;
            msg.what = FORCE_UPLOAD_BILLING_RESULT;
            handler.sendMessage(msg);
        } else {
            BillingManager.getInstance(getContext()).updateBillingClientState(billing, BillingManager.BILLING_STATE_COMPLETE, paymentActAmt);
            showPaymentSuccessToast();
            if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                TotalPayManagerLegacy.getTotalPayListener().onComplete(paymentActAmt);
            }
            ((Activity) getContext()).finish();
        }
    }

    /**
     * The failure toast is shown for both kinds of client; non-proxy clients record the failure
     * with amount 0 and finish.
     */
    private void notifyChargesPaymentFailure(String message, PaymentDetail detail) {
        TPLogger.d(UtilLegacy.getLogName(getClass()), "notifyChargesPaymentFailure");
        showPaymentFailureToast(message);
        if (TotalPayManagerLegacy.isMobileProxyClient()) {
            Message msg = new Message();
            msg.obj = BillingManager.BILLING_STATE_PAY_FAIL;
            msg.what = FORCE_UPLOAD_BILLING_RESULT;
            handler.sendMessage(msg);
        } else {
            BillingManager.getInstance(getContext()).updateBillingClientState(billing, BillingManager.BILLING_STATE_PAY_FAIL, 0, message);
            if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                TotalPayManagerLegacy.getTotalPayListener().onFail(message, detail);
            }
            ((Activity) getContext()).finish();
        }
    }

    /**
     * @return 调用函数首先要判断返回值是否为null
     */
    private Map<String, Map<String, Integer>> getLimitInfo() {
        // Maps each billing type to its day and month limits. A config value of 0 means no limit
        // and becomes 9999999 or 999999999.
        Map<String, Map<String, Integer>> offlineInfoMap = new HashMap<String, Map<String, Integer>>();
        InputStream offlineInfoStream = DataFileManager.getInstance(getContext()).openFile(DataFileManager.OFFLINE_LIMIT_CONF_FILE);
        try {
            JSONArray array = new JSONArray(UtilLegacy.consumeStream(offlineInfoStream));
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                Map<String, Integer> limitMap = new HashMap<String, Integer>();
                // Each limit is cast from the parsed value to Integer, so the config must hold
                // plain integer numbers for these keys.
                int dayAmount = ((Integer) jsonObject.get(LIMIT_DAY)).intValue();
                int monthAmount = ((Integer) jsonObject.get(LIMIT_MONTH)).intValue();
                limitMap.put(LIMIT_DAY, dayAmount == 0 ? 9999999 : dayAmount);
                limitMap.put(LIMIT_MONTH, monthAmount == 0 ? 999999999 : monthAmount);
                offlineInfoMap.put(jsonObject.getString(LIMIT_TYPE), limitMap);
            }
            // The listed types missing from the config get the same no-limit values, so lookups
            // for them always find an entry.
            String types[] = {"cmccsms", "telecomsms", "cmbilling", "mmiap", "mmsms", "vacsms", "linkpay", "ctestore"};
            for (String type : types) {
                if (!offlineInfoMap.containsKey(type)) {
                    Map<String, Integer> limitMap = new HashMap<String, Integer>();
                    limitMap.put(LIMIT_DAY, 9999999);
                    limitMap.put(LIMIT_MONTH, 999999999);
                    offlineInfoMap.put(type, limitMap);
                }
            }

            return offlineInfoMap;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a JSON or IO error; all partly parsed entries are dropped.
        return null;
    }

    /**
     * Adds a successful offline charge to the running totals for its type, saved as JSON {day,
     * dayPay, month, monthPay} under the type key. Example: saved day is today with dayPay 400; a
     * 200 payment gives 600. On a different day, day becomes today and dayPay 200. Months work the
     * same way.
     */
    private void updatePayAmountRecord(String currentType, int currentAmount) {
        TPLogger.d(UtilLegacy.getLogName(getClass()), "updatePayAmountRecord start");
        SharedPreferences payAmountRecord = TPSharedPreferencesManager.getPayAmountRecords(getContext());

        // TYPE_SMS is split by carrier: CMCC goes under "cmccsms" and any other carrier under
        // "telecomsms", matching checkLimit.
        if (currentType.equals(TYPE_SMS)) {
            if (UtilLegacy.getCurrentCarrier() == TotalPayManagerLegacy.CARRIER_CMCC) {
                currentType = "cmccsms";
            } else {
                currentType = "telecomsms";
            }
        }

        String payAmountRecordString = payAmountRecord.getString(currentType, "{}");
        JSONObject payAmountRecordObject = null;
        try {
            payAmountRecordObject = new JSONObject(payAmountRecordString);
            String payAmountRecordDay = payAmountRecordObject.has("day") ? payAmountRecordObject.getString("day") : "";
            String payAmountRecordMonth = payAmountRecordObject.has("month") ? payAmountRecordObject.getString("month") : "";
            int payAmountDayCount = payAmountRecordObject.has("dayPay") ? payAmountRecordObject.getInt("dayPay") : 0;
            int payAmountMonthCount = payAmountRecordObject.has("monthPay") ? payAmountRecordObject.getInt("monthPay") : 0;

            String currentDay = dayFormat.format(new Date());
            String currentMonth = monthFormat.format(new Date());

            if (currentDay.equals(payAmountRecordDay)) {
                payAmountRecordObject.put("dayPay", payAmountDayCount + currentAmount);
            } else {
                payAmountRecordObject.put("day", currentDay);
                payAmountRecordObject.put("dayPay", currentAmount);
            }
            if (currentMonth.equals(payAmountRecordMonth)) {
                payAmountRecordObject.put("monthPay", payAmountMonthCount + currentAmount);
            } else {
                payAmountRecordObject.put("month", currentMonth);
                payAmountRecordObject.put("monthPay", currentAmount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes the record synchronously before the success callbacks go on.
        payAmountRecord.edit().putString(currentType, payAmountRecordObject.toString()).commit();
        TPLogger.d(UtilLegacy.getLogName(getClass()), "updatePayAmountRecord end");
    }

    /**
     * Says whether an amount fits within the type's daily and monthly limits. With no record yet,
     * only the daily limit is checked. For each period, a record from the same day (or month) adds
     * its running total; an older one is ignored. Example: dayLimit 1000, today's dayPay 800,
     * amount 300 gives 1100, which is over the limit, so false. A corrupt record logs and returns
     * true.
     */
    private boolean checkLimit(String currentType, int currentAmount) {
        TPLogger.e(UtilLegacy.getLogName(getClass()), "checkLimit start,type:" + currentType + " amount:" + currentAmount);
        Map<String, Map<String, Integer>> limitMap = getLimitInfo();
        SharedPreferences payAmountRecord = TPSharedPreferencesManager.getPayAmountRecords(getContext());
        if (currentType.equals(TYPE_SMS)) {
            if (UtilLegacy.getCurrentCarrier() == TotalPayManagerLegacy.CARRIER_CMCC) {
                currentType = "cmccsms";
            } else {
                currentType = "telecomsms";
            }
        }

        String payAmountRecordString = payAmountRecord.getString(currentType, "{}");
        // "{}" is also the default used by getString, so a type never recorded takes this branch.
        if ("{}".equals(payAmountRecordString)) {//还没有支付的count记录,就只判断当前支付金额是否超过了每日支付上限
            if (currentAmount > limitMap.get(currentType).get(LIMIT_DAY)) {
                TPLogger.e(UtilLegacy.getLogName(getClass()), "first check,amount > limitDay,can not pay");
                return false;
            } else {
                TPLogger.d(UtilLegacy.getLogName(getClass()), "first check,amount < limitDay,can  pay");
                return true;
            }
        } else {
            int payAmountDayCount = 0;
            int payAmountMonthCount = 0;
            JSONObject payAmountRecordObject;
            try {
                payAmountRecordObject = new JSONObject(payAmountRecordString);
                String payAmountRecordDay = payAmountRecordObject.has("day") ? payAmountRecordObject.getString("day") : "";
                String payAmountRecordMonth = payAmountRecordObject.has("month") ? payAmountRecordObject.getString("month") : "";
                payAmountDayCount = payAmountRecordObject.has("dayPay") ? payAmountRecordObject.getInt("dayPay") : 0;
                payAmountMonthCount = payAmountRecordObject.has("monthPay") ? payAmountRecordObject.getInt("monthPay") : 0;
                TPLogger.d(UtilLegacy.getLogName(getClass()), "payRecordDay:" + payAmountRecordDay + " payRecordMonth:" + payAmountRecordMonth + " payRecordDayPay:" + payAmountDayCount + " payRecordMonthPay:" + payAmountMonthCount);
                String currentDay = dayFormat.format(new Date());
                String currentMonth = monthFormat.format(new Date());
                TPLogger.e(UtilLegacy.getLogName(getClass()), "LIMIT_DAY:" + limitMap.get(currentType).get(LIMIT_DAY) + " LIMIT_MONTH:"
                        + limitMap.get(currentType).get(LIMIT_MONTH));

                if (currentDay.equals(payAmountRecordDay)) {
                    if (payAmountDayCount + currentAmount > limitMap.get(currentType).get(LIMIT_DAY)) {
                        TPLogger.e(UtilLegacy.getLogName(getClass()), "has this day's record,payRecordDayPay + amount > limit,can not pay");
                        return false;
                    }
                } else if (currentAmount > limitMap.get(currentType).get(LIMIT_DAY)) {
                    TPLogger.e(UtilLegacy.getLogName(getClass()), "don't has this day's record, amount > limit,can not pay");
                    return false;
                }
                if (currentMonth.equals(payAmountRecordMonth)) {
                    if (payAmountMonthCount + currentAmount > limitMap.get(currentType).get(LIMIT_MONTH)) {
                        TPLogger.e(UtilLegacy.getLogName(getClass()), "has this month's record,payRecordMonthPay + amount > limit,can not pay");
                        return false;
                    }
                } else if (currentAmount > limitMap.get(currentType).get(LIMIT_MONTH)) {
                    TPLogger.e(UtilLegacy.getLogName(getClass()), "don't has this month's record, amount > limit,can not pay");
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TPLogger.e(UtilLegacy.getLogName(getClass()), "checkLimit ok.");
            return true;
        }
    }

    /**
     * Runs the next queued charge. Success adds its price and then either runs the next charge or
     * reports completion. Failure may switch to escrows during auto-try; otherwise it skips to the
     * next charge. Once the queue is empty, a partial payment counts as success, and no payment at
     * all brings up the retry dialog, except MMIAP, which fails directly. The queue must not be
     * empty when this is called.
     */
    public void payChargesMode() {
        TPLogger.d(UtilLegacy.getLogName(getClass()), "payChargesMode");
        currentPayment = chargesCurrentPaying.remove(0);
        String type = currentPayment.getType();

        // Offline only: a charge over its limit is skipped. With nothing paid yet the payment is
        // cancelled; with some paid and none left it ends as success; otherwise the next charge is
        // tried.
        if (mIsOfflinePay) {
            if (!checkLimit(type, currentPayment.getPrice())) {
                if (paymentActAmt == 0) {
                    cancelPayment("计费取消，已达到离线计费上限");
                    return;
                } else {
                    if (chargesCurrentPaying.isEmpty()) {
                        notifyChargesPaymentSuccess();
                        return;
                    } else {
                        TPLogger.d(UtilLegacy.getLogName(getClass()), "Already at limit,try other charges");
                        payChargesMode();
                        return;
                    }
                }
            }
        }
        TotalPayManager.TotalPayListener chargesPaymentListener = new TotalPayManager.TotalPayListener() {


            @Override
            public void onSuccess(PaymentDetail paymentDetail) {
                TPLogger.d(UtilLegacy.getLogName(getClass()), "chargesPaymentListener onSuccess:" + paymentDetail.getId());
                if (mIsOfflinePay) {
                    // Only offline successes update the local running totals that checkLimit
                    // reads.
                    updatePayAmountRecord(paymentDetail.getType(), paymentDetail.getPrice());
                }
                if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                    // onSuccess is forwarded for each charge; the single onComplete comes later
                    // from notifyChargesPaymentSuccess.
                    TotalPayManagerLegacy.getTotalPayListener().onSuccess(paymentDetail);
                }
                if (paymentDetail.getMode() == 0) {
                    paymentActAmt += paymentDetail.getPrice();
                    if (chargesCurrentPaying.isEmpty()) {
                        notifyChargesPaymentSuccess();
                    } else {
                        TPLogger.d(UtilLegacy.getLogName(getClass()), "chargesPaymentListener start next payment:" + chargesCurrentPaying.get(0).getRemark());
                        payChargesMode();
                    }
                }
            }

            @Override
            public void onFail(String message, PaymentDetail detail) {
                dismissRunningProgress();
                TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "chargesPaymentListener onFail:" + message + " id:" + detail.getId());
                if (detail.getMode() == 0) {
                    // During auto-try with escrows available, the first failure gives up the
                    // chain: the queue is picked again for the remainder if something was paid,
                    // and requestComplete shows the list or an escrow.
                    if (payChargesFirstAutoTry && !escrowPayments.isEmpty()) {
                        payChargesFirstAutoTry = false;
                        if (paymentActAmt > 0) {
                            repickChargesPayments(price - paymentActAmt);
                        }
                        requestComplete();
                    } else {
                        if (chargesCurrentPaying.isEmpty()) {
                            TPLogger.d(UtilLegacy.getLogName(getClass()), "Because of partical pay " + paymentActAmt + " and no more current payments.");
                            if (paymentActAmt > 0) {
                                TPLogger.d(UtilLegacy.getLogName(getClass()), "Force to success.");
                                notifyChargesPaymentSuccess();
                            } else {
                                // A non-MMIAP failure with nothing paid offers a retry; MMIAP
                                // failures are reported directly.
                                if (!currentPayment.getType().equals(TYPE_MMIAP)) {
                                    showRetryDialog(message);
                                } else {
                                    notifyChargesPaymentFailure(message, currentPayment);
                                }
                            }
                        } else {
                            TPLogger.d(UtilLegacy.getLogName(getClass()), "skip and start next payment:" + chargesCurrentPaying.get(0).getRemark());
                            payChargesMode();
                        }
                    }
                } else {
                    TPLogger.w(UtilLegacy.getLogName(getClass()), "Not a charges mode payment:" + detail.getId());
                    notifyChargesPaymentFailure("不支持的计费点类型", detail);
                }
            }

            @Override
            public void onCancel() {
                TPLogger.d(UtilLegacy.getLogName(getClass()), "chargesPaymentListener onCancel.");
                cancelPayment();
            }

            @Override
            public void onComplete(int price) {
                TPLogger.e(UtilLegacy.getLogName(getClass()), "Should not call onComplete directly!");
            }
        };

        TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "【type】 is:" + type);

        try {
            // Charges record payment type 6; a JSON error here is ignored.
            billing.put("paymenttype", 6);
        } catch (JSONException e1) {
        }
        currentPaymentAdapter = null;
        TPLogger.d(UtilLegacy.getLogName(getClass()), "Type:" + type);

        // The adapter is chosen by type. TYPE_MMIAP and any unknown type leave it null.
        if (type.equals(TYPE_SMS)) {
            currentPaymentAdapter = new SMSPaymentAdapter();
        } else if (type.equals(TYPE_VACSMS)) {
            currentPaymentAdapter = new VacsmsPaymentAdapter();
        } else if (type.equals(TYPE_MMIAP)) {
            // mmiap has no built-in adapter here
        } else if (type.equals(TYPE_MMSMS)) {
            currentPaymentAdapter = new MMSMSPaymentAdapter();
        } else if (type.equals(TYPE_LINKPAY)) {
            currentPaymentAdapter = new LinkSMSPaymentAdapter();
        } else if (type.equals(TYPE_CMBILLING)) {
            currentPaymentAdapter = new CMBillingPaymentAdapter();
        } else if (type.equals(TYPE_CTESTORE)) {
            currentPaymentAdapter = new CTEStorePaymentAdapter();
        }
        // The progress dialog is shown before pay so it stays up while the adapter works; onFail
        // dismisses it.
        showRunningProgress("正在进行支付，请勿强行退出");
        if (currentPaymentAdapter != null) {
            currentPaymentAdapter.pay(this, currentPayment, chargesPaymentListener);
        } else if (payChargesFirstAutoTry) {
            payChargesFirstAutoTry = false;
            requestComplete();
        } else {
            TPLogger.d(UtilLegacy.getLogName(getClass()), "Unkown payment type:" + type);
            cancelPayment("不支持的计费类型" + type);
        }
    }

    /**
     * Finds the adapter class name for a billing type in the plugins array, loading the file again
     * if the first load failed. If it is still missing, fixed class names are returned for the
     * listed types. For any other type, the loop over the null array throws inside the try and
     * null is returned. Matching trims billingType; the first match wins.
     */
    private String getBillingClassName(String currentType) {
        TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "getBillingClassName");

        if (billingPlugins == null) {
            TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "getBillingClassName error,billingPlugins is null!");
            InputStream is = DataFileManager.getInstance(getContext()).openFile(DataFileManager.BILLING_PLUGINS_FILE);
            try {
                billingPlugins = new JSONArray(UtilLegacy.consumeStream(is));
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (billingPlugins == null) {
                TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "billingPlugins is null,type is:" + currentType);
                if (currentType.equals(TYPE_MMIAP)) {
                    return "me.gall.totalpay.android.adapter.MMIAPPaymentAdapter";
                } else if (currentType.equals(TYPE_MMSMS)) {
                    return "me.gall.totalpay.android.adapter.MMSMSPaymentAdapter";
                } else if (currentType.equals(TYPE_CMBILLING)) {
                    return "me.gall.totalpay.android.adapter.CMBillingPaymentAdapter";
                } else if (currentType.equals(TYPE_VACSMS)) {
                    return "me.gall.totalpay.android.adapter.VacsmsPaymentAdapter";
                } else if (currentType.equals(TYPE_LINKPAY)) {
                    return "me.gall.totalpay.android.adapter.LinkSMSPaymentAdapter";
                } else if (currentType.equals(TYPE_CTESTORE)) {
                    return "me.gall.totalpay.android.adapter.CTEStorePaymentAdapter";
                }
            }
        }
        try {
            for (int i = 0; i < billingPlugins.length(); i++) {
                JSONObject jo = billingPlugins.getJSONObject(i);
                String type = jo.getString("billingType").trim();
                if (type.equals(currentType)) {
                    return jo.getString("className").trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the listener and shows the connect dialog on the main thread; the dialog's buttons
     * and onResume later call that listener.
     */
    public void checkNetwork(NetworkStateListener networkStateListener) {
        TPLogger.d(UtilLegacy.getLogName(getClass()), "Checking network.");
        dismissRunningProgress();
        listener = networkStateListener;
        handler.sendMessage(handler.obtainMessage(SHOW_CONNECT_DIALOG));
    }

    /**
     * Runs every UI action on the main looper. It always returns false, so after this callback the
     * Handler's own handleMessage also runs.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SHOW_PROCESSING_DIALOG:
                // One progress dialog is created lazily and reused for every message; it cannot be
                // cancelled by the user.
                if (progressDialog == null) {
                    progressDialog = new TPProgressDialog(getContext());
                    progressDialog.setCancelable(false);
                    TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "SHOW_PROCESSING_DIALOG,dialog is Null，create it");
                }
                progressDialog.setMessage(msg.obj == null ? "请稍候" : (String) msg.obj);
                progressDialog.show();
                TPLogger.d(UtilLegacy.getLogName(getClass()), "SHOW_PROCESSING_DIALOG");
                break;
            case HIDE_PROCESSING_DIALOG:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    TPLogger.d(UtilLegacy.getLogName(getClass()), "HIDE_PROCESSING_DIALOG");
                }
                break;
            case SHOW_MULTIPAY_UI:
                TPLogger.d(UtilLegacy.getLogName(getClass()), "SHOW_MULTIPAY_UI");
                try {
                    // Replaces the host Activity's content with the selection layout, finding
                    // views by resource name; any error while building it is only printed.
                    ViewGroup main = (ViewGroup) UtilLegacy.inflateView(getContext(), "tp_layout_multipay");
                    ((Activity) getContext()).setContentView(main);
                    if (text != null) {
                        TextView introMsgLabel = (TextView) UtilLegacy.findViewByName(getContext(), main, "tp_intro_msg_label");
                        introMsgLabel.setText(getContext().getString(UtilLegacy.getStringIdentifier(getContext(), "tp_label_description")));
                        TextView introMsg = (TextView) UtilLegacy.findViewByName(getContext(), main, "tp_intro_msg");
                        introMsg.setText(text);
                    }
                    if (productName != null) {
                        TextView introProductLabel = (TextView) UtilLegacy.findViewByName(getContext(), main, "tp_intro_product_label");
                        introProductLabel.setText(getContext().getString(UtilLegacy.getStringIdentifier(getContext(), "tp_label_product")));
                        TextView introProduct = (TextView) UtilLegacy.findViewByName(getContext(), main, "tp_intro_product");
                        introProduct.setText(productName);
                    }
                    TextView introPriceLabel = (TextView) UtilLegacy.findViewByName(getContext(), main, "tp_intro_price_label");
                    introPriceLabel.setText(getContext().getString(UtilLegacy.getStringIdentifier(getContext(), "tp_label_price")));
                    TextView introPrice = (TextView) UtilLegacy.findViewByName(getContext(), main, "tp_intro_price");
                    introPrice.setText(UtilLegacy.convertPriceIntoString(price)
                            + getContext().getString(UtilLegacy.getStringIdentifier(getContext(), "tp_label_price_unit")));
                    ListView paymentList = (ListView) UtilLegacy.findViewByName(getContext(), main, "tp_list_content");

                    // The first row is the charges icon when charges are queued and the type is
                    // not escrow. It shows the MM IAP image on CMCC when any MMIAP charge exists,
                    // and the carrier image otherwise. One row per escrow follows unless the type
                    // is charges.
                    List<Integer> labels = new ArrayList<Integer>();
                    containChargesPayment = false;
                    if (!chargesCurrentPaying.isEmpty() && !pay_type.equals(TotalPayManagerLegacy.TYPE_ESCROW)) {
                        if (UtilLegacy.getCurrentCarrier() == TotalPayManagerLegacy.CARRIER_CMCC
                                && isMMIAPPaymentType(chargesCurrentPaying)) {
                            labels.add(UtilLegacy.getDrawableIdentifier(getContext(), "tp_img_mmiap"));
                        } else {
                            labels.add(UtilLegacy.getDrawableIdentifier(getContext(), chargesTypeImages[UtilLegacy.getCurrentCarrier()]));
                        }
                        containChargesPayment = true;
                    }
                    if (!pay_type.equals(TotalPayManagerLegacy.TYPE_CHARGES)) {
                        for (PaymentDetail p : escrowPayments) {
                            labels.add(UtilLegacy.getDrawableIdentifier(getContext(), "tp_img_" + p.getType()));
                        }
                    }
                    TPLogger.d(UtilLegacy.getLogName(getClass()), "All showing payment " + labels.size());
                    // The items are drawable ids; getView reuses convertView and otherwise
                    // inflates the image row layout.
                    ArrayAdapter<Integer> options = new ArrayAdapter<Integer>(getContext(),
                            UtilLegacy.getLayoutIdentifier(getContext(), "tp_layout_listitem_img"), labels) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = convertView;
                            if (view == null) {
                                try {
                                    view = UtilLegacy.inflateView(getContext(), "tp_layout_listitem_img");
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            ((ImageView) view).setImageResource(getItem(position));
                            return view;
                        }
                    };

                    paymentList.setAdapter(options);
                    paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "select index :" + position + " chargesCurrentPaying.size:" + chargesCurrentPaying.size
                                    ());
                            // Example: charges plus two escrows give position 0 for charges, 1 for
                            // escrow 0 and 2 for escrow 1. Without a charges row, positions map
                            // straight to escrows.
                            if (containChargesPayment) {
                                if (position == 0) {
                                    payChargesMode();
                                } else {
                                    payEscrowMode(position - 1);
                                }

                            } else {
                                payEscrowMode(position);
                            }
                        }
                    });

                    // The list sits inside a ScrollView, so its height is set to fit all rows, and
                    // the scroll view is then moved to the top.
                    setListViewHeightBasedOnChildren(paymentList);
                    ScrollView scrollview = (ScrollView) UtilLegacy.findViewByName(getContext(), main, "tp_main_scrollview");
                    scrollview.computeScroll();
                    scrollview.fullScroll(ScrollView.FOCUS_UP);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PAY_SUCCESS_TOAST:
                Toast.makeText(getContext(), "计费成功", Toast.LENGTH_LONG).show();
                break;
            case PAY_CANCEL_TOAST:
                String cancel_msg = (String) msg.obj;
                Toast.makeText(getContext(), "计费取消" + (cancel_msg == null ? "" : ":" + cancel_msg), Toast.LENGTH_LONG).show();
                break;
            case PAY_FAIL_TOAST:
                String fail_msg = (String) msg.obj;
                Toast.makeText(getContext(), "计费失败" + (fail_msg == null ? "" : ":" + fail_msg), Toast.LENGTH_LONG).show();
                break;
            // Retry after a charges failure. With a partial payment, the queue is picked again for
            // the remainder. With nothing paid, the full queue is restored and stored payment
            // results carrying this billing's orderid are deleted before starting over. Both paths
            // go back through requestComplete. Cancel reports the failure for the current payment.
            case SHOW_RETRY_DIALOG:
                final String fail_reason_msg = (String) msg.obj;
                final TPAlertDialog retryDialog = TPAlertDialog.getInstance(getContext());

                /**
                 * 设置支付失败提示框
                 * 错误的提示信息仅仅做参考
                 */
                retryDialog.setTitle("支付失败");
                retryDialog.setStickMsgEnable(true);
                retryDialog.setStickMsg("");
                retryDialog.setMessage(fail_reason_msg == null ? "其他原因" : fail_reason_msg);

                retryDialog.setPositiveButton("重试", new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        retryDialog.dismiss();
                        TPLogger.d(UtilLegacy.getLogName(getClass()), "Retry:Restart payments.");
                        if (paymentActAmt > 0) {
                            repickChargesPayments(price - paymentActAmt);
                        } else {
                            chargesCurrentPaying = new ArrayList<PaymentDetail>(chargesPayments);
                            SharedPreferences sps = TPSharedPreferencesManager.getInstance(getContext())
                                    .getPaymentResults();
                            Iterator<?> iter = sps.getAll().entrySet().iterator();
                            while (iter.hasNext()) {
                                // Each stored value is parsed as JSON; an entry that fails to
                                // parse is skipped and the loop goes on.
                                Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
                                try {
                                    JSONObject sp_json = new JSONObject(entry.getValue());
                                    String orderid = sp_json.getString("orderid");
                                    TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "retry:orderid is " + orderid);
                                    TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "retry:billing.getString orderid " + billing.getString("orderid"));
                                    if (orderid.equals(billing.getString("orderid"))) {
                                        TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "retry:delete the old result ,because we'll retry it");
                                        sps.edit().remove(entry.getKey()).commit();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        requestComplete();
                    }
                });

                retryDialog.setNegativeButton("取消", new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        retryDialog.dismiss();
                        TPLogger.d(UtilLegacy.getLogName(getClass()), "Retry:Cancel payments.");
                        notifyChargesPaymentFailure(fail_reason_msg, currentPayment);
                    }
                });
                retryDialog.setCancelable(false);
                retryDialog.show();
                TPLogger.d(UtilLegacy.getLogName(getClass()), "SHOW_RETRY_DIALOG");
                break;
            // Asks the user to fix the network. "设置网络" opens wireless settings and sets
            // isCheckingNetwork so onResume can recheck. "返回" calls the stored listener's
            // cancel(). The dialog cannot be dismissed any other way.
            case SHOW_CONNECT_DIALOG:
                final TPAlertDialog connectDialog = TPAlertDialog.getInstance(getContext());
                connectDialog.setMessage("无法连接网络，请检查您的网络设置");
                connectDialog.setTitle("无网络");

                connectDialog.setPositiveButton("设置网络", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        connectDialog.dismiss();
                        isCheckingNetwork = true;
                        Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        getContext().startActivity(intent);
                    }
                });
                connectDialog.setNegativeButton("返回", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TPLogger.d(UtilLegacy.getLogName(getClass()), "Network setting cancel.");
                        if (listener != null) {
                            listener.cancel();
                        }
                    }
                });
                connectDialog.setCancelable(false);
                connectDialog.show();
                TPLogger.d(UtilLegacy.getLogName(getClass()), "SHOW_CONNECT_DIALOG");
                break;
            // Uploads the final state (complete, pay fail or cancel, carried as an Integer in
            // msg.obj) for proxy clients. The alert dialog is prepared first but shown only when
            // uploading a complete result fails; its retry goes through
            // notifyChargesPaymentSuccess, which sends a new complete upload.
            case FORCE_UPLOAD_BILLING_RESULT:
                final int billingResult = (Integer) msg.obj;
                showRunningProgress("正在上传结果，请稍候。。。");
                final TPAlertDialog alertDialog = TPAlertDialog.getInstance(getContext());
                alertDialog.setTitle("上传失败");
                alertDialog.setMessage("上传计费结果失败!");

                alertDialog.setPositiveButton("重试", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        notifyChargesPaymentSuccess();
                    }
                });
                alertDialog.setNegativeButton("取消", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                            TotalPayManagerLegacy.getTotalPayListener().onFail("上传计费结果失败!", null);
                        }
                        ((Activity) getContext()).finish();
                    }
                });
                alertDialog.setCancelable(false);
                // The outcome comes back through MobileProxyListener: success reports to the
                // listener and finishes, a network error waits for connectivity, and a failure
                // shows the alert for completes.
                BillingManager.getInstance(getContext()).updateBillingClientState(billing, billingResult, paymentActAmt, null, new MobileProxyListener() {

                    @Override
                    public void onBillingUpdateSuccess() {
                        dismissRunningProgress();
                        if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                            if (billingResult == BillingManager.BILLING_STATE_COMPLETE) {
                                showPaymentSuccessToast();
                                TotalPayManagerLegacy.getTotalPayListener().onComplete(paymentActAmt);
                            } else if (billingResult == BillingManager.BILLING_STATE_CANCEL) {
                                TotalPayManagerLegacy.getTotalPayListener().onCancel();
                            } else if (billingResult == BillingManager.BILLING_STATE_PAY_FAIL) {
                                TotalPayManagerLegacy.getTotalPayListener().onFail(null, null);
                            }
                        }
                        ((Activity) getContext()).finish();
                    }

                    @Override
                    public void onNetworkError() {
                        dismissRunningProgress();
                        checkNetwork(new NetworkStateListener() {

                            @Override
                            public void disconnected() {
                                checkNetwork(this);
                            }

                            @Override
                            public void connected() {
                                dismissRunningProgress();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Once reconnected, the same message is sent again to
                                        // repeat the upload.
                                        handler.sendMessage(msg);
                                    }
                                });
                            }

                            @Override
                            public void cancel() {
                                // Giving up while offline falls back to the local cancel path:
                                // toast, cancel state, onCancel and finish.
                                showPaymentCancelToast("网络异常");
                                BillingManager.getInstance(getContext()).updateBillingClientState(
                                        billing, BillingManager.BILLING_STATE_CANCEL);
                                if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                                    TotalPayManagerLegacy.getTotalPayListener().onCancel();
                                }
                                ((Activity) getContext()).finish();
                            }
                        });
                    }

                    // Only a complete result offers the retry dialog; cancel and fail results just
                    // notify the listener.
                    @Override
                    public void onBillingUpdateFailed() {
                        dismissRunningProgress();
                        if (billingResult == BillingManager.BILLING_STATE_COMPLETE) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    alertDialog.show();
                                }
                            });
                        } else if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                            if (billingResult == BillingManager.BILLING_STATE_CANCEL) {
                                TotalPayManagerLegacy.getTotalPayListener().onCancel();
                            } else if (billingResult == BillingManager.BILLING_STATE_PAY_FAIL) {
                                TotalPayManagerLegacy.getTotalPayListener().onFail(null, null);
                            }
                        }
                    }
                });
                break;
        }
        return false;
    }

    /**
     * True if any charge in the list is mode 0 with type TYPE_MMIAP; used to choose the charges
     * icon.
     */
    private boolean isMMIAPPaymentType(List<PaymentDetail> payments) {
        for (PaymentDetail payment : payments) {
            if (payment.getMode() == 0 && payment.getType().equals(TYPE_MMIAP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a ListView's height to show every row without scrolling inside the ScrollView. Each row
     * is measured with measure(0, 0), the dividers between rows are added, plus 5 pixels. Example:
     * three 100 px rows with a 2 px divider give 300 + 4 + 5 = 309.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        params.height += 5;
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * Releases what onCreate set up: the progress dialog, registered receivers, the app-running
     * flag and the logcat capture.
     */
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        UtilLegacy.clearReceivers(getContext());
        UtilLegacy.setAppRunning(false);
        TPLogcat.getInstance().stop();
    }

    /**
     * Callbacks for the proxy result upload started in FORCE_UPLOAD_BILLING_RESULT.
     */
    interface MobileProxyListener {

        public void onBillingUpdateSuccess();

        public void onBillingUpdateFailed();

        public void onNetworkError();
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Lets adapters post any message code to handleMessage; msg becomes msg.obj, as the dialog and
     * toast cases expect.
     */
    @Override
    public void sendUIMessage(int what, String msg) {
        handler.sendMessage(handler.obtainMessage(what, msg));
    }

    @Override
    public JSONObject getBilling() {
        // Adapters read and change this same object, so their changes show up in later state
        // updates.
        return billing;
    }

    /**
     * Loads offline options: entries from the charges config become mode 0 and are kept only if
     * available for the current carrier; every escrow config entry becomes mode 1. Each file is
     * read in its own try, so one failing file does not stop the other from loading.
     */
    private List<PaymentDetail> initOfflinePayments() {
        TPLogger.d(UtilLegacy.getLogName(getClass()), "Init offline payments.");
        List<PaymentDetail> offlinePayments = new ArrayList<PaymentDetail>();
        InputStream is = DataFileManager.getInstance(getContext()).openFile(DataFileManager.CHARGES_CONF_FILE);
        try {
            JSONArray array = new JSONArray(UtilLegacy.consumeStream(is));
            TPLogger.d(UtilLegacy.getLogName(getClass()), "There are " + array.length() + " payments in all.");
            for (int i = 0; i < array.length(); i++) {
                JSONObject paymentDetail = array.getJSONObject(i);
                PaymentDetail pd = new PaymentDetail(paymentDetail, 0);
                if (!UtilLegacy.isPaymentAvailableForCurrentCarrier(pd)) {
                    TPLogger.d(UtilLegacy.getLogName(getClass()), "FID[" + pd.getId() + "]:" + pd.getRemark() + " is not available current carrier or network.");
                    continue;
                } else {
                    offlinePayments.add(pd);
                    TPLogger.d(UtilLegacy.getLogName(getClass()), "FID[" + pd.getId() + "]:" + pd.getRemark() + " has added.");
                }
            }
            TPLogger.d(UtilLegacy.getLogName(getClass()), "Init totalpay.conf complete.");
        } catch (Exception e) {
            TPLogger.w(UtilLegacy.getLogName(getClass()), "Init totalpay.conf error." + e);
        }

        // Init escrow payments;
        try {
            is = DataFileManager.getInstance(getContext()).openFile(DataFileManager.ESCROW_CONF_FILE);
            JSONArray array = new JSONArray(UtilLegacy.consumeStream(is));
            TPLogger.d(UtilLegacy.getLogName(getClass()), "There are " + array.length() + " payments in all.");
            for (int i = 0; i < array.length(); i++) {
                JSONObject paymentDetail = array.getJSONObject(i);
                PaymentDetail pd = new PaymentDetail(paymentDetail, 1);
                offlinePayments.add(pd);
            }
            TPLogger.d(UtilLegacy.getLogName(getClass()), "Init escrow.conf complete.");
        } catch (Exception e) {
            TPLogger.w(UtilLegacy.getLogName(getClass()), "Init escrow.conf error." + e);
        }

        return offlinePayments;
    }

}
