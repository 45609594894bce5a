package com.tortemex.ipush.client.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays Android's part for the library under Robolectric, which records startService without
 * running it: creates each service the app asked to start and passes it its intent, lists
 * PushService as running and serves binds with its binder, fires the alarm Ipush set, and idles
 * the main looper.
 */
public class AndroidHost {

	public final Application app = RuntimeEnvironment.getApplication();

	public ServiceController<PushService> push;

	private int startId;

	/**
	 * Runs every service the app asked to start, in order, idling the main looper after each.
	 */
	public void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (PushService.class.getName().equals(intent.getComponent().getClassName())) {
				if (push == null) {
					push = Robolectric.buildService(PushService.class, intent).create();
					shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
							push.get().onBind(intent));
					ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
					info.service = intent.getComponent();
					shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
							.setServices(Collections.singletonList(info));
				}
				push.withIntent(intent).startCommand(0, ++startId);
			} else {
				Robolectric.buildService(EventService.class, intent).create().startCommand(0, 1);
			}
			idle();
		}
		idle();
	}

	/**
	 * The repeating alarm Ipush set.
	 */
	public ShadowAlarmManager.ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
	}

	/**
	 * Fires the alarm Ipush set and runs what it starts.
	 */
	public void fireAlarm() throws Exception {
		alarm().operation.send();
		runStartedServices();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void destroy() {
		if (push != null) {
			push.destroy();
		}
	}
}
