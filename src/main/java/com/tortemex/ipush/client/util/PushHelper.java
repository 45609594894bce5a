/*
 * Reads and writes the push client's small saved settings: heartbeat flag, debug mode, last
 * message id, service state, notification switch, tags and the last app version seen. Setters
 * commit synchronously and return the commit result, and getters fall back to a default when a key
 * is absent. sendNotification does more: it broadcasts a received notification to its app and,
 * while the switch is on, also posts a status-bar entry whose tap starts EventService with the
 * message.
 */
package com.tortemex.ipush.client.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tortemex.ipush.client.Ipush;
import com.tortemex.ipush.client.model.MsgModel;
import com.tortemex.ipush.client.service.EventService;
import com.tortemex.ipush.client.service.PushService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All values live in the "com.tortemex.ipush" preferences file, opened with mode 0 (private).
 * AndroidHelper and ServerIpResolveHelper share this file.
 */
public class PushHelper {
	/**
	 * 获取心跳标志位flag
	 * 
	 * @param ctx
	 */
	public static int getHeartBeatFlag(Context ctx) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		// PushService's heartbeat sets this to 1 before each beat and treats a 1 found at the next
		// beat as a lost reply.
		return prefer.getInt("HeartBeatFlag2", 0);
	}
	
	/**
	 * 设置心跳标志位flag
	 * 
	 * @param ctx
	 * @param flag
	 */
	public static boolean setHeartBeatFlag(Context ctx, int flag) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		SharedPreferences.Editor editor = prefer.edit();
		editor.putInt("HeartBeatFlag2", flag);
		return editor.commit();
	}

	/**
	 * 获取调试模式的配置信息
	 * 
	 * @param ctx
	 */
	public static boolean isDebugMode(Context ctx) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		return prefer.getBoolean("DebugMode", false);
	}

	/**
	 * 设置调试模式的配置信息
	 * 
	 * @param ctx
	 * @param flag
	 */
	public static boolean setDebugMode(Context ctx, boolean flag) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		SharedPreferences.Editor editor = prefer.edit();
		editor.putBoolean("DebugMode", flag);

		return editor.commit();
	}

	/**
	 * 获取最后的消息ID
	 * 
	 * @param ctx
	 * @return
	 */
	public static long getLastMsgId(Context ctx) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		// Debug mode selects a separate key, so ids saved while debugging stay apart from the
		// normal counter; switching the mode switches which counter is read and written.
		boolean debugMode = PushHelper.isDebugMode(ctx);
		if (debugMode) {
			// 以调试模式启动时，从debug key里取最后消息id
			return prefer.getLong("Debug.lastMsgId2", 0);
		} else {
			return prefer.getLong("lastMsgId2", 0);
		}
	}

	/**
	 * 设置最后的消息ID
	 * 
	 * @param ctx
	 */
	public static boolean setLastMsgId(Context ctx, Long lastMsgId) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		SharedPreferences.Editor editor = prefer.edit();

		boolean debugMode = PushHelper.isDebugMode(ctx);
		if (debugMode) {
			// 以调试模式启动时，在debug key里存最后消息id
			editor.putLong("Debug.lastMsgId2", lastMsgId);
		} else {
			editor.putLong("lastMsgId2", lastMsgId);
		}

		return editor.commit();
	}

	/**
	 * 获取数据客户端的服务状态
	 * 
	 * @param ctx
	 * @return
	 */
	public static PushService.State getServiceStateFromSP(Context ctx) { 
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		// -1 is the default when no state was ever saved; State.getInstance maps it to null, which
		// callers must handle.
		int sid = prefer.getInt("ServiceState", -1);
		return PushService.State.getInstance(sid);
	}

	/**
	 * 保存数据客户端的服务状态
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean setServiceStateToSP(Context ctx, PushService.State state) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		SharedPreferences.Editor editor = prefer.edit();

		editor.putInt("ServiceState", state.intValue());
		return editor.commit();
	}

	/**
	 * 设置通知模式的开关标识
	 * 
	 * @param ctx
	 * @param flag
	 */
	public static boolean setNotificationFlag(Context ctx, boolean flag) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		SharedPreferences.Editor editor = prefer.edit();

		editor.putBoolean("NotificationFlag", flag);
		return editor.commit();
	}

	/**
	 * 获取通知模式的开关标识
	 * 
	 * @param ctx
	 */
	public static boolean getNotificationFlag(Context ctx) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		return prefer.getBoolean("NotificationFlag", true);
	}

	/**
	 * 保存标签信息到本地
	 * 
	 * @param ctx
	 * @param tags
	 * @return
	 */
	public static boolean setTags(Context ctx, String[] tags) {
		StringBuffer tag_str = new StringBuffer("");

		// Tags are joined with "|", so {"a","b"} is stored as "a|b". A null or empty array writes
		// nothing and returns false, which leaves earlier tags in place.
		if (tags != null && tags.length > 0) {
			for (String tag : tags) {
				if (tag_str.length() == 0) {
					tag_str.append(tag);
				} else {
					tag_str.append("|" + tag);
				}
			}

			SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
			SharedPreferences.Editor editor = prefer.edit();

			editor.putString("NotifactionTags2", tag_str.toString());

			return editor.commit();
		}

		return false;
	}

	/**
	 * 获取标签信息
	 * 
	 * @param ctx
	 * @return
	 */
	public static Set<String> getTags(Context ctx) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		Set<String> set = new HashSet<String>();

		// When nothing is stored, splitting the empty string yields one empty element, so the set
		// then holds "" instead of being empty.
		String[] tag_str = prefer.getString("NotifactionTags2", "").split("\\|");
		if (tag_str != null && tag_str.length > 0) {
			for (String tag : tag_str) {
				set.add(tag);
			}

			return set;
		}

		return set;
	}

	/**
	 * 记录当前运行的应用版本号
	 * 
	 * @param ctx
	 * @param version
	 * @return
	 */
	private static boolean setFirstFlag(Context ctx, String version) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		SharedPreferences.Editor editor = prefer.edit();

		editor.putString("LastAppVersion2", version);
		return editor.commit();
	}

	/**
	 * 判断是否是程序首次安装并运行
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean checkFirstRun(Context ctx) {
		SharedPreferences prefer = ctx.getSharedPreferences("com.tortemex.ipush", 0);
		String lastAppVersion = prefer.getString("LastAppVersion2", "");

		String ver = AndroidHelper.getCurrentVersion(ctx);

		// Returns true on the first call ever and on the first call after the version name
		// changes, storing the current version each time. For example, stored "1.0" with current
		// "1.1" gives true, and later calls give false.
		if ("".equals(lastAppVersion)) {
			// 本地最后版本号为空，是第一次运行
			setFirstFlag(ctx, ver);
			return true;
		} else if (!ver.equals(lastAppVersion)) {
			// 本地最后版本号不等于当前运行版本号，是第一次运行
			setFirstFlag(ctx, ver);
			return true;
		}

		return false;
	}

	/**
	 * One counter for all notifications in the process; it starts at 1 and sendNotification takes
	 * two values from it on each call.
	 */
	private static AtomicInteger ai = new AtomicInteger(1);

	/**
	 * 发送推送消息到状态栏通知
	 * 
	 * @param nm
	 */
	public static void sendNotification(Context ctx, MsgModel nm) {
		Bundle bundle = new Bundle();

		bundle.putString("OT", Ipush.EVENT_ORDER_TYPE_NOTIFICATION);
		bundle.putSerializable("NM", nm);
		
		Intent intent = new Intent(Ipush.ACTION_NOTIFICATION_RECEIVED);
		intent.addCategory(nm.getAppId());
		intent.setPackage(nm.getAppId());
		intent.putExtra(Ipush.NOTIFICATION_INFO_MSGID, nm.getMsgId()+"");
		intent.putExtra(Ipush.NOTIFICATION_INFO_APPID, nm.getAppId());
		intent.putExtra(Ipush.NOTIFICATION_INFO_CONTENT, nm.getJsonStr());
		// The broadcast goes out whatever the notification switch says; only the status-bar entry
		// below depends on it.
		ctx.sendBroadcast(intent);
		
		
		boolean notificationFlag = getNotificationFlag(ctx);
		if (notificationFlag) {
			Intent intent_dist = new Intent(ctx, EventService.class);
			intent_dist.putExtras(bundle);
			// The first number is the PendingIntent request code and the second the notification
			// id: 2 and 3 on the first call, then 4 and 5. Distinct request codes stop a
			// PendingIntent from matching an earlier one, so each keeps its own message extras.
			// Distinct ids stop notifications replacing each other.
			int num = ai.addAndGet(1);
			PendingIntent pintent = PendingIntent.getService(ctx, num, intent_dist, PendingIntent.FLAG_ONE_SHOT);
			AndroidHelper.sendNotification(ctx, ai.addAndGet(1), nm.getTitle(), nm.getContent(), pintent);
		}
	}
}
