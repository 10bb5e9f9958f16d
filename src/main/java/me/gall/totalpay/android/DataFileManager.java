/*
 * Keeps local copies of server-provided configuration files and billing plugin jars in step with
 * the billing host. updateLocalCache fans out to per-file update methods, each of which builds a
 * URL and hands it to updateFile. updateFile runs an UpdateTask either inline or through
 * UtilLegacy.executeTask. UpdateTask writes a 200 response into app-private storage or to an
 * absolute path, then records the write time in shared preferences under that file name.
 * getFileUpdateTimestamp feeds that time back as the since parameter. openFile reads a downloaded
 * copy first and falls back to assets, and the plugin checks read the downloaded lists this way.
 */
package me.gall.totalpay.android;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据文件管理类
 * 
 * 计费点和事件相关信息,通过更新文件的方式进行存储和调用
 */
public class DataFileManager {
	/** 
	 * 渠道信息配置文件. 存储渠道信息
	 */
	static final String CHANNEL_CONF_FILE = "channel.conf";
	
	/** 
	 * 事件计费点配置文件. 存储事件和计费点的关联
	 */
	static final String CHARGES_CONF_FILE = "totalpay.conf";
	
	/** 
	 * 计费配置文件. 存储计费方式等动态信息
	 */
	static final String BILLING_PLUGINS_FILE = "billing-plugins.conf";
	
	/** 
	 * 新计费插件文件. 存储SDK的下载路径
	 */
	static final String BILLING_SDK_FILE = "billing-sdk.conf";
	
	/** 
	 * 托管信息配置文件. 存储托管信息
	 */
	static final String ESCROW_CONF_FILE = "escrow.conf";
	
	/**
	 * 单用户限制信息文件.
	 */
	static final String OFFLINE_LIMIT_CONF_FILE = "offline-limit.conf";
	
	/** 
	 * 黑名单文件.
	 */
	static final String SMS_BLACKLIST_FILE = "blacklist.conf";
	
	/** Preferences中文件更新时间的键名后缀 */
	static final String TP_LAST_UPDATE_TIMESTAMP = "TP_LAST_UPDATE_TIMESTAMP";
	
	/**
	 * Replaced by every getInstance call, so all later work uses the Context of the most recent
	 * caller.
	 */
	private Context context;
	private static DataFileManager dataFileManager;
	
	/**
	 * Creates the shared instance on the first call; later calls reuse it but still swap in the
	 * given Context.
	 */
	public static DataFileManager getInstance(Context context){
		if (dataFileManager == null) {
			dataFileManager = new DataFileManager(context);
		}
		dataFileManager.context=context;
		return dataFileManager;
	}
	
	private DataFileManager(Context context){
		this.context = context;
	}
	
	public void updateFile(String url,String filename,boolean blocked){
		updateFile(url, filename, blocked,false);
	}
	
	/**
	 * 更新本地文件
	 * @param url
	 * @param filename
	 */
	public void updateFile(String url,String filename,boolean blocked,boolean absPath){
		// With absPath false the file name is relative to the app's private files directory; with
		// true it is used as a full path.
		UpdateTask t = new UpdateTask(context,url,filename,absPath);
		// blocked runs the network request on the calling thread; otherwise the task is queued and
		// this method returns at once.
		if(blocked)t.run();else
		UtilLegacy.executeTask(t);
	}
	/**
	 * 获取当天的标识, 格式为 年-年内天数
	 */
	private String getTodayTimestamp(){
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int day = now.get(Calendar.DAY_OF_YEAR);
		
		// Gives a key made of the year and the day of the year, e.g. day 45 gives a key ending in
		// -45, so the counter below starts again from 0 each day.
		return year+"-"+day;
	}
	public void updateLocalCache(String cid,boolean force) {
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "updateLocalCache");
		
