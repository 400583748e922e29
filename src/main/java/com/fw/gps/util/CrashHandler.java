/*
 * Catches uncaught exceptions process-wide, shows the message in a toast, writes a crash log with
 * app version and device fields to external storage, then kills the process after three seconds.
 * The one shared instance needs init with a context before any crash, because the toast, the
 * package lookup and the log directory all use that context. init installs this instance as the
 * default handler and keeps the previous one, which only receives throwables this class declines.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException handler class.
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Created eagerly; the private constructor means every caller goes through getInstance.
	 */
	private static CrashHandler INSTANCE = new CrashHandler();

	private Context context;// used for show toast

	/**
	 * collectDeviceInfo fills this map and saveCrashLog reads it; later calls overwrite keys
	 * rather than clearing the map.
	 */
	private Map<String, String> deviceInfo = new HashMap<String, String>();

	// date format
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	private CrashHandler() {
	}

	/**
	 * obtained instance through this function
	 */
	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * initialize this class
	 * @param context
	 * 		context object
	 */
	public void init(Context context) {
		this.context = context;
		// The previous default must be read before it is replaced, or the chain would point back
		// at this instance.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// 未处理exception时交给默认handler
		// 否则3秒后退出程序
		if (!handleException(throwable) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		} else {
			try {
				// The pause gives the toast thread time to show the message before the process is
				// killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "error : ", e);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * exception handler,return true if exception has catched.
	 * 
	 * @param throwable
	 */
	private boolean handleException(final Throwable throwable) {
		if (throwable == null) {
			return false;
		}
		final String message = throwable.getLocalizedMessage();
		// 使用Toast 弹出异常，需要在线程中进行
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		// 收集设备参数
		collectDeviceInfo(context); 
		// 保存log
		saveCrashLog(throwable);
		return true;
	}
	
	/**
	 * 保存log到日志文件
	 *
	 */
	private String saveCrashLog(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		// the device parameters that collectDeviceInfo gathered head the log
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
		}
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		ex.printStackTrace(pw);
		// 循环得到cause log
		Throwable cause = ex.getCause();
		while (cause != null) {
			Log.i("zhangsan", "cause:" + cause.toString() + "--");
			cause.printStackTrace(pw);
			cause = cause.getCause();
		}
		pw.close();
		String result = writer.toString();
		Log.i("zhangsan", "result:" + result);
		sb.append(result);
		try {
			long timestamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			// Yields a name such as crash-yyyy-MM-dd-14-03-09-<epoch millis>.log; the millisecond
			// suffix keeps two crashes in the same second apart.
			String fileName = "crash-" + time + "-" + timestamp + ".log";
			// Without mounted external storage nothing is written, yet the file name is still
			// returned; null comes back only when an exception is thrown.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String path = context.getExternalFilesDir("crash").getPath() + "/";
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(path + fileName);
				try {
					fos.write(sb.toString().getBytes());
				} finally {
					fos.close();
				}
			}
			return fileName;
		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing file...", e);
		}
		return null;
	}

	/**
	 * collect device parameters
	 * 
	 * @param context
	 */
	public void collectDeviceInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler",
					"an error occured when collect package info", e);
		}
		// Reads every declared field of Build by reflection; get(null) works for its static
		// fields, and any field that fails, a null value included, is logged and skipped without
		// ending the loop.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				Log.d("CrashHandler", field.getName() + " : "
						+ field.get(null));
			} catch (Exception e) {
				Log.e("CrashHandler",
						"an error occured when collect crash info", e);
			}
		}
	}
}
