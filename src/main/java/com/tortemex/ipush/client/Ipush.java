/*
 * Gives an app static calls to configure and drive the push client. It saves the debug,
 * notification and tag settings through PushHelper. It sends PushService orders (start, pause,
 * resume) as an "OT" string extra on startService intents. init also schedules a repeating alarm
 * to EventService, which triggers periodic reconnect checks. Tag changes are always stored first
 * and then passed to a running PushService through a short-lived binding.
 */
package com.tortemex.ipush.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.tortemex.ipush.client.service.EventService;
import com.tortemex.ipush.client.service.PushService;
import com.tortemex.ipush.client.util.AndroidHelper;
import com.tortemex.ipush.client.util.PushHelper;

import java.util.HashSet;
import java.util.Set;

public class Ipush
{
	public static final String PERMISSION_PUSH_MESSAGE = "com.tortemex.ipush.permission.PUSH_MESSAGE";
	
	public static final String ACTION_NOTIFICATION_RECEIVED = "com.tortemex.ipush.intent.NOTIFICATION_RECEIVED";

	public static final String ACTION_NOTIFICATION_OPENED = "com.tortemex.ipush.intent.NOTIFICATION_OPENED";

	public static final String ACTION_MESSAGE_RECEIVED = "com.tortemex.ipush.intent.ACTION_MESSAGE_RECEIVED";
	
	public static final String PUSH_SERVICE = "com.tortemex.ipush.client.PUSH_SERVICE";
	
	public static final String EVENT_SERVICE = "com.tortemex.ipush.client.EVENT_SERVICE";
	
	public static final String SERVICE_ORDER_TYPE_START = "com.tortemex.ipush.client.SERVICE_ORDER_TYPE_START";
	
	public static final String SERVICE_ORDER_TYPE_RESTART = "com.tortemex.ipush.client.SERVICE_ORDER_TYPE_RESTART";
	
	public static final String SERVICE_ORDER_TYPE_RESUME = "com.tortemex.ipush.client.SERVICE_ORDER_TYPE_RESUME";
	
	public static final String SERVICE_ORDER_TYPE_PAUSE = "com.tortemex.ipush.client.SERVICE_ORDER_TYPE_PAUSE";
	
	public static final String EVENT_ORDER_TYPE_NOTIFICATION = "com.tortemex.ipush.client.EVENT_ORDER_TYPE_NOTIFICATION";
	
	public static final String EVENT_ORDER_TYPE_ALARM = "com.tortemex.ipush.client.EVENT_ORDER_TYPE_ALARM";
	
	public static final String RECEIVER_PUSH = "com.tortemex.ipush.client.RECEIVER_PUSH";
	
	public static final String TYPE_NOTIFICATION = "1";
	public static final String TYPE_MESSAGE = "2";
	public static final String TYPE_CONFIGURE = "3";//配置	
	
	public static final String NOTIFICATION_INFO_APPID = "AppId";
	
	public static final String NOTIFICATION_INFO_MSGID = "MsgId";
	
	public static final String NOTIFICATION_INFO_CONTENT = "Msg";
	
	public static final String PUSHSERVICE_STATE_STOPPED = "PUSHSERVICE_STATE_STOPPED";
	
	public static final String PUSHSERVICE_STATE_RUNNING = "PUSHSERVICE_STATE_RUNNING";
	
	/**
	 * 以调试模式初始化iPush服务,每2分钟定时启动服务以检查链接并重连
	 * @param ctx
	 */
	public static void initDebug(Context ctx)
	{
		// Debug defaults: a 2-minute alarm period with notifications enabled.
		init(ctx, 2, true, true);
	}

	public static void initDebug(Context ctx, int minute, boolean enableNotification)
	{
		init(ctx, minute, enableNotification, true);
	}
	
	public static void init(Context ctx)
	{
		init(ctx, 2, true);
	}

	/**
	 * 初始化iPush服务,根据传入的分钟数设置重连服务的时间
	 * @param ctx
	 * @param minute
	 */
	public static void init(Context ctx, int minute, boolean enableNotification)
	{
		init(ctx, minute, enableNotification, false);
	}
	
