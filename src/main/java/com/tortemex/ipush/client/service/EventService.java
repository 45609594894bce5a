/*
 * Runs one short order per start, chosen by the OT extra, then stops itself. The alarm order, when
 * online and not paused, restarts PushService if it is not running, binds to it, sends a heartbeat
 * and unbinds. The notification order broadcasts that a notification was opened, then binds to
 * PushService to report an opened feedback. Other orders or a null intent do nothing but stop.
 */
package com.tortemex.ipush.client.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.tortemex.ipush.client.Ipush;
import com.tortemex.ipush.client.model.MsgModel;
import com.tortemex.ipush.client.util.AndroidHelper;
import com.tortemex.ipush.client.util.PushHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class EventService extends Service {
	private static final String TAG = "EventService";

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String orderType = "";
		if (intent != null) {
			orderType = intent.getStringExtra("OT");
			Log.d(TAG, "EventService onStartCommand : " + orderType);

			// alarm heartbeat
			if (Ipush.EVENT_ORDER_TYPE_ALARM.equals(orderType)) {
				if (AndroidHelper.isConnected(this)) {
					PushService.State state = PushHelper.getServiceStateFromSP(this);
					// A missing stored state counts as running; the heartbeat is skipped only when
					// the state is explicitly paused.
					if (state == null || !state.equals(PushService.State.paused)) {
						final Intent serviceIntent = new Intent(this,
								PushService.class);
						// 若进程未存活则重新启动
						if (!AndroidHelper.checkService(EventService.this)) {
							Log.d(TAG, "PushService restarting ... ");
							serviceIntent
									.putExtra("OT",
											Ipush.SERVICE_ORDER_TYPE_START);
							startService(serviceIntent);
						}

						// Bound through the application context, so the binding outlives this
						// service, which stops itself before the bind connects.
						final Context ctx = getApplicationContext();
						// Each alarm makes a new one-shot connection that unbinds itself in
						// finally, so the binding is released even if sendHeartBeat throws.
						ServiceConnection sc = new ServiceConnection() {
							private PushService.PushBinder binder;

							public void onServiceConnected(ComponentName name,
									IBinder ibinder) {
								try {
									binder = (PushService.PushBinder) ibinder;
									binder.sendHeartBeat(); // 发送心跳
								} catch (Exception e) {
									Log.w(TAG, e.getMessage());
								} finally {
									try {
										ctx.unbindService(this);
									} catch (Exception e) {
										Log.w(TAG, e.getMessage());
									}
								}
							}

							public void onServiceDisconnected(ComponentName name) {
							}
						};

						// Without BIND_AUTO_CREATE this bind does not create PushService; the
						// callback fires only once the service runs, which is why it is started
						// above when absent.
						ctx.bindService(serviceIntent, sc, Context.BIND_IMPORTANT);
					}
				} else {
					Log.d(TAG, "无可用网络用于心跳");
				}
			} else if (Ipush.EVENT_ORDER_TYPE_NOTIFICATION.equals(orderType)) {
				Intent notiIntent = new Intent(Ipush.ACTION_NOTIFICATION_OPENED);
				// The intent must carry the MsgModel under NM; it is dereferenced below without a
				// null check.
				MsgModel notifyMsg = (MsgModel) intent.getSerializableExtra("NM");
				// With the app id as category, only receivers whose filter lists that category get
				// the broadcast.
				notiIntent.addCategory(notifyMsg.getAppId());
				notiIntent.putExtra(Ipush.NOTIFICATION_INFO_MSGID, notifyMsg.getMsgId() + "");
				notiIntent.putExtra(Ipush.NOTIFICATION_INFO_APPID, notifyMsg.getAppId());
				notiIntent.putExtra(Ipush.NOTIFICATION_INFO_CONTENT, notifyMsg.getJsonStr());

				sendBroadcast(notiIntent); // 发送点击通知的广播
				
				// As above, bound through the application context to outlive this service.
				final Context ctx = getApplicationContext();
				final Intent serviceIntent = new Intent(ctx,PushService.class);
				String feedback = null;
				try {
					// A body without a feedback key, or not JSON, leaves fb null, and the feedback
					// call below is still made.
					JSONObject jobj = new JSONObject(notifyMsg.getJsonStr());
					feedback = jobj.getString("feedback");
				} catch (JSONException e1) {
					Log.e(TAG, e1.getMessage());
				}
				final String fb = feedback;
				// Same one-shot pattern as the heartbeat: report status 1 (opened), then unbind in
				// finally.
				ServiceConnection sc = new ServiceConnection() {
					private PushService.PushBinder binder;

					public void onServiceConnected(ComponentName name,IBinder ibinder) {

						try {
							binder = (PushService.PushBinder) ibinder;
							binder.feedback(notifyMsg.getAppId(), 
											notifyMsg.getMsgId(), 
											fb, 1); // 发送通知打开反馈, 1:打开
						} catch (Exception e) {
							Log.w(TAG, e.getMessage());
						} finally {
							try {
								ctx.unbindService(this);
							} catch (Exception e) {
								Log.w(TAG, e.getMessage());
							}
						}
					}

					public void onServiceDisconnected(ComponentName name) {
					}
				};

				ctx.bindService(serviceIntent, sc, Context.BIND_IMPORTANT);
			}
		}

		// The binds above go through the application context because the service stops here before
		// they connect; START_NOT_STICKY keeps the system from restarting it until the next
		// explicit start.
		this.stopSelf(); // 停止service直到下次被启动!
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
