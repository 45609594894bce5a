/*
 * Runs the library as a host app would for a fixed time, printing what reaches the app. After
 * initDebug, AndroidHost runs the started push service, then a loop passes every 100 ms: it fires
 * the repeating alarm by hand once its time has come, idles the main looper so queued work and
 * broadcasts run, and prints the notifications posted since the last pass. The loop ends when the
 * time is up or the push service reaches the stopped state.
 */
package com.tortemex.ipush.client.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tortemex.ipush.client.Ipush;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A short example host app, left out of the test run: start the stand-in push server, then
 *   mvn -q test -Dtest=ExampleHost [-Dipush.exampleSeconds=150]
 * It calls Ipush.initDebug (ipush.debugIp points debug mode at 127.0.0.1), plays Android's part
 * with AndroidHost, and prints each broadcast and notification that reaches the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	@Test
	public void run() throws Exception {
		AndroidHost host = new AndroidHost();
		// Defaults to 150 seconds when the system property is not set.
		long seconds = Long.getLong("ipush.exampleSeconds", 150);
		System.out.println("example app " + host.app.getPackageName() + ": running for " + seconds
				+ " seconds, or until the server goes away");

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("broadcast " + intent.getAction() + ": MsgId "
						+ intent.getStringExtra(Ipush.NOTIFICATION_INFO_MSGID) + ", AppId "
						+ intent.getStringExtra(Ipush.NOTIFICATION_INFO_APPID) + ", Msg "
						+ intent.getStringExtra(Ipush.NOTIFICATION_INFO_CONTENT));
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Ipush.ACTION_NOTIFICATION_RECEIVED);
		filter.addAction(Ipush.ACTION_NOTIFICATION_OPENED);
		filter.addAction(Ipush.ACTION_MESSAGE_RECEIVED);
		filter.addCategory(host.app.getPackageName());
		host.app.registerReceiver(receiver, filter);

		// The 1 is the alarm interval in minutes, as the service tests check with 3 giving 3 * 60
		// * 1000 ms; true enables shown notifications.
		Ipush.initDebug(host.app, 1, true);
		host.runStartedServices();
		ShadowAlarmManager.ScheduledAlarm alarm = host.alarm();
		// The alarm is not fired in real time here, so the loop keeps its due time itself,
		// starting at the first trigger time and stepping by the interval.
		long due = alarm.triggerAtTime;
		long end = System.currentTimeMillis() + seconds * 1000;
		int shown = 0;
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		while (System.currentTimeMillis() < end && host.push.get().state != PushService.State.stopped) {
			if (System.currentTimeMillis() >= due) {
				System.out.println("alarm: heartbeat");
				host.fireAlarm();
				due += alarm.interval;
			}
			host.idle();
			List<Notification> all = shadowOf(nm).getAllNotifications();
			// shown counts the notifications already printed, so each pass prints only new ones.
			for (; shown < all.size(); shown++) {
				Notification n = all.get(shown);
				System.out.println("notification shown: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			Thread.sleep(100);
		}
		System.out.println(host.push.get().state == PushService.State.stopped ? "the server went away"
				: "time is up");
		host.destroy();
	}
}