	private static void init(Context ctx, int minute, boolean enableNotification, boolean debugMode)
	{
		try
		{	
			PushHelper.setDebugMode(ctx, debugMode);
			PushHelper.setNotificationFlag(ctx, enableNotification);
			// The service is started at once; the alarm below only re-triggers EventService later
			// on.
			startService(ctx);

			Intent alarmIntent = new Intent(ctx, EventService.class);
			alarmIntent.putExtra("OT", EVENT_ORDER_TYPE_ALARM);
			PendingIntent pintent = PendingIntent.getService(ctx, 0,
					alarmIntent, 0);
			AlarmManager am = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);
			// The first alarm fires 5 s from now and then repeats every minute minutes, so minute
			// = 2 gives a period of 120000 ms. RTC does not wake a sleeping device.
			am.setRepeating(AlarmManager.RTC,
					System.currentTimeMillis() + 5000L, minute * 1000 * 60L, pintent);
			
		} catch (Exception e)
		{
			// Any failure during setup is only logged, so the caller cannot tell whether the
			// service or the alarm was set up.
			Log.e("iPush", e.getMessage());
		}
	}

	/**
	 * 启动服务
	 * @param ctx
	 */
	protected static void startService(Context ctx)
	{
		Intent intent = new Intent(ctx, PushService.class);
		// "OT" is the extra key PushService reads to tell which order it received.
		intent.putExtra("OT", SERVICE_ORDER_TYPE_START);
		ctx.startService(intent);
	}
	
	/**
	 * 停止服务
	 * @param ctx
	 *            Android系统上下文件对象
	 */
	public static void stopService(Context ctx)
	{
		Log.d("iPush", "stop PushService "+PushHelper.getServiceStateFromSP(ctx));
		Intent intent = new Intent(ctx, PushService.class);
		intent.putExtra("OT", SERVICE_ORDER_TYPE_PAUSE);
		// Pausing is sent as an order through startService rather than stopService, so PushService
		// decides itself how to pause.
		ctx.startService(intent);
	}

	/**
	 * 重新启动服务
	 * @param ctx
	 *            Android系统上下文件对象
	 */
	public static void resumeService(Context ctx)
	{
		Intent intent = new Intent(ctx, PushService.class);
		intent.putExtra("OT", SERVICE_ORDER_TYPE_RESUME);
		ctx.startService(intent);
	}
	
	/**
	 * 获取状态
	 * @param ctx
	 * PUSHSERVICE_STATE_STOPPED 停止了
	 * PUSHSERVICE_STATE_RUNNING  正常运行或启动
	 */
	public static String getState(Context ctx)
	{	
		// Running is the default; only a stored paused state reports stopped, so a missing state
		// counts as running.
		String result = PUSHSERVICE_STATE_RUNNING;
		
		PushService.State state = PushHelper.getServiceStateFromSP(ctx);
		if(state != null && state.equals(PushService.State.paused))
			result = PUSHSERVICE_STATE_STOPPED;		
		
		return result;
	}
	
	/**
	 * 给当前设置增加tags.可多次注册.
	 * @param ctx 

	 * @param tags 增加订阅的tag组(真数组)
	 */
	public static void addTags(Context ctx, String... tags)
	{
		Set<String> ts = PushHelper.getTags(ctx);
		
		if(tags != null && tags.length > 0)
		{
			if( ts == null )
				ts = new HashSet<String>();
			
			for (String tag : tags) {
				ts.add(tag);
			}
			
			// Because the tags are merged into a set, duplicates collapse. A null or empty tags
			// argument leaves both storage and the service untouched.
			setTags(ctx,ts.toArray(new String[ts.size()]));
		}
	}

	/**
	 * 清空注册者列表并重新注册tag(可以在初始化init时使用)
	 * 
	 * @param ctx
	 * @param tags 新的订阅组
	 */
	public static void setTags(Context ctx, String... tags)
	{
		// Storing the tags before the service check means they are saved even when PushService is
		// not running.
		PushHelper.setTags(ctx,tags);
		
		Intent serviceIntent = new Intent(ctx, PushService.class);
		
		if( !AndroidHelper.checkService(ctx))
			return;
		
		ServiceConnection conn = new ServiceConnection() {
			
			public void onServiceConnected(ComponentName name, IBinder ibinder) {			
				try {
					
					String binderClassName = ibinder.getClass().getName();
					// The class name is checked before the cast because a binder from another
					// process arrives as a proxy, and casting that would throw.
					if( binderClassName.equals("com.tortemex.ipush.client.service.PushService$PushBinder") )
					{
						PushService.PushBinder binder = (PushService.PushBinder)ibinder;
						binder.setTags(tags);
					}else
						Log.w("iPush","ibinder-ClassName : "+ibinder.getClass().getName());
					// The binding exists only to hand over the tags, so it is released immediately
					// after use.
					ctx.unbindService(this);
				} catch (Exception e) {
					Log.w("iPush", "setTags : "+e.getMessage());
				}
		
			}
			
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		
		// BIND_IMPORTANT is passed without BIND_AUTO_CREATE, so this binding does not create the
		// service; it only connects to one that is already running.
		ctx.bindService(serviceIntent, conn, Context.BIND_IMPORTANT);
	}
	
	
	
	/**
	 * 删除订阅标签
	 * @param ctx
	 * @param tags 需要删除的标签
	 */
	public static void removeTags(Context ctx, String... tags)
	{
		Set<String> ts = PushHelper.getTags(ctx);
		
		if(tags != null && tags.length > 0)
		{
			if( ts == null )
				ts = new HashSet<String>();
			
			for (String tag : tags) {
				ts.remove(tag);
			}
			
			// Removing tags that are not stored has no effect, but the remaining set is still
			// stored and pushed again.
			setTags(ctx,ts.toArray(new String[ts.size()]));
		}		
	}
	
	public static String[] getTags(Context ctx)
	{
		Set<String> ts = PushHelper.getTags(ctx);
		
		// Returns an empty array rather than null when no tags have been stored.
		if( ts == null )
			return new String[0];
		
		return ts.toArray(new String[ts.size()]);
	}
	
	public static String getDeviceId(Context ctx)
	{
		return AndroidHelper.getDeviceID(ctx);		
	}
}
