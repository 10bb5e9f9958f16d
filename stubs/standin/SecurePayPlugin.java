package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.gall.totalpay.android.adapter.AlipayWSPaymentAdapter;

/**
 * STAND-IN for the Alipay secure-pay plugin, a third party's app that is not rebuilt: its pay
 * screen answers the SDK's order with unpaid, unless a test's own call set that order paid.
 */
public class SecurePayPlugin extends Activity {

	private static final Set<String> paidOrders = ConcurrentHashMap.newKeySet();

	public static void setPaid(String orderid) {
		paidOrders.add(orderid);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean paid = paidOrders.remove(getIntent().getStringExtra("orderid"));
		setResult(RESULT_OK, new Intent().putExtra(AlipayWSPaymentAdapter.EXTRA_STATUS,
				paid ? AlipayWSPaymentAdapter.STATUS_PAID : "unpaid")
				.putExtra(AlipayWSPaymentAdapter.EXTRA_MEMO, paid ? null : "订单未支付"));
		finish();
	}
}
