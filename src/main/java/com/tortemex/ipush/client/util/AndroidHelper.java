/*
 * Collects device and app facts from Android system services and posts status-bar notifications.
 * getDeviceID supplies a stable device identifier: the telephony device ID when it passes the
 * validity checks, otherwise a random ID generated once and kept in the "com.tortemex.ipush"
 * preferences under PUSH_DEVICE_ID. The other methods are independent lookups of build, package,
 * running-service and network state.
 */
package com.tortemex.ipush.client.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Silences warnings for deprecated APIs used here, such as the Notification constructor and
 * setLatestEventInfo.
 */
@SuppressWarnings("deprecation")
public class AndroidHelper {
	private static final String TAG = "AndroidHelper";

	// 非法设备编号
	private static Set<String> blackList = null;

	static {
		// Device IDs in this set are treated as invalid and replaced by the generated ID.
		blackList = new HashSet<String>();
		blackList.add("0");
		blackList.add("111111111111111");
		blackList.add("004999010640000");
		blackList.add("353867052181927");
		blackList.add("352751019523267");
		blackList.add("358673013795895");
		blackList.add("353163056681595");
		blackList.add("352273017386340");
		blackList.add("353627055437761");
		blackList.add("351869058577423");
		blackList.add("12345678");
	}

	/**
	 * 获得设备的ID
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getDeviceID(Context ctx) {
		TelephonyManager mTM = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String sn = mTM.getDeviceId();
		// Both branches share one fallback: reuse the stored ID, or else build "IP-" plus the
		// first 12 characters of a random UUID and commit it, so later calls return the same
		// value. A UUID starting "1b4e28ba-2fa1" gives "IP-1b4e28ba-2fa1".
		if (sn == null || sn.equals("")) {
			SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
			sn = prefer.getString("PUSH_DEVICE_ID", "");
			if ("".equals(sn)) {
				UUID uuid = UUID.randomUUID();
				sn = "IP-" + uuid.toString().substring(0, 12);

				SharedPreferences.Editor edit = prefer.edit();
				edit.putString("PUSH_DEVICE_ID", sn);
				edit.commit();
			}
		} else {
			// 判断设备编号是否合法。一些手机会返回单一字符
			String duplicationRegex = "^(.)\\1*$";
			// The regex matches a string of one repeated character, such as "000000000000000".
			// Such IDs take the fallback, as do IDs under 8 characters, blacklisted values and IDs
			// containing "123456789".
			if (sn.matches(duplicationRegex) || sn.length() < 8 || blackList.contains(sn) || sn.contains("123456789")) {
				SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
				sn = prefer.getString("PUSH_DEVICE_ID", "");
				if ("".equals(sn)) {
					UUID uuid = UUID.randomUUID();
					sn = "IP-" + uuid.toString().substring(0, 12);

					SharedPreferences.Editor edit = prefer.edit();
					edit.putString("PUSH_DEVICE_ID", sn);
					edit.commit();
				}
			}
		}
		return sn;
	}
	
	/**
	 * 获取android系统版本号，如16
	 * @param ctx
	 * @return
	 */
	public static int getSystemVersion(Context ctx){
		// The Context parameter here and in the next three methods is unused; the values come from
		// Build constants.
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * 获取android系统版本号信息, 如4.3，2.3.6
	 * @param ctx
	 * @return
	 */
	public static String getSystemVersionInfo(Context ctx){
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 获取设备型号
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getModel(Context ctx) {
		return android.os.Build.MODEL;
	}

	/**
	 * 获取设备品牌
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getBrand(Context ctx) {
		return android.os.Build.BRAND;
	}

	/**
	 * 获取当前应用的APPID
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getCurrentAppID(Context ctx) {
		return ctx.getPackageName();
	}

	/**
	 * 获取当前应用的版本号
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getCurrentVersion(Context ctx) {
		PackageInfo packInfo;
		PackageManager packageManager = ctx.getPackageManager();
		// Stays the empty string when the package lookup throws NameNotFoundException.
		String version = "";
		try {
			packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	
	/**
	 * 检测本应用的PUSH服务是否正在运行
	 * @return
	 */
	public static boolean checkService(Context ctx){
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		boolean isServiceRunning = false;
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Matching both class name and package means a PushService running for another app
			// does not count.
			if ("com.tortemex.ipush.client.service.PushService".equals(service.service.getClassName())
					&& ctx.getPackageName().equals(service.service.getPackageName())) {
				isServiceRunning = true;
				break;
			}
		}
		Log.d(TAG,"checkService result : "+isServiceRunning);
		return isServiceRunning;
	}
	
	/**
	 * 当前是否有可用的网络连接。
	 * @param ctx
	 * @return
	 */
	public static boolean isConnected(Context ctx) {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info!=null && info.isAvailable()) {
			result = true;
		}
		return result;
	}
	
	public static int getActiveNetworkType(Context ctx) {
		// Stays -1 when there is no active or available network; otherwise it is the
		// ConnectivityManager type constant of the active network.
		int netType = -1;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info!=null && info.isAvailable()) {
			netType = info.getType();
		}
		return netType;
	}
	
	/**
	 * 发送消息推送通知
	 * 
	 * @param title
	 *            消息通知栏标题
	 * @param text
	 *            消息通知栏内容
	 * @param pintent
	 *            自定义的PendingIntent对象
	 */
	public static void sendNotification(Context ctx, int notifyID, String title, String text, PendingIntent pintent) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the app's own icon, an empty ticker and a zero timestamp. DEFAULT_ALL turns on the
		// default sound, vibration and lights, and FLAG_AUTO_CANCEL removes the notification once
		// it is tapped.
		Notification notice = new Notification(ctx.getApplicationInfo().icon, "", 0L);

		notice.setLatestEventInfo(ctx, title, text, pintent);
		notice.defaults = Notification.DEFAULT_ALL;
		notice.flags = Notification.FLAG_AUTO_CANCEL;

		// Notifications are keyed by the package name as tag plus notifyID, so posting the same id
		// again replaces the earlier one.
		nm.notify(AndroidHelper.getCurrentAppID(ctx), notifyID, notice);
	}
}
