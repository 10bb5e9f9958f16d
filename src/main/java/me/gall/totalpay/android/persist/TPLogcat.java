/*
 * Captures the device log by running logcat in a background thread and appends its lines to one of
 * two files in a fixed folder on external storage. start sets a shared volatile flag and launches
 * a new thread on each call, and stop clears that flag. The thread checks the flag before reading
 * each line. When the current file grows past a size limit, the thread switches to the other file,
 * clears it and carries on there, so at most two log files exist.
 */
package me.gall.totalpay.android.persist;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

/**
 * 将logcat输出保存到外部存储的日志文件中，两个文件轮换使用。
 */

public class TPLogcat {
	/**
	 * Created on the first getInstance call, without any locking.
	 */
	private static TPLogcat instance;
	
	/**
	 * Read by every LoggerThread in its loop condition; volatile so a stop called from another
	 * thread is seen by the logging thread.
	 */
	private volatile boolean mRunningFlag = false;
	
	private TPLogcat() {}
	
	public static TPLogcat getInstance(){
		if(instance == null){
			instance = new TPLogcat();
		}
		return instance;
	}

	/**
	 * Each call starts another LoggerThread, so two calls without a stop in between give two
	 * readers appending to the same first file.
	 */
	public void start(){
		this.mRunningFlag = true;
		new LoggerThread().start();
	}
	
	/**
	 * Only clears the flag. The thread exits once its loop re-checks the flag, and its finally
	 * block then destroys the logcat process.
	 */
	public void stop(){
		this.mRunningFlag = false;
	}

	/**
	 * Non-static inner class so it can read the outer mRunningFlag; holds the two rotation files
	 * and which one is current.
	 */
	class LoggerThread extends Thread {
		
		private File file = null;

		private File logFile;
		
		private File logFileBackup;
		
		/**
		 * Alternates between the files: null or backup goes to the primary, and the primary goes
		 * to the backup. So the first call picks TPLogcat0.log, the next TPLogcat1.log, then
		 * TPLogcat0.log again.
		 */
		private void switchFile(){
			if(this.file == null || this.file == this.logFileBackup){
				this.file = this.logFile;
			}else{
				this.file = this.logFileBackup;
			}
		}

		/**
		 * Reads the child's id through reflection on the Process object's private field, trying
		 * "pid" first and "id" second; returns -1 when neither can be read. The result is only
		 * printed.
		 */
		private int getPid(Process process) {
			int pid = -1;
			try {
				Field f = process.getClass().getDeclaredField("pid");
				f.setAccessible(true);
				pid = f.getInt(process);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Field f = process.getClass().getDeclaredField("id");
					f.setAccessible(true);
					pid = f.getInt(process);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return pid;
		}
		
		/**
		 * Joins the external storage root, a fixed subfolder and the given name with the platform
		 * separator.
		 */
		private String getLocalPath(String filename){
			return	Environment
					.getExternalStorageDirectory() + File.separator + "Totalpay"+ File.separator + filename;
		}

		/**
		 * Does nothing unless external storage is mounted. Otherwise it creates the primary file,
		 * starts logcat and copies lines until the flag clears, the stream ends or an IOException
		 * occurs; finally releases the process and streams in each of these cases.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				this.logFile = new File(this.getLocalPath("TPLogcat0.log"));
				this.logFileBackup = new File(this.getLocalPath("TPLogcat1.log"));
				System.out.println("log started");
				this.setName("TPLogcat-thread");
				BufferedReader reader = null;
				BufferedWriter writer = null;
				Process process = null;
				// Must run before file is used below, since file is null until this call.
				this.switchFile();
				System.out.println("log started 2");
				this.file.getParentFile().mkdirs();
				System.out.println("log started 3");

				// Loops until the file exists, pausing 500 ms after each IOException, with no
				// retry limit.
				while (!this.file.exists()) {
					try {
						this.file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}

				try {

					// "-v threadtime" makes logcat prefix each line with date, time, pid, tid,
					// priority and tag.
					String command[] = new String[] { "logcat", "-v",
							"threadtime", "2>&1" };
					process = Runtime.getRuntime().exec(command);
					int pid = getPid(process);
					System.out.println("log started 4 :" + pid);
					reader = new BufferedReader(new InputStreamReader(
							process.getInputStream()));
					// Append mode, so lines from earlier runs stay in the file until it is
					// rotated.
					writer = new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(this.file, true)));
					String line = null;

					// The flag is tested before each blocking readLine, so a stop takes effect
					// only once the next line arrives or logcat closes its output.
					while (TPLogcat.this.mRunningFlag && (line = reader.readLine()) != null) {
						writer.write(line);
						writer.write("\r\n");
						// length counts only the bytes the BufferedWriter has already flushed, so
						// the switch comes somewhat after the file passes 800000 bytes.
						long fileSize = file.length();
						// 超过大小上限时切换到另一个日志文件重新写入
						if (fileSize > 800000) {
							// Closing flushes the full file. The newly chosen file is then deleted
							// so the append-mode writer starts it empty: after TPLogcat0 fills,
							// TPLogcat1 is cleared and reused.
							writer.close();
							this.switchFile();
							file.delete();
							reader = new BufferedReader(new InputStreamReader(
									process.getInputStream()));
							writer = new BufferedWriter(new OutputStreamWriter(
									new FileOutputStream(this.file, true)));
						}
					}
					
					System.out.println("log started END");

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Destroys the logcat child so it does not outlive the thread.
					if (process != null) {
						process.destroy();
					}
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	}

}
