/*
 * Reacts to connectivity-change broadcasts: when an active network is available it starts
 * PushService with the restart order, otherwise it only logs. Other actions are ignored.
 */
package com.tortemex.ipush.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.tortemex.ipush.client.Ipush;
import com.tortemex.ipush.client.service.PushService;

public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = "PushReceiver";

	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "PushReceiver : " + (intent == null ? "null" : intent.getAction()));
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is active, which is handled like
			// an unavailable network.
			if (info != null && info.isAvailable()) {
				Log.d(TAG, "当前网络名称：" + info.getTypeName());
				Intent tempIntent = new Intent(context, PushService.class);
				// OT is the order-type key, the same one EventService switches on.
				tempIntent.putExtra("OT",
						Ipush.SERVICE_ORDER_TYPE_RESTART);
				context.startService(tempIntent);
			} else {
				Log.d(TAG, "没有可用网络");
			}
		}
	}
}
