/*
 * Reacts to connectivity and Wi-Fi broadcasts only while the app is not running. When a connection
 * test succeeds on a new thread, it checks the channel id status, refreshes the cached
 * configuration files within their daily limit, and uploads pending billing and payment results.
 */
package me.gall.totalpay.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.gall.totalpay.android.persist.TPLogger;

/**
 * 网络状态监听器
 * 
 * 监听网络状态变化，并进行动作的响应。
 */
public class NetworkStateChangeReceiverLegacy extends BroadcastReceiver {

	/**
	 * Platform broadcast action strings, matched against the action of the received intent.
	 */
	final protected static String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	final protected static String WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";
	final protected static String SUPPLICANT_CONNECTION_CHANGE = "android.net.wifi.supplicant.CONNECTION_CHANGE";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// While the app runs, the broadcast is only logged.
		if(UtilLegacy.isAppRunning())// 判断当前程序是否启动，指定其运行方式
		{
			TPLogger.d(UtilLegacy.getLogName(getClass()), "App is running.");
		}else{
			
		

			final String action = intent.getAction();
			// 判断网络连接状态
			if (action.equals(CONNECTIVITY_CHANGE)
					|| action.equals(WIFI_STATE_CHANGED)
					|| action.equals(SUPPLICANT_CONNECTION_CHANGE)) {
				/* 这里将网络检测放在 Thread中进行,防止堵塞系统线程 */
				try{
				// onReceive runs on the main thread, so the network test and the uploads move to a
				// separate thread.
				new Thread() {
					@Override
					public void run() {
						if (UtilLegacy.testConnection(context)) {
							String cid = TotalPayManagerLegacy.getChannelId(context);
							TotalPayManagerLegacy.detectCIdStatus(context, cid);
							// 网络可用了,去更新本地缓存文件和上传支付情况
							DataFileManager.getInstance(context).updateLocalCache(cid,false);
							TPLogger.d(UtilLegacy.getLogName(getClass()), "Update local cache complete.");

							BillingManager.getInstance(context).uploadRemainBillings();
							TPLogger.d(UtilLegacy.getLogName(getClass()), "Upload billing result complete.");

							ChargesManager.getInstance(context).uploadRemainPaymentResults(context);
							TPLogger.d(UtilLegacy.getLogName(getClass()), "Upload charges result complete.");
						} else {
							TPLogger.d(UtilLegacy.getLogName(getClass()), "None available connection.");
							// 没有可用的网络连接
						}	
					};
				}.start();
				}catch(Exception e){
					// Only failures to start the thread land here; errors inside run are not
					// caught by this block.
					TPLogger.d(UtilLegacy.getLogName(getClass()), "Stop update when error."+e);
				}
			}
		}
	}

}
