package com.tortemex.ipush.client.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the library under Robolectric, which records startService without
 * running it: creates each service the app asked to start and passes it its intent, destroys one
 * that stopped itself (dropping the binds it made that have not connected yet), lists PushService
 * as running and serves binds with its binder, fires the alarm Ipush set, and idles the main
 * looper.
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
				ServiceController<EventService> event = Robolectric.buildService(EventService.class, intent).create();
				ServiceContext context = new ServiceContext(event.get().getBaseContext());
				ReflectionHelpers.setField(event.get(), "mBase", context);
				// called directly: the controller would idle the main looper before the service is
				// seen to have stopped itself
				event.get().onStartCommand(intent, 0, 1);
				if (shadowOf(event.get()).isStoppedBySelf()) {
					context.destroyed = true;
					event.destroy();
				}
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

	/**
	 * A service's own context: as on Android, a bind made through it that has not connected when
	 * the service is destroyed never connects.
	 */
	private static class ServiceContext extends ContextWrapper {

		boolean destroyed;

		ServiceContext(Context base) {
			super(base);
		}

		@Override
		public boolean bindService(Intent service, final ServiceConnection conn, int flags) {
			return super.bindService(service, new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder binder) {
					if (!destroyed) {
						conn.onServiceConnected(name, binder);
					}
				}

				public void onServiceDisconnected(ComponentName name) {
				}
			}, flags);
		}
	}

	public void destroy() {
		if (push != null) {
			push.destroy();
		}
	}
}
