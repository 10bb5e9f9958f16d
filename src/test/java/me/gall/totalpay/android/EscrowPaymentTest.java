/*
 * Checks escrow payments. It covers the card form with its input checks and gateway answers, the
 * Alipay plugin path from the install offer through paid, unpaid and cancelled results, and the
 * plugin's product list adapter. Each test sets the channel's escrow points on the test server,
 * initialises, asks for a payment and drives the payment screen. Outcomes are read from the
 * listener's recorded calls, the server's billing updates and requests, toasts and view texts.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import me.gall.totalpay.android.adapter.AlipayWSPaymentAdapter;

import com.alipay.android.ProductListAdapter;
import com.alipay.android.Products;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.SecurePayPlugin;

public class EscrowPaymentTest extends PaymentTestBase {

	/**
	 * The card point carries a merchant id; the server keeps its own key per merchant id in
	 * merchants, and changing that key breaks the signature check in the refusal test.
	 */
	private static final String CARD = "[{\"id\":101,\"type\":\"yeepaycp\",\"price\":0,\"MerId\":\"10001\",\"MerKey\":\"merchant-key-10001\"}]";
	private static final String ALIPAY = "[{\"id\":102,\"type\":\"alipayws\",\"price\":0}]";

	/**
	 * Prices are in hundredths of a yuan: 3000 reaches the card gateway as 30.0.
	 */
	private PaymentActivity pay(String escrows, int price) throws Exception {
		server.setEscrows("1001", points(escrows));
		init(false);
		TotalPayManagerLegacy.pay(price, "3000金币", TotalPayManagerLegacy.TYPE_ALL, "购买", listener);
		return startScreen(PaymentActivity.class);
	}

	/**
	 * Returns the view only after it exists, since the screen shows it only after its own work has
	 * run.
	 */
	private static View waitForView(Activity screen, String name) {
		waitFor(name, () -> view(content(screen), name) != null);
		return view(content(screen), name);
	}

	/** Fills the card form and confirms it. */
	private static void confirmCard(Activity screen, int cardType, String number, String password) {
		((Spinner) view(content(screen), "tp_yeepaycp_cardtype")).setSelection(cardType);
		((EditText) view(content(screen), "tp_yeepaycp_cardno")).setText(number);
		((EditText) view(content(screen), "tp_yeepaycp_cardpwd")).setText(password);
		// Runs pending UI work so the chosen type and typed texts are in place before the click
		// reads them.
		idle();
		view(content(screen), "tp_yeepaycp_confirm_button").performClick();
	}

	@Test
	public void theCardFormChecksItsInputAndShowsTheGatewaysUnpaidAnswer() throws Exception {
		PaymentActivity screen = pay(CARD, 3000);
		waitForView(screen, "tp_yeepaycp_confirm_button");
		// Taken before the checks, so the equal count below proves the refused inputs sent
		// nothing.
		int requests = server.requests.size();

		// Selection 0 is the unchosen card type and is refused first; an empty card number is
		// refused next.
		confirmCard(screen, 0, "1234567890", "123456");
		assertEquals("充值卡类型未选择", ShadowToast.getTextOfLatestToast());
		confirmCard(screen, 1, "", "123456");
		assertEquals("卡号未填写", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, server.requests.size());

		// With valid input the order goes out: the first billing update has cliState 6 and the
		// merchant id as appid, and the gateway request carries order TP100001 and amount 30.0.
		confirmCard(screen, 1, "1234567890", "123456");
		waitForView(screen, "tp_yeepaycp_fail_reason");
		assertTrue(text(content(screen), "tp_yeepaycp_fail_reason").contains("充值卡未支付"));
		JSONObject orderRequest = server.updates.get(0);
		assertEquals(6, orderRequest.getInt("cliState"));
		assertEquals("10001", orderRequest.getString("appid"));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /cardpro/req.jsp?p1_MerId=10001&p2_Order=TP100001&p3_Amt=30.0")));

		// Leaving an unpaid card form ends the payment in onFail, not onCancel.
		view(content(screen), "tp_yeepaycp_back_button").performClick();
		waitFor("the screen to finish", screen::isFinishing);
		assertEquals(Arrays.asList("onFail Billing fail"), listener.calls);
	}

	@Test
	public void aPaidCardShowsItsBalanceAndCompletesThePayment() throws Exception {
		PaymentActivity screen = pay(CARD, 3000);
		// The info page opens, and its back button returns to the form with the payment still
		// open.
		waitForView(screen, "tp_yeepaycp_info").performClick();
		waitForView(screen, "tp_yeepaycp_info_text");
		view(content(screen), "tp_yeepaycp_back_button").performClick();
		waitForView(screen, "tp_yeepaycp_confirm_button");

		// Marks the current order paid with a card balance of 20, which the success text then
		// shows beside the 30.0 charged.
		server.setCardPaid(server.lastBilling().getString("orderid"), "20");
		confirmCard(screen, 2, "1234567890", "123456");
		waitForView(screen, "tp_yeepaycp_success_info");
		assertTrue(text(content(screen), "tp_yeepaycp_success_info").contains("本次支付金额为30.0元，卡内余额20元"));
		view(content(screen), "tp_yeepaycp_back_button").performClick();
		waitFor("the screen to finish", screen::isFinishing);
		assertEquals(Arrays.asList("onSuccess 101", "onComplete 3000"), listener.calls);
		waitFor("the billing update", () -> updates().contains("1:3000"));
	}

	@Test
	public void theGatewaysRefusalsShowTheirReason() throws Exception {
		PaymentActivity screen = pay(CARD, 8000);
		waitForView(screen, "tp_yeepaycp_confirm_button");
		confirmCard(screen, 3, "1234567890", "123456"); // a 50 yuan card for 80 yuan
		waitForView(screen, "tp_yeepaycp_fail_reason");
		assertEquals("支付金额有误", text(content(screen), "tp_yeepaycp_fail_reason"));

		// With a key the client's point doesn't share, the second payment's request fails the
		// signature check.
		server.merchants.put("10001", "another-key");
		TotalPayManagerLegacy.pay(3000, "3000金币", TotalPayManagerLegacy.TYPE_ALL, "购买", listener);
		screen = startScreen(PaymentActivity.class);
		waitForView(screen, "tp_yeepaycp_confirm_button");
		confirmCard(screen, 3, "1234567890", "123456");
		waitForView(screen, "tp_yeepaycp_fail_reason");
		assertEquals("签名较验失败或未知错误", text(content(screen), "tp_yeepaycp_fail_reason"));
	}

	@Test
	public void withoutTheAlipayPluginItsInstallIsOffered() throws Exception {
		PaymentActivity screen = pay(ALIPAY, 3000);
		// The plugin package isn't installed, so the adapter first offers to install it.
		View dialog = waitForDialog("提示");
		assertEquals(app.getString(UtilLegacy.getStringIdentifier(app, "confirm_install")),
				text(dialog, "tp_alert_content"));
		view(dialog, "tp_alert_left_btn").performClick();

		Intent installer = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer gets a file copied out of the bundled asset, with the same content.
		assertEquals(UtilLegacy.consumeStream(app.getAssets().open("20121018133442msp.apk")),
				UtilLegacy.consumeStream(new FileInputStream(installer.getData().getPath())));

		screenController.pause().resume(); // back from the installer without installing
		// Coming back without the plugin asks again; the right button then cancels.
		dialog = waitForDialog("提示");
		view(dialog, "tp_alert_right_btn").performClick();
		waitFor("the screen to finish", screen::isFinishing);
		assertTrue(listener.has("onCancel"));
	}

	/** Installs the plugin stand-in, pays, and hands its answer back to the payment screen. */
	private PaymentActivity payWithPlugin(String answer) throws Exception {
		PackageInfo plugin = new PackageInfo();
		// Registering a package under this name is what makes the adapter treat the plugin as
		// present.
		plugin.packageName = AlipayWSPaymentAdapter.PLUGIN_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(plugin);
		PaymentActivity screen = pay(ALIPAY, 3000);
		Intent[] started = new Intent[1];
		// Each poll takes the next activity started for a result; any that isn't the pay action is
		// dropped until the pay request appears.
		waitFor("the plugin", () -> {
			ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
			if (next != null && AlipayWSPaymentAdapter.ACTION_PAY.equals(next.intent.getAction())) {
				started[0] = next.intent;
			}
			return started[0] != null;
		});
		Intent order = started[0];
		// The plugin gets the same order id the server issued for this billing.
		assertEquals(server.lastBilling().getString("orderid"), order.getStringExtra("orderid"));
		// A null answer leaves the plugin without an answer for this order, which is the unpaid
		// case.
		if (answer != null) {
			SecurePayPlugin.setAnswer(order.getStringExtra("orderid"), answer);
		}
		// A copy of the request starts the plugin screen, whose result code and intent are fed
		// back as the payment screen's activity result.
		Activity pluginScreen = Robolectric.buildActivity(SecurePayPlugin.class, new Intent(order)).create().get();
		shadowOf(screen).receiveResult(order, shadowOf(pluginScreen).getResultCode(),
				shadowOf(pluginScreen).getResultIntent());
		waitFor("the screen to finish", screen::isFinishing);
		return screen;
	}

	/**
	 * Each plugin answer maps to one listener outcome and one update entry: paid gives success
	 * then completion with "1:3000", no answer a failure with "4:0", cancelled a cancel with
	 * "5:0".
	 */
	@Test
	public void anAlipayOrderThePluginPaidCompletes() throws Exception {
		payWithPlugin(AlipayWSPaymentAdapter.STATUS_PAID);
		assertEquals(Arrays.asList("onSuccess 102", "onComplete 3000"), listener.calls);
		waitFor("the billing update", () -> updates().contains("1:3000"));
	}

	@Test
	public void anAlipayOrderLeftUnpaidFails() throws Exception {
		payWithPlugin(null);
		assertEquals(Arrays.asList("onFail 订单未支付"), listener.calls);
		waitFor("the billing update", () -> updates().contains("4:0"));
	}

	@Test
	public void anAlipayOrderTheUserCancelledCancels() throws Exception {
		payWithPlugin(AlipayWSPaymentAdapter.STATUS_CANCELLED);
		assertEquals(Arrays.asList("onCancel"), listener.calls);
		waitFor("the billing update", () -> updates().contains("5:0"));
	}

	@Test
	public void theProductListShowsEachProduct() {
		ArrayList<Products.ProductDetail> products = new ArrayList<Products.ProductDetail>();
		for (String name : new String[] { "金币", "钻石" }) {
			Products.ProductDetail product = new Products.ProductDetail();
			product.subject = name;
			product.body = "100" + name;
			product.price = "1.00元";
			products.add(product);
		}
		// The adapter renders one row per product; row 1 is the second product.
		ProductListAdapter adapter = new ProductListAdapter(app, products);
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(1, null, null);
		assertEquals("钻石", text(row, "subject"));
		assertEquals("100钻石", text(row, "body"));
		assertEquals("1.00元", text(row, "price"));
	}
}
