package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.gall.totalpay.android.adapter.AlipayWSPaymentAdapter;

/**
 * STAND-IN for the Alipay secure-pay plugin, a third party's app that is not rebuilt: its pay
 * screen answers the SDK's order with unpaid, unless a test's own call gave that order another
 * answer (paid, or cancelled by the user).
 */
public class SecurePayPlugin extends Activity {

	private static final Map<String, String> answers = new ConcurrentHashMap<String, String>();

	public static void setAnswer(String orderid, String status) {
		answers.put(orderid, status);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String status = answers.remove(getIntent().getStringExtra("orderid"));
		setResult(RESULT_OK, new Intent()
				.putExtra(AlipayWSPaymentAdapter.EXTRA_STATUS, status == null ? "unpaid" : status)
				.putExtra(AlipayWSPaymentAdapter.EXTRA_MEMO, status == null ? "订单未支付" : null));
		finish();
	}
}
