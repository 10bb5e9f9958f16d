/*
 * Declares three no-argument callbacks for a network state listener.
 */
package me.gall.totalpay.android;

interface NetworkStateListener {
	public void connected();
	public void disconnected();
	public void cancel();
}
