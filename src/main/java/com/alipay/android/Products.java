/*
 * Holds ProductDetail, a plain record of subject, body and the price text.
 */
package com.alipay.android;

/**
 * The products that ProductListAdapter lists.
 */
public class Products {

	public static class ProductDetail {
		public String subject;
		public String body;
		/** The price as shown, e.g. "1.00元". */
		public String price;
	}
}
