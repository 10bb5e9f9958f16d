/*
 * Runs a prepaid phone-card payment screen inside the host Activity: it collects card details,
 * asks BillingManager for an order id, sends every parameter as one GET query to the card gateway,
 * then polls the billing server until the result arrives. pay() stores the context, billing JSON,
 * listener and detail, then posts SHOW_YEEPAYMAIN. Every screen and dialog change goes through the
 * Handler, which also records the last message code in state for onBack. Network work runs in
 * tasks from UtilLegacy.executeTask and reaches the UI only by posting messages. The buttons on
 * the final success or fail screen report the outcome to the listener.
 */
package me.gall.totalpay.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.gall.totalpay.android.BillingManager;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.TotalPayManagerLegacy;
import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.ui.TPProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class YeepayCPPaymentAdapter extends EscrowPaymentAdapter {

	private Context context;
	private PaymentDetail paymentDetail;
	private TPProgressDialog progressDialog;
	private JSONObject billing;
	private TotalPayManager.TotalPayListener listener;
	/**
	 * Name of the SharedPreferences file that maps a device id to the first registration time sent
	 * for that device.
	 */
	private static final String TP_YEEPAY_USERS = "TP_YEEPAY_USERS";

	/**
	 * Message codes for the Handler; codes 3 to 6 choose which layout replaces the Activity
	 * content.
	 */
	private static final int SHOW_PROCESSING_DIALOG = 1;
	private static final int HIDE_PROCESSING_DIALOG = 2;
	private static final int SHOW_YEEPAYINFO = 3;
	private static final int SHOW_YEEPAYMAIN = 4;
	private static final int SHOW_YEEPAYFAIL = 5;
	private static final int SHOW_YEEPAYSUCCESS = 6;
	private static final int SHOW_ERROR_TOAST = 7;
	/**
	 * Index 0 is a prompt entry. YEEPAY_CARD_TYPES_CODE runs parallel to it with null at index 0,
	 * so choosing the prompt leaves pd_FrpId null and localCheckParams rejects the form.
	 */
	private static final String[] YEEPAY_CARD_TYPES = { "请选择充值卡类型",
			"移动卡", "联通卡", "电信卡" };
	/**
	 * Card face values offered in the second spinner; localCheckParams parses the chosen one as an
	 * integer and accepts 0 to 1000.
	 */
	private static final String[] YEEPAY_CARD_AMT_TYPES = { "50", "100" };
	private static final String[] YEEPAY_CARD_TYPES_CODE = { null, "SZX",
			"UNICOM", "TELECOM" };

	/**
	 * Gateway request parameters, filled by the confirm click and appended in this order by
	 * constructBillingParams; p2_Order is set only in requestBillingComplete, once the order id
	 * exists.
	 */
	private String p1_MerId;
	private String p2_Order;
	private String p3_Amt;
	private String p4_verifyAmt;
	private String p5_Pid;
	private String p6_Pcat;
	private String p7_Pdesc;
	private String p8_Url;
	private String pa7_cardAmt;
	private String pa8_cardNo;
	private String pa9_cardPwd;
	private String pd_FrpId;
	private String pz_userId;
	private String pz1_userRegTime;
	private String MerKey;

	/**
	 * Last message code the Handler processed; it is written on the Handler's thread and read by
	 * onBack.
	 */
	private int state;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the adapter, and the
	 * view changes below rely on that thread being the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Set before the switch, so progress and toast messages also overwrite it; after
			// SHOW_PROCESSING_DIALOG, state is 1 and onBack returns false.
			state = msg.what;
			switch (msg.what) {
			case SHOW_PROCESSING_DIALOG:
				// The dialog is created once and reused, and the default text is set only at
				// creation, so a later message with a null obj keeps the last text shown, such as
				// the long polling notice.
				if (progressDialog == null) {
					progressDialog = new TPProgressDialog(context);
					progressDialog.setMessage("请稍候");
					progressDialog.setCancelable(false);
				}
				if (msg.obj != null) {
					progressDialog.setMessage((String) msg.obj);
				}
				progressDialog.show();
				TPLogger
						.d(UtilLegacy.getLogName(getClass()),
								"SHOW_PROCESSING_DIALOG");
				break;
			case HIDE_PROCESSING_DIALOG:
				// A hide request with no dialog, or with one already closed, does nothing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					TPLogger.d(UtilLegacy.getLogName(getClass()),
							"HIDE_PROCESSING_DIALOG");
				}
				break;
			case SHOW_YEEPAYMAIN:
				showMainView();
				break;
			case SHOW_YEEPAYINFO:
				showInfoView();
				break;
			case SHOW_YEEPAYFAIL:
				showFailView((String) msg.obj);
				break;
			case SHOW_YEEPAYSUCCESS:
				showSuccessView((String) msg.obj);
				break;
			case SHOW_ERROR_TOAST:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	/**
	 * Posts instead of calling showMainView directly, so the form is built on the Handler's thread
	 * whatever thread calls pay.
	 */
	public void pay(PaymentContext context, PaymentDetail paymentDetail,
			TotalPayManager.TotalPayListener listener) {
		this.context = context.getContext();
		this.billing = context.getBilling();
		this.listener = listener;
		this.paymentDetail = paymentDetail;
		handler.sendEmptyMessage(SHOW_YEEPAYMAIN);
	}

	/**
	 * The back button posts SHOW_YEEPAYMAIN, which inflates and wires a fresh form instead of
	 * restoring the earlier view.
	 */
	private void showInfoView() {
		Activity activity = (Activity) this.context;
		try {
			ViewGroup main = (ViewGroup) UtilLegacy.inflateView(activity,
					"tp_yeepaycp_info");
			activity.setContentView(main);
			Button confirm = (Button) UtilLegacy.findViewByName(activity, main,
					"tp_yeepaycp_back_button");
			confirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handler.sendEmptyMessage(SHOW_YEEPAYMAIN);
				}
			});
			TextView text = (TextView) UtilLegacy.findViewByName(activity,
					main, "tp_yeepaycp_info_text");
			// The help text is an HTML string resource found by name and rendered with its markup.
			text.setText(Html.fromHtml(context.getString(UtilLegacy
					.getStringIdentifier(context, "tp_yeepaycp_info_detail"))));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reason is rendered as HTML because the result messages built below contain <br /> and
	 * <b>. Its button only reports onFail, so this screen offers no retry.
	 */
	private void showFailView(String reason) {
		dismissPayingProgress();
		Activity activity = (Activity) this.context;
		try {
			ViewGroup main = (ViewGroup) UtilLegacy.inflateView(activity,
					"tp_yeepaycp_fail");
			activity.setContentView(main);
			TextView reasonView = (TextView) UtilLegacy.findViewByName(activity,
					main, "tp_yeepaycp_fail_reason");
			reasonView.setText(Html.fromHtml(reason));
			Button confirm = (Button) UtilLegacy.findViewByName(activity, main,
					"tp_yeepaycp_back_button");
			confirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						listener.onFail("Billing fail", paymentDetail);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * balance is the whole HTML success message built in requestBillingResult, not a number.
	 */
	private void showSuccessView(String balance) {
		dismissPayingProgress();
		Activity activity = (Activity) this.context;
		try {
			ViewGroup main = (ViewGroup) UtilLegacy.inflateView(activity,
					"tp_yeepaycp_success");
			activity.setContentView(main);
			TextView reasonView = (TextView) UtilLegacy.findViewByName(activity,
					main, "tp_yeepaycp_success_info");
			reasonView.setText(Html.fromHtml(balance));
			Button confirm = (Button) UtilLegacy.findViewByName(activity, main,
					"tp_yeepaycp_back_button");
			confirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						listener.onSuccess(paymentDetail);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only FileNotFoundException is caught here, so other failures from the lookups propagate into
	 * the Handler's dispatch.
	 */
	private void showMainView() {
		try {
			Activity activity = (Activity) this.context;
			ViewGroup main = (ViewGroup) UtilLegacy.inflateView(activity,
					"tp_yeepaycp_main");
			Spinner cardtypes = (Spinner) UtilLegacy.findViewByName(activity,
					main, "tp_yeepaycp_cardtype");
			ArrayAdapter<String> cardTypeAdapter = new ArrayAdapter<String>(activity,
					UtilLegacy.getLayoutIdentifier(this.context,
							"tp_layout_spinner"), YEEPAY_CARD_TYPES);
			cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cardtypes.setAdapter(cardTypeAdapter);
			cardtypes.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Maps the spinner position into the parallel code array; position 0 yields
					// null.
					pd_FrpId = YEEPAY_CARD_TYPES_CODE[position];
				}

				public void onNothingSelected(AdapterView<?> parent) {
					pd_FrpId = null;
				}
			});
			Spinner cardamts = (Spinner) UtilLegacy.findViewByName(activity,
					main, "tp_yeepaycp_cardamt");
			ArrayAdapter<String> cardAmtAdapter = new ArrayAdapter<String>(activity,
					UtilLegacy.getLayoutIdentifier(this.context,
							"tp_layout_spinner"), YEEPAY_CARD_AMT_TYPES);
			cardAmtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cardamts.setAdapter(cardAmtAdapter);
			cardamts.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					pa7_cardAmt = YEEPAY_CARD_AMT_TYPES[position];
				}

				public void onNothingSelected(AdapterView<?> parent) {
					pa7_cardAmt = null;
				}
			});
			activity.setContentView(main);
			final Button confirm = (Button) UtilLegacy.findViewByName(activity,
					main, "tp_yeepaycp_confirm_button");
			confirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Merchant id and key come from the payment detail's params.
					p1_MerId = paymentDetail.getParam("MerId");
					MerKey = paymentDetail.getParam("MerKey");
					// The amount is price / 100 written by String.valueOf(float); price 600 gives
					// "6.0", and a price below 10 is raised to 10, giving "0.1".
					int price = paymentDetail.getPrice();
					if (price < 10) {
						price = 10;
					}
					p3_Amt = String.valueOf(price / 100.0f);
					p4_verifyAmt = "true";
					try {
						// If the name lookup throws, p5_Pid keeps its earlier value, null on the
						// first attempt, and the request still goes ahead.
						p5_Pid = BillingManager.getBillingProductName(billing);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					p6_Pcat = "手机游戏";
					p7_Pdesc = Build.MANUFACTURER + " " + Build.MODEL;
					p8_Url = getCallbackURL();
					pa8_cardNo = ((EditText) UtilLegacy.findViewByName(activity,
							main, "tp_yeepaycp_cardno")).getText().toString();
					pa9_cardPwd = ((EditText) UtilLegacy.findViewByName(
							activity, main, "tp_yeepaycp_cardpwd")).getText()
							.toString();
					// The first confirm on a device stores the current time under its id, and
					// every later order from that device sends the same stored timestamp.
					pz_userId = UtilLegacy.getDeviceUniqueID(YeepayCPPaymentAdapter.this.context);
					pz1_userRegTime = getUserReg(activity, pz_userId);
					if (pz1_userRegTime == null) {
						pz1_userRegTime = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						saveUserReg(YeepayCPPaymentAdapter.this.context, pz_userId, pz1_userRegTime);
					}
					// After a passing check the button is disabled, so repeated taps cannot start
					// a second order.
					if (localCheckParams()) {
						confirm.setEnabled(false);
						final InputMethodManager inputManager = (InputMethodManager) YeepayCPPaymentAdapter.this.context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// getCurrentFocus can return null, so the keyboard is hidden only when a
						// view has focus.
						if (activity.getCurrentFocus() != null)
							inputManager.hideSoftInputFromWindow(activity
									.getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						showRunningProgress();
						// The order id comes back asynchronously through requestBillingComplete on
						// success or requestBillingError on failure.
						BillingManager.getInstance(
								YeepayCPPaymentAdapter.this.context)
								.addBillingProperty("appid", p1_MerId);
						BillingManager.getInstance(
								YeepayCPPaymentAdapter.this.context)
								.requestBillingOrderId(paymentDetail,
										YeepayCPPaymentAdapter.this,
										YeepayCPPaymentAdapter.this.billing);
					}
				}
			});
			TextView info = (TextView) UtilLegacy.findViewByName(activity,
					main, "tp_yeepaycp_info");
			info.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handler.sendEmptyMessage(SHOW_YEEPAYINFO);
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in order: card type, amount, card number of 1 to 20 characters, then password of
	 * 1 to 19 characters. The first failure shows a toast and returns false; for example, amount
	 * "100" with an empty card number stops at the card-number check.
	 */
	private boolean localCheckParams() {
		if (pd_FrpId == null) {
			Toast.makeText(this.context, "充值卡类型未选择", Toast.LENGTH_SHORT).show();
		} else if (pa7_cardAmt.length() > 0) {
			try {
				int price = Integer.parseInt(pa7_cardAmt);
				if (price < 0 || price > 1000) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(this.context, "非法的充值卡面额" + pa7_cardAmt,
						Toast.LENGTH_SHORT).show();
				return false;
			}
			if (pa8_cardNo.length() <= 0) {
				Toast.makeText(this.context, "卡号未填写", Toast.LENGTH_SHORT).show();
			} else if (pa8_cardNo.length() > 20) {
				Toast.makeText(this.context, "卡号非法", Toast.LENGTH_SHORT).show();
			} else if (pa9_cardPwd.length() <= 0) {
				Toast.makeText(this.context, "卡密未填写", Toast.LENGTH_SHORT).show();
			} else if (pa9_cardPwd.length() > 19) {
				Toast.makeText(this.context, "卡密非法", Toast.LENGTH_SHORT).show();
			} else {
				return true;
			}
		} else {
			Toast.makeText(this.context, "面额未填写", Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * Returns null when the device id has no entry, which the confirm click treats as first use.
	 */
	private String getUserReg(Context context, String uid) {
		SharedPreferences setting = context.getApplicationContext()
				.getSharedPreferences(TP_YEEPAY_USERS, Context.MODE_PRIVATE);
		return setting.getString(uid, null);
	}

	private void saveUserReg(Context context, String uid, String regDate) {
		SharedPreferences setting = context.getApplicationContext()
				.getSharedPreferences(TP_YEEPAY_USERS, Context.MODE_PRIVATE);
		// commit() writes synchronously, so the timestamp is saved before the order request
		// starts.
		setting.edit().putString(uid, regDate).commit();
	}

	public boolean forceNetwork() {
		return true;
	}

	public void onResult(Intent resultIntent) {

	}

	/**
	 * The type number 4 is also inserted into the callback path by getCallbackURL.
	 */
	public int getPaymentType() {
		return 4;
	}

	/**
	 * Test mode switches only the host; the path stays the same.
	 */
	private String getBillingAddress() {
		return (TotalPayManagerLegacy.isTestMode(context) ? "http://test-server.example"
				: "http://pay-server.example")
				+ "/cardpro/req.jsp";
	}

	/**
	 * Sent as p8_Url; with type 4 the path ends in /escrow/4/order/result.
	 */
	private String getCallbackURL() {
		return (TotalPayManagerLegacy.isTestMode(context) ? "http://test-server.example"
				: "http://pay-server.example")
				+ "/totalpayserver/escrow/"
				+ getPaymentType()
				+ "/order/result";
	}

	/**
	 * Values are appended without URL encoding, and a null field becomes the text "null" through
	 * StringBuilder.append; parseUrl does the escaping later. pa_MP is always sent empty.
	 */
	private String constructBillingParams()
			throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		builder.append("?p1_MerId=").append(p1_MerId);
		builder.append("&p2_Order=").append(p2_Order);
		builder.append("&p3_Amt=").append(p3_Amt);
		builder.append("&p4_verifyAmt=").append(p4_verifyAmt);
		builder.append("&p5_Pid=").append(p5_Pid);
		builder.append("&p6_Pcat=").append(p6_Pcat);
		builder.append("&p7_Pdesc=").append(p7_Pdesc);
		builder.append("&p8_Url=").append(p8_Url);
		builder.append("&pa_MP=");
		builder.append("&pa7_cardAmt=").append(pa7_cardAmt);
		builder.append("&pa8_cardNo=").append(pa8_cardNo);
		builder.append("&pa9_cardPwd=").append(pa9_cardPwd);
		builder.append("&pd_FrpId=").append(pd_FrpId);
		builder.append("&pz_userId=").append(pz_userId);
		builder.append("&pz1_userRegTime=").append(pz1_userRegTime);
		builder.append("&MerKey=").append(MerKey);
		return builder.toString();
	}

	/**
	 * Splitting the URL into parts and passing them to the multi-argument URI constructor quotes
	 * illegal characters; for example, the space in p7_Pdesc becomes %20.
	 */
	private URL parseUrl(String rawURL) throws Exception {
		URL url = new URL(rawURL);
		URI uri = new URI(url.getProtocol(), url.getAuthority(),
				url.getPath(), url.getQuery(), url.getRef());
		// ASCII form: the product category and description are Chinese, which a URL must escape
		return new URL(uri.toASCIIString());
	}

	/**
	 * Called by BillingManager with the order JSON. The gateway call runs on a background task,
	 * and every exception, from a non-200 response to a gateway error code, becomes a
	 * SHOW_YEEPAYFAIL message carrying its text.
	 */
	public void requestBillingComplete(final JSONObject billingJson)
			throws Exception {
		this.p2_Order = billingJson.getString("orderid");
		UtilLegacy.executeTask(new Runnable() {

			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = parseUrl(getBillingAddress()
							+ constructBillingParams());
					// The query carries the card password and merchant key, so only the address is logged
					TPLogger.d(UtilLegacy.getLogName(getClass()), "Create:"
							+ getBillingAddress());
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setRequestMethod("GET");
					conn.connect();
					int resp = conn.getResponseCode();
					TPLogger.d(UtilLegacy.getLogName(getClass()), "RESPONSE:"
							+ resp);
					if (resp != 200) {
						throw new Exception("响应码错误:" + resp);
					}
					InputStream is = conn.getInputStream();
					String output = UtilLegacy.consumeStream(is);
					TPLogger.d(UtilLegacy.getLogName(getClass()), "RESPONSE:"
							+ output);
					// The reply is plain text scanned for a code, first after the status label up
					// to ']', then after "errorCode:" up to ';'. For example, "errorCode:66;"
					// yields "66", which selects case 66.
					String codeLabel = "订单的提交状态[r1_Code：";
					int start = output.indexOf(codeLabel);
					int end;
					if (start == -1) {
						codeLabel = "errorCode:";
						start = output.indexOf(codeLabel);
						if (start == -1) {
							throw new Exception("非法订单");
						} else {
							end = output.indexOf(";", start);
						}
					} else {
						end = output.indexOf("]", start);
					}
					if (end == -1) {
						throw new Exception("未知错误" + output);
					}
					String code = output.substring(
							start + codeLabel.length(), end);
					// A non-numeric code throws NumberFormatException, and its message is shown on
					// the fail screen.
					int result = Integer.parseInt(code);
					switch (result) {
					case -1: // 签名较验失败。
						throw new Exception("签名较验失败或未知错误");
					// Code 1 means the card was accepted. The task waits 12 seconds on its worker
					// thread before polling, with the progress dialog showing the waiting notice.
					case 1:
						showRunningProgress("正在获取支付结果，该过程可能需要2分钟，请耐心等待");
						SystemClock.sleep(12 * 1000);
						requestBillingResult(0);
						break;
					case 2: // 卡密成功处理过或者提交卡号过于频繁。
						throw new Exception("卡密成功处理过或者提交卡号过于频繁");
					case 5: // 卡数量过多。

						throw new Exception("卡数量过多，目前最多支持10张卡");
					case 11: // 订单号重复。

						throw new Exception("订单号重复");
					case 66: // 支付金额有误。

						throw new Exception("支付金额有误");
					case 95: // 支付方式未开通。

						throw new Exception("支付方式未开通");
					case 112: // 业务状态不可用，未开通此类卡业务。

						throw new Exception("业务状态不可用，未开通此类卡业务");
					case 8001: // 卡面额组填写错误。

						throw new Exception("卡面额组填写错误");
					case 8002: // 卡号密码为空或者数量不相等（使用组合支付时）

						throw new Exception("卡号密码为空或者数量不相等（使用组合支付时）");
					default:
						throw new Exception("未知错误" + output);
					}
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL,
							e.getMessage()));
					TPLogger.w(UtilLegacy.getLogName(getClass()),
							"Validate Billing Error" + e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	/**
	 * Polls the billing server by billing id: serState 1 is success, above 1 is failure, anything
	 * else is retried. time counts attempts; requests go out at time 0 to 3 with 30-second gaps,
	 * so after 12 + 3 × 30 = 102 seconds of waiting the order-number hint is shown.
	 */
	private void requestBillingResult(final int time) {
		UtilLegacy.executeTask(new Runnable() {

			public void run() {
				HttpURLConnection conn = null;
				// This local shadows the field. An exception leaves it at 0, so a network or parse
				// error counts as pending and is retried.
				int state = 0;
				String balanceamt = "0";
				String reason = "网络错误";
				try {
					URL url = parseUrl(BillingManager
							.getBillingHost(context) + "tpbilling/"
							+ billing.getInt("id"));
					TPLogger.d(UtilLegacy.getLogName(getClass()), "GET:" + url);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(10 * 1000);
					conn.connect();
					int resp = conn.getResponseCode();
					TPLogger.d(UtilLegacy.getLogName(getClass()), "RESPONSE:"
							+ resp);
					if (resp != 200) {
						throw new Exception("ResponseCode:" + resp);
					}
					InputStream is = conn.getInputStream();
					String output = UtilLegacy.consumeStream(is);
					TPLogger.d(UtilLegacy.getLogName(getClass()), "RESPONSE:"
							+ output);
					JSONObject response = new JSONObject(output);
					state = Integer.parseInt(response.getString("serState"));
					if (state == 1) {
						balanceamt = response.getString("balanceamt");
					} else {
						reason = response.getString("failRemark");
					}
				} catch (Exception e) {
					TPLogger.w(UtilLegacy.getLogName(getClass()),
							e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					// Deciding in finally makes every outcome, including exceptions, reach exactly
					// one of these branches.
					if (state == 1) {
						dismissPayingProgress();
						handler.sendMessage(handler.obtainMessage(
								SHOW_YEEPAYSUCCESS, "支付成功，本次支付金额为" + p3_Amt
										+ "元，卡内余额" + balanceamt
										+ "元<br /><b>余额有效期为1个月<b/>，在有效期内您可以多次使用直至余额为0，谢谢"));
					} else if (state > 1) {
						dismissPayingProgress();
						handler.sendMessage(handler
								.obtainMessage(SHOW_YEEPAYFAIL,
										"很遗憾，本次支付失败，您可以返回重新进行支付。<br />失败原因：" + reason));
					} else if (time > 2) {
						dismissPayingProgress();
						handler.sendMessage(handler.obtainMessage(
								SHOW_YEEPAYFAIL, getMissingErrorHint()));
					} else {
						// Each retry sleeps on the worker thread, then schedules a new task, so
						// nothing blocks the UI.
						SystemClock.sleep(30 * 1000);
						requestBillingResult(time + 1);
					}
				}
			}
		});
	}

	/**
	 * Shows the order id so the user can quote it when asking about an unfinished payment.
	 */
	private String getMissingErrorHint() {
		return "支付未完成，您的订单号码为：<b>" + p2_Order
				+ "</b>，请牢记订单号码，致电客服解决问题，客服电话：010-12345678。";
	}

	/**
	 * Order id creation failed. The failure goes straight to the listener and the current view is
	 * left unchanged.
	 */
	public void requestBillingError(Exception e) {
		TPLogger.w(UtilLegacy.getLogName(getClass()),
				"Fail to create billing." + e);
		listener.onFail("Create Billing Error", paymentDetail);
	}

	private void showRunningProgress() {
		showRunningProgress(null);
	}

	/**
	 * Posting through the Handler lets the background tasks show the dialog without touching views
	 * themselves.
	 */
	private void showRunningProgress(String message) {
		handler.sendMessage(handler.obtainMessage(SHOW_PROCESSING_DIALOG,
				message));
	}

	private void dismissPayingProgress() {
		handler.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
	}

	/**
	 * Returns true only while the last handled message was SHOW_YEEPAYMAIN; any later message,
	 * including a progress message, changes state and the result.
	 */
	public boolean onBack() {
		if (state == SHOW_YEEPAYMAIN)
			return true;
		return false;
	}
}
