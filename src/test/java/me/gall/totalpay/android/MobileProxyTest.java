/*
 * Checks the mobile proxy screen, which shows the order as a QR code for another device to pay. It
 * covers the step buttons and the order code's contents. It checks verification before and after
 * the server marks the code paid. It also covers the ways out: the close button, the back key and
 * a missing network.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class MobileProxyTest extends PaymentTestBase {

	private MobileProxyActivity open() throws Exception {
		// channel(0, 1) sends this payment to the proxy screen; after the random-code request, the
		// pause lets the answer reach the screen.
		server.setChannel("1001", channel(0, 1));
		init(false);
		TotalPayManagerLegacy.pay(300, "300金币", TotalPayManagerLegacy.TYPE_ALL, "购买300金币", listener);
		MobileProxyActivity screen = startScreen(MobileProxyActivity.class);
		waitFor("the random code", () -> server.requests.contains("GET /payserver/mobileProxy/randomCode"));
		Thread.sleep(200);
		return screen;
	}

	private static void click(Activity screen, String button) {
		view(content(screen), button).performClick();
		idle();
	}

	/** Reads the QR code the screen shows. */
	private static String qrCode(Activity screen) throws Exception {
		Bitmap image = ((BitmapDrawable) ((ImageView) view(content(screen), "tp_proxypay_code_img")).getDrawable()).getBitmap();
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			// A pixel of 0 is fully transparent, so the untouched background turns white and every
			// drawn pixel black before decoding.
			pixels[i] = pixels[i] == 0 ? 0xFFFFFFFF : 0xFF000000; // the code's modules on white
		}
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
	}

	@Test
	public void theProxyScreenWalksToTheOrderCodeAndCompletesOncePaid() throws Exception {
		MobileProxyActivity screen = open();
		assertEquals("购买300金币", text(content(screen), "tp_intro_msg"));
		assertEquals("300金币", text(content(screen), "tp_intro_product"));
		// The price of 300 hundredths shows as 3 yuan.
		assertEquals("3元", text(content(screen), "tp_intro_price"));

		// The first press shows a QR code holding the download address; the second shows one
		// holding the order as JSON.
		click(screen, "tp_mobilepay_btn_1");
		assertEquals("http://portal.example/minisite/pay/totalpay-android-mobile-proxy-test.apk", qrCode(screen));
		click(screen, "tp_mobilepay_btn_1");
		JSONObject order = new JSONObject(qrCode(screen));
		assertEquals(300, order.getInt("price"));
		assertEquals("300金币", order.getString("productName"));
		assertEquals("1001", order.getString("cid"));
		String code = order.getString("randomCode");

		// Verifying before the server knows of a payment moves to the retry state and tells the
		// listener nothing.
		click(screen, "tp_mobilepay_btn_2_2");
		waitFor("step 4", () -> app.getString(R.string.tp_proxypay_btn_invalidate_again)
				.equals(text(content(screen), "tp_mobilepay_btn_2_2")));
		assertTrue(listener.calls.isEmpty());

		// Once the server holds a payment of 300 for this code, the next verify completes with the
		// full price.
		server.setProxyPaid(code, 300);
		click(screen, "tp_mobilepay_btn_2_2");
		waitFor("the screen to finish", screen::isFinishing);
		assertEquals(Arrays.asList("onComplete 300"), listener.calls);
	}

	@Test
	public void aServerErrorLeadsToStep4AndCloseCancels() throws Exception {
		MobileProxyActivity screen = open();
		click(screen, "tp_mobilepay_btn_1");
		click(screen, "tp_mobilepay_btn_1");
		// A server error on verify also reaches step 4, recognised by the pay-again text.
		server.down = true;
		click(screen, "tp_mobilepay_btn_2_2");
		waitFor("step 4", () -> app.getString(R.string.tp_proxypay_btn_pay_again)
				.equals(text(content(screen), "tp_mobilepay_btn_2_1")));

		click(screen, "tp_mobileproxy_close_btn");
		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("onCancel"), listener.calls);
	}

	@Test
	public void theBackKeyAsksBeforeCancelling() throws Exception {
		MobileProxyActivity screen = open();
		// The back key doesn't cancel at once; the dialog's left button confirms it.
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		View exit = waitForDialog("提示");
		assertEquals("确定退出吗？", text(exit, "tp_alert_content"));
		view(exit, "tp_alert_left_btn").performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("onCancel"), listener.calls);
	}

	@Test
	public void withoutANetworkTheConnectDialogShows() throws Exception {
		server.setChannel("1001", channel(0, 1));
		init(false);
		disconnect();
		TotalPayManagerLegacy.pay(300, "300金币", TotalPayManagerLegacy.TYPE_ALL, "购买300金币", listener);
		MobileProxyActivity screen = startScreen(MobileProxyActivity.class);
		// With no network the dialog appears at once, and its right button cancels.
		view(waitForDialog("无网络"), "tp_alert_right_btn").performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("onCancel"), listener.calls);
	}
}
