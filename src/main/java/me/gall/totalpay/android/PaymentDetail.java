/*
 * Wraps one point's JSON and reads its fields on demand; only the price is copied out, so that it
 * can be changed.
 */
package me.gall.totalpay.android;

import org.json.JSONObject;

/**
 * One payment point, as the billing server's charges and escrows or totalpay.conf and
 * escrow.conf give it.
 */
public class PaymentDetail {

	private final JSONObject json;
	private final int mode;
	private int price;

	/**
	 * @param mode 0 for a charges point, 1 for an escrow point
	 */
	public PaymentDetail(JSONObject json, int mode) {
		this.json = json;
		this.mode = mode;
		// setPrice changes this copy only; the JSON keeps its own price.
		this.price = json.optInt("price");
	}

	public int getId() {
		// 0 when the JSON has no id, as getCarrier is 0 without a carrier.
		return json.optInt("id");
	}

	public String getType() {
		return json.optString("type");
	}

	/**
	 * @return the price in cents
	 */
	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getMode() {
		return mode;
	}

	public String getRemark() {
		return json.optString("remark");
	}

	/**
	 * @return the carrier the point is billed by, 0 for any
	 */
	public int getCarrier() {
		return json.optInt("carrier");
	}

	public boolean isRepeatable() {
		// A point without the key counts as repeatable.
		return json.optBoolean("repeatable", true);
	}

	/**
	 * @return the point's own value under that key, or null when it has none
	 */
	public String getParam(String key) {
		// optString turns a number or boolean into its text, so a value 5 comes back as "5".
		return json.has(key) ? json.optString(key) : null;
	}
}