		// A missing or empty channel id skips every update and leaves the daily counter unchanged.
		if(cid==null||cid.length()<=0)return;
		// 每天最多更新3次
		int time = TPSharedPreferencesManager.getSetting(context).getInt(getTodayTimestamp(), 0);
		// Counter values 0, 1 and 2 pass; after the third run the counter holds 3 and further
		// calls return, unless force is set, which still increments it.
		if(time>2&&!force){
			TPLogger.d(UtilLegacy.getLogName(getClass()),getTodayTimestamp()+" already update "+time+" times.");
			return;
		}
		// 更新渠道配置文件
		updateChannel();
		// 更新计费插件信息
		updateBillingSDKInfo();
		// 更新托管支付配置文件
		updateEscrowPayments(cid);
		updateBlacklist(cid);
		// 更新计费限制配置文件
		updateOfflineLimitsInfo();
		
		// 更新完成后加1
		time++;
		// The counter counts update rounds that were queued, not successful downloads, since the
		// updateFile calls above return without waiting.
		TPSharedPreferencesManager.getSetting(context).edit().putInt(getTodayTimestamp(), time).commit();
	}
	
	/**
	 * 拷贝自带计费插件文件
	 * 自带计费插件存放在assets/plugins中
	 * 在第一次运行的时候将插件拷贝到插件目录下
	 */
	public void copyExistBillingPlugins(){
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "copyExistBillingPlugins");
		
		try {
			// Each asset name under plugins is copied under the same name into the plugin
			// directory.
			String[] plugins = context.getAssets().list("plugins");
			for (String plugin : plugins) {
				TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "Find plugin:"+plugin);
				// Existing files are left alone, so a plugin already present from an earlier run
				// is never overwritten by the bundled one.
				File file = new File(UtilLegacy.getBillingPluginsDir(context)+File.separator+plugin);
				// 判断插件是否存在
				if(!file.exists()){
					TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "Not exists,copy plugin:"+plugin);
					FileOutputStream fos = new FileOutputStream(file);
					InputStream is = context.getAssets().open("plugins/"+plugin);
					int bufferSize = 1024;
					byte buffer[]=new byte[bufferSize];
					int length ;
					// Copies in 1024-byte chunks until read reports the end of the stream.
					while((length=is.read(buffer))>0){
						fos.write(buffer, 0, length);
					}
					is.close();
					fos.close();
				}
			}
		} catch (IOException e) {
			// An IOException on one plugin ends the loop, so the remaining plugins wait for the
			// next call.
			e.printStackTrace();
		}		
	}
	
	/**
	 * 更新计费方式插件信息
	 * 获取到列表后需要和本地插件进行对比，并进行更新
	 */
	private void updateBillingPluginsInfo(){
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "updateBillingPluginsInfo");
		// The check below is queued separately and reads whatever copy openFile finds when it
		// runs.
		updateFile(BillingManager.getBillingHost(context)+"carrier/"+UtilLegacy.getCurrentCarrier()+"/billingType-plugins", BILLING_PLUGINS_FILE,false);
		checkAndUpdateBillingPlugins();
	}
	
	/**
	 * 更新计费插件信息
	 * 插件程序中将包含所有计费方式
	 */
	private void updateBillingSDKInfo(){
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "updateBillingSDKInfo");
		updateFile(BillingManager.getBillingHost(context)+"billingSDK-plugins", BILLING_SDK_FILE,false);
		checkAndUpdateBillingSDK();
	}
	
	/**
	 * 更新单用户计费限制文件
	 * 数据文件包括单用户单次计费限制和单用户累计计费限制
	 */
	public void updateOfflineLimitsInfo(){
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "updatePayLimitsInfo");
		// Only the carrier is sent, with no since parameter, so the whole file is stored whenever
		// the server answers 200.
		updateFile(BillingManager.getBillingHost(context)+"userLimitPay/?carrier="+UtilLegacy.getCurrentCarrier(), OFFLINE_LIMIT_CONF_FILE,false);
	}
	
	/**
	 * 检查并更新计费插件文件
	 * 通过文件名和本地文件进行对比，返回的MD5不匹配或者本地无此文件都需要更新
	 */
	private void checkAndUpdateBillingPlugins(){
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "checkAndUpdateBillingPlugins");
		// Runs off the caller's thread because it reads files and hashes jars.
		Runnable r = new Runnable(){
			@Override
			public void run() {
				InputStream is = getInstance(context).openFile(BILLING_PLUGINS_FILE);
				// Stays an empty array if reading fails, so the loop does nothing.
				String data = "[]";
				try {
					data = UtilLegacy.consumeStream(is);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					JSONArray jsons = new JSONArray(data);
					// Each entry needs billingType, fileMD5 and downloadFileUrl; a missing key
					// throws, and the outer catch abandons the remaining entries.
					for(int i=0;i<jsons.length();i++){
						JSONObject json = jsons.getJSONObject(i);
						String billingType = json.getString("billingType");
						String fileMD5 = json.getString("fileMD5");
						TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), billingType+" fileMD5："+fileMD5);
						String downloadFileUrl = json.getString("downloadFileUrl");
						String jarName = UtilLegacy.getBillingPluginsDir(context)+File.separator+billingType+".jar";
						
						File file = new File(jarName); 
						// Rejects a billingType whose path leaves the plugin directory, e.g. one
						// containing ../ that resolves outside it once made canonical.
						if(!isInDirectory(new File(UtilLegacy.getBillingPluginsDir(context)), file)){
							TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "Invalid billingType:"+billingType);
							continue;
						}
						if(file.exists()){
							// 如果文件存在，就进行MD5对比
							FileInputStream in=new FileInputStream(file); 
							FileChannel ch=in.getChannel(); 
							// Maps the whole jar read-only so its MD5 can be computed without
							// copying it into a heap array.
							MappedByteBuffer byteBuffer=ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length()); 		
							String localMD5 = UtilLegacy.getMD5Msg(byteBuffer);
							TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), billingType+" getMD5Msg："+localMD5);
							// A null local hash is treated like a mismatch and triggers a
							// download.
							if(localMD5 == null || !localMD5.equals(fileMD5)){
								// MD5验证未通过,下载新文件
								TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), jarName+" md5 check faild,download newest file");
								// absPath is true because jarName is already a full path inside
								// the plugin directory.
								updateFile(downloadFileUrl, jarName, false,true);
							}
						}else{
							// 如果文件不存在,直接下载最新的
							updateFile(downloadFileUrl, jarName, false,true);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		};
		UtilLegacy.executeTask(r);
	}
	
	/**
	 * 检查并更新计费插件文件
	 * 下载最新的插件, jar格式为totalpayxxxx.jar
	 */
	private void checkAndUpdateBillingSDK(){
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "checkAndUpdateBillingSDK");
		Runnable r = new Runnable(){
			@Override
			public void run() {
				InputStream is = getInstance(context).openFile(BILLING_SDK_FILE);
				// Stays {} when reading fails, which the JSON step treats as no update.
				String data = "{}";
				try {
					data = UtilLegacy.consumeStream(is);
					// The downloaded list is deleted once read, so the same response is acted on
					// only once; a later read falls back to any asset copy.
					context.deleteFile(BILLING_SDK_FILE);
					if(data == null || data.equals("")){
						return;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					JSONObject jsons = data.equals("{}")?null:new JSONObject(data);
					if(jsons!=null){
						// getInt throws when isForcedUpdate is absent or not numeric, which skips
						// the download through the catch below.
						jsons.getInt("isForcedUpdate");
						
						String downloadFileUrl = jsons.getString("downloadFileUrl");
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
						// Names carry a 14-digit yyyyMMddHHmmss stamp, so later downloads sort
						// after earlier ones in UpdateTask's string sort.
						String newjarName = "totalpay"+format.format(new Date())+".jar";
						TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "newest jarName is:"+newjarName);
						String jarName = UtilLegacy.getBillingPluginsDir(context)+File.separator+newjarName;
						
						updateFile(downloadFileUrl, jarName, false,true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		};
		UtilLegacy.executeTask(r);
	}
	/**
	 * 更新托管支付配置文件
	 */
	private void updateEscrowPayments(String cid){
		updateFile(BillingManager.getBillingHost(context)+"escrow/"+cid+"?carrier="+UtilLegacy.getCurrentCarrier(), ESCROW_CONF_FILE,false);
	}
	
	/**
	 * 更新支付转换文件
	 */
	public void updateChargesPayments(String cid){
		// since carries the last successful write time in milliseconds, or 0 before the first
		// download.
		updateFile(BillingManager.getBillingHost(context)+"payments/"+cid+"/@all?uid="+UtilLegacy.getDeviceUniqueID(context)+"&since="
						+getFileUpdateTimestamp(CHARGES_CONF_FILE), CHARGES_CONF_FILE,false);
	}
	
	/**
	 * 更新渠道信息配置文件
	 * 包括注册信息和短信提示信息
	 */
	private void updateChannel(){
		updateFile(BillingManager.getBillingHost(context)+"channel/"+TotalPayManagerLegacy.getChannelId(context), CHANNEL_CONF_FILE,false);

	}
	
	/**
	 * 更新黑名单信息文件
	 */
	private void updateBlacklist(String cid){
		// Sends the blacklist's own write time, which is kept separately from that of the charges
		// file.
		updateFile(BillingManager.getBillingHost(context) + "blacklist?since="
				+ getFileUpdateTimestamp(SMS_BLACKLIST_FILE)+"&cid="+cid,
				SMS_BLACKLIST_FILE,false);
	}
	
	/**
	 * 更新文件线程
	 * 采用网络资源更新本地文件的内容
	 *
	 */
	private class UpdateTask extends Thread{

		/**
		 * Either a name in private storage or a full path, depending on absPath; it is also the
		 * preference key prefix for the write time.
		 */
		private String filename;
		private String url;
		private boolean absPath;
		public UpdateTask(Context context,String url,String filename,boolean absPath){
			this.context = context;
			this.url = url;
			this.filename = filename;
			this.absPath = absPath;
		}
		
		/**
		 * Held by each task rather than read from the outer instance, so a queued task keeps the
		 * Context it was created with.
		 */
		private Context context;
		@Override
		public void run() {
			HttpURLConnection conn = null;
			try{
				URL _url = new URL(url);
				TPLogger.d(UtilLegacy.getLogName(getClass()), "FILE:"+_url.toString());
				conn =  (HttpURLConnection) _url.openConnection();
			
				conn.setDoInput(true);

				// Connect timeout is given in milliseconds.
				conn.setConnectTimeout(10000);

				conn.setRequestMethod("GET");
				conn.setRequestProperty("version", "3.1.0");

				// Only the SDK list request adds a fileMD5 header, taken from the jar that comes
				// last in string order in the plugin directory.
				if(filename.equals(BILLING_SDK_FILE)){					
					String [] plugins = new File(UtilLegacy.getBillingPluginsDir(context)).list();
					List<String> pluginList = new ArrayList<String>();
					for(String plgFile : plugins){
						if(plgFile.endsWith("jar")){
							pluginList.add(plgFile);
						}
					}
					Collections.sort(pluginList);
					// 取排序后最新的插件jar, 将其MD5随请求发送
					String totalJar = pluginList.get(pluginList.size()-1);
					TPLogger.d(UtilLegacy.getLogName(DataFileManager.class),  "totalpayxxx.jar is:"+totalJar);
					File file = new File(UtilLegacy.getBillingPluginsDir(context)+File.separator+totalJar);
					TPLogger.d(UtilLegacy.getLogName(DataFileManager.class),  "path is:"+file.getAbsolutePath());
					if(file.exists()){
						FileInputStream in=new FileInputStream(file); 
						FileChannel ch=in.getChannel(); 
						MappedByteBuffer byteBuffer=ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length()); 
						String localMD5 = UtilLegacy.getMD5Msg(byteBuffer);
						TPLogger.d(UtilLegacy.getLogName(DataFileManager.class),  "fileMD5 is:"+localMD5);
						conn.setRequestProperty("fileMD5",localMD5);
					}else{
						TPLogger.d(UtilLegacy.getLogName(DataFileManager.class),  "file not exists");
					}
				}
				conn.connect();

				int responseCode = conn.getResponseCode();
				TPLogger.d(UtilLegacy.getLogName(getClass()), "ResponseCode:"+responseCode);
				// A 304 leaves both the file and its recorded time untouched.
				if(responseCode == 304){
					TPLogger.d(UtilLegacy.getLogName(getClass()), "Nothing to update.");
					// 304 文件无变化
				}else if (responseCode == 200) {
					TPLogger.d(UtilLegacy.getLogName(getClass()), "Ready to update.");
					OutputStream os = null;
					// openFileOutput in MODE_PRIVATE replaces the file in the app's files
					// directory, which is where openFile looks first.
					if(absPath)os = new FileOutputStream(new File(filename));
					else
					os = context.openFileOutput(filename, Context.MODE_PRIVATE);

					UtilLegacy.copy(conn.getInputStream(), os);

					os.close();
					long time = System.currentTimeMillis();
					// The time is recorded only after a complete copy, under the name given here,
					// which for jars is the full path.
					setFileUpdateTimestamp(filename,time);
					TPLogger.d(UtilLegacy.getLogName(getClass()), "Update complete at "+time);
				} else {
					// Any other status goes into the catch, so it is only logged.
					throw new Exception("responseCode:"+responseCode);
				}
			}catch(Exception e){
				// Failures are swallowed: the caller gets no signal, and a later update call
				// retries.
				TPLogger.d(UtilLegacy.getLogName(getClass()), "Network problem:"+e+". Will try it next time.");
			}finally{
				// Runs on every path, including the 304 and failure cases.
				if(conn!=null)conn.disconnect();
			}
		}
		
	}
	/**
	 * 获取本地文件，如果本地文件不存在，则获取asset中的文件
	 * 
	 * 在java中，文件可以分为两种，一种是资源文件,另一种是可写的文件。
	 * 
	 * 资源文件存放在R.java中（打包时打包进Apk包里的文件可以在R.*系列定义，即可通过xxx.R.xxx访问）；
	 * 可写文件存放在data/data/packageName/files/file中。 
	 * 
	 * getResources:是获取资源文件，即xxx.R.xxx定义过的文件；
	 * getAssets:是获取非资源文件，例如xml文档之类的,或者直接放在assets里面的文件
	 * getFilesDir:返回data/data/packageName/files目录  
	 */
	public InputStream openFile(String filename){
		// 首先尝试从更新过的本地文件中读取
		InputStream is = null;
		// Returns null when the file exists neither in private storage nor in assets, so callers
		// must handle null.
		try {
			is = context.openFileInput(filename);
		} catch (Exception e1) {
			TPLogger.d(UtilLegacy.getLogName(getClass()), "Updated "+filename+" not found. Try default one."+e1);
			try {
				is = context.getAssets().open(filename);
			} catch (IOException e) {
				TPLogger.d(UtilLegacy.getLogName(getClass()), "Offline "+filename+" not found in assets. "+e);
			}
		}
		return is;
	}
	
	private static boolean isInDirectory(File dir, File file) throws IOException {
		// The trailing separator stops a sibling such as plugins2 from passing as a path inside
		// plugins.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Returns 0 when the file has never been written, so the server receives since=0.
	 */
	public long getFileUpdateTimestamp(String filename){
		return TPSharedPreferencesManager.getSetting(context)
				.getLong(filename+"_"+TP_LAST_UPDATE_TIMESTAMP, 0);
	}
	/**
	 * commit writes synchronously before returning.
	 */
	public void setFileUpdateTimestamp(String filename,long time){
		TPSharedPreferencesManager.getSetting(context)
				.edit().putLong(filename+"_"+TP_LAST_UPDATE_TIMESTAMP, time).commit();
	}
}
