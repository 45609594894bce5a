/*
 * Runs Ipush and its services end to end under Robolectric against a PushServer on loopback port
 * 8888, with AndroidHost running started services and firing the alarm. Each test gets a fresh
 * server and ends by destroying the push service and closing the server. The client is watched
 * through three outputs: packets the server receives, taken in order with next; broadcasts and
 * notifications recorded by Robolectric; and values kept in SharedPreferences, read through
 * PushHelper. Results arrive asynchronously, so checks on the Android side poll with await, which
 * idles the main looper between tries.
 */
package com.tortemex.ipush.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import com.tortemex.ipush.client.Ipush;
import com.tortemex.ipush.client.util.PushHelper;
import com.tortemex.ipush.protocol.model.FeedbackMsgPacket;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.model.ReportMsgPacket;
import com.tortemex.ipush.stubs.PushServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs through Ipush and the services as Android joins them, against the stand-in push server
 * on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	/**
	 * The test app's package name: it is the app id in packets and the SharedPreferences file the
	 * library writes.
	 */
	static final String APP = "com.tortemex.ipush";

	final AndroidHost host = new AndroidHost();

	PushServer server;

	@Before
	public void startServer() throws Exception {
		server = new PushServer(8888, System.out);
	}

	@After
	public void stop() {
		host.destroy();
		server.close();
	}

	<T extends MsgPacket> T next(Class<T> type) throws Exception {
		// Waits up to five seconds for the next packet the server received, then checks its exact
		// class, so a report does not pass for a plain MsgPacket.
		MsgPacket p = server.next(5000);
		assertNotNull("no " + type.getSimpleName() + " at the server", p);
		assertEquals(type, p.getClass());
		return type.cast(p);
	}

	static String notification(long id) {
		// A notification body whose title T<id> and feedback fb<id> let later checks match a
		// notification or a feedback to its id.
		return "{\"title\":\"T" + id + "\",\"content\":\"C\",\"feedback\":\"fb" + id + "\",\"notifyType\":\"1\"}";
	}

	/**
	 * Idles the main looper until done holds, for five seconds at most.
	 */
	void await(String what, BooleanSupplier done) throws Exception {
		// 250 tries 20 ms apart make the five seconds; idling the looper each time lets work
		// posted to the main thread run.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			host.idle();
		}
		// Checked once more after the loop, so a timeout fails with the given message.
		assertTrue(what, done.getAsBoolean());
	}

	List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	/**
	 * Waits for the count-th broadcast of the action and returns it.
	 */
	Intent broadcast(String action, int count) throws Exception {
		// Waits for at least count, then requires exactly count, so an extra broadcast fails the
		// test.
		await(action, () -> broadcasts(action).size() >= count);
		assertEquals(count, broadcasts(action).size());
		return broadcasts(action).get(count - 1);
	}

	void awaitNotifications(int count) throws Exception {
		await("notifications", () -> notifications().size() >= count);
		assertEquals(count, notifications().size());
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/**
	 * Status 0 means arrived and 1 opened; the feedback's msg carries the notification's feedback
	 * value, fb plus the id.
	 */
	void assertFeedback(long msgId, int status) throws Exception {
		FeedbackMsgPacket f = next(FeedbackMsgPacket.class);
		assertEquals(msgId, f.getMsgId());
		assertEquals(APP, f.getAppId());
		assertEquals(status, f.getMsgStatus());
		assertEquals("fb" + msgId, new JSONObject(f.getMsg()).getString("feedback"));
	}

	/**
	 * Starts debug mode with a two-minute alarm, runs the started push service and returns the
	 * first report it sends.
	 */
	ReportMsgPacket startDebug(boolean enableNotification) throws Exception {
		Ipush.initDebug(host.app, 2, enableNotification);
		host.runStartedServices();
		return next(ReportMsgPacket.class);
	}

	@Test
	public void initDebugStartsServiceSetsAlarmAndReports() throws Exception {
		Ipush.initDebug(host.app, 3, true);
		// Only recorded so far: the started service does not run until runStartedServices.
		Intent start = shadowOf(host.app).peekNextStartedService();
		assertEquals(PushService.class.getName(), start.getComponent().getClassName());
		assertEquals(Ipush.SERVICE_ORDER_TYPE_START, start.getStringExtra("OT"));
		assertEquals(3 * 60 * 1000L, host.alarm().interval);
		Intent alarm = shadowOf(host.alarm().operation).getSavedIntent();
		assertEquals(EventService.class.getName(), alarm.getComponent().getClassName());
		assertEquals(Ipush.EVENT_ORDER_TYPE_ALARM, alarm.getStringExtra("OT"));

		host.runStartedServices();
		ReportMsgPacket r = next(ReportMsgPacket.class);
		assertEquals(Ipush.getDeviceId(host.app), r.getDeviceId());
		assertEquals(Build.VERSION.RELEASE, r.getSysVersion());
		assertEquals(APP, r.getAppInfos().get(0).getAppId());
		assertEquals("1.0", r.getAppInfos().get(0).getAppVersion());
		JSONObject msg = new JSONObject(r.getMsg());
		assertEquals(Build.BRAND, msg.getString("brand"));
		assertEquals(Build.MODEL, msg.getString("model"));
		// net carries the active connectivity type, here the mobile type of the test environment.
		assertEquals(ConnectivityManager.TYPE_MOBILE, msg.getInt("net"));
		assertEquals("1", msg.getString("FirstRun"));

		// a new connection of the same version is no first run
		host.push.withIntent(new Intent(host.app, PushService.class)
				.putExtra("OT", Ipush.SERVICE_ORDER_TYPE_RESTART)).startCommand(0, 9);
		assertFalse(new JSONObject(next(ReportMsgPacket.class).getMsg()).has("FirstRun"));
	}

	@Test
	public void initUsesCachedServerAddressAndItsOwnLastMsgId() throws Exception {
		// Fills the address cache ServerIpResolveHelper reads, with a fresh resolve time, so init
		// connects to loopback without a lookup.
		SharedPreferences prefs = host.app.getSharedPreferences(APP, 0);
		prefs.edit().putString("cachedIp2", "127.0.0.1")
				.putString("lastResolve2", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.commit();
		Ipush.init(host.app);
		// init without debug sets a two-minute alarm.
		assertEquals(2 * 60 * 1000L, host.alarm().interval);
		host.runStartedServices();
		next(ReportMsgPacket.class);

		server.push(APP, 7, (byte) 1, notification(7));
		assertFeedback(7, 0);
		broadcast(Ipush.ACTION_NOTIFICATION_RECEIVED, 1);
		awaitNotifications(1);
		// The last msg id is kept under lastMsgId2, while the debug-mode key stays unwritten.
		assertEquals(7L, prefs.getLong("lastMsgId2", 0));
		assertFalse(prefs.contains("Debug.lastMsgId2"));
	}

	@Test
	public void notificationIsFedBackBroadcastShownAndNotRepeated() throws Exception {
		startDebug(true);
		server.push(APP, 5, (byte) 1, notification(5));
		assertFeedback(5, 0);
		Intent received = broadcast(Ipush.ACTION_NOTIFICATION_RECEIVED, 1);
		assertEquals(5L, PushHelper.getLastMsgId(host.app));
		assertEquals("5", received.getStringExtra(Ipush.NOTIFICATION_INFO_MSGID));
		assertEquals(APP, received.getStringExtra(Ipush.NOTIFICATION_INFO_APPID));
		assertEquals(notification(5), received.getStringExtra(Ipush.NOTIFICATION_INFO_CONTENT));
		awaitNotifications(1);

		// the same and an older id are dropped: the next feedback is the newer one's
		server.push(APP, 5, (byte) 1, notification(5));
		server.push(APP, 4, (byte) 1, notification(4));
		server.push(APP, 6, (byte) 1, notification(6));
		assertFeedback(6, 0);
		// A second received broadcast, and only two, since broadcast also checks the count.
		broadcast(Ipush.ACTION_NOTIFICATION_RECEIVED, 2);
		awaitNotifications(2);
	}

	@Test
	public void notifyTypeAndFlagChooseHowItIsDelivered() throws Exception {
		// Notifications disabled, so none may be shown.
		startDebug(false);
		server.push(APP, 1, (byte) 1, notification(1));
		server.push(APP, 2, (byte) 3, "{\"content\":\"configure\"}");
		server.push(APP, 3, (byte) 2, "{\"content\":\"message\"}");
		Intent message = broadcast(Ipush.ACTION_MESSAGE_RECEIVED, 1);
		assertEquals("3", message.getStringExtra(Ipush.NOTIFICATION_INFO_MSGID));
		assertEquals("{\"content\":\"message\"}", message.getStringExtra(Ipush.NOTIFICATION_INFO_CONTENT));
		// the notification is broadcast but not shown; the configure order sends nothing
		assertEquals(1, broadcasts(Ipush.ACTION_NOTIFICATION_RECEIVED).size());
		// Two broadcasts in all: the notification received and the message.
		assertEquals(2, shadowOf(host.app).getBroadcastIntents().size());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void openedNotificationIsBroadcastAndFedBack() throws Exception {
		startDebug(true);
		server.push(APP, 9, (byte) 1, notification(9));
		assertFeedback(9, 0);
		awaitNotifications(1);

		// Sending the notification's content intent starts a service, which runStartedServices
		// then runs.
		notifications().get(0).contentIntent.send();
		host.runStartedServices();
		Intent opened = broadcast(Ipush.ACTION_NOTIFICATION_OPENED, 1);
		assertEquals("9", opened.getStringExtra(Ipush.NOTIFICATION_INFO_MSGID));
		// The opened broadcast carries the app's package name as category.
		assertTrue(opened.hasCategory(APP));
		assertFeedback(9, 1);
	}

	@Test
	public void alarmSendsHeartbeatsAndReconnectsWhenOneIsUnanswered() throws Exception {
		startDebug(true);
		// This first heartbeat is answered, which clears the heartbeat flag.
		host.fireAlarm();
		assertEquals(3, next(MsgPacket.class).getMsgType());
		await("heartbeat flag cleared", () -> PushHelper.getHeartBeatFlag(host.app) == 0);

		// With heartbeats unanswered the flag stays set, and the alarm after that reconnects
		// instead, shown by a new report.
		server.answerHeartbeats = false;
		host.fireAlarm();
		assertEquals(3, next(MsgPacket.class).getMsgType());
		host.fireAlarm();
		next(ReportMsgPacket.class);
		// The reconnect resets the flag.
		assertEquals(0, PushHelper.getHeartBeatFlag(host.app));
	}

	@Test
	public void alarmStartsPushServiceThatIsNotRunningAndSendsNothingOffline() throws Exception {
		Ipush.initDebug(host.app);
		// Drops the recorded start, so only the alarm can start PushService.
		shadowOf(host.app).clearStartedServices();
		host.fireAlarm();
		assertNotNull(host.push);
		next(ReportMsgPacket.class);

		// With no active network, the alarm sends nothing within a second.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		host.fireAlarm();
		assertNull(server.next(1000));
	}

	@Test
	public void brokenConnectionStopsServiceAndNextAlarmReconnects() throws Exception {
		startDebug(true);
		server.dropClients();
		// A dropped connection takes the service to stopped and clears its processing thread.
		await("service stopped", () -> host.push.get().state == PushService.State.stopped);
		assertNull(host.push.get().processThread);
		host.fireAlarm();
		next(ReportMsgPacket.class);
	}

	void awaitClients(int count) throws Exception {
		await(count + " client(s)", () -> server.clientCount() == count);
	}

	@Test
	public void stopServicePausesUntilResumed() throws Exception {
		Ipush.initDebug(host.app);
		// nothing stored yet
		assertEquals(Ipush.PUSHSERVICE_STATE_RUNNING, Ipush.getState(host.app));
		host.runStartedServices();
		next(ReportMsgPacket.class);

		// stopService stores the paused state and closes the connection, seen as the server losing
		// its client.
		Ipush.stopService(host.app);
		host.runStartedServices();
		awaitClients(0);
		assertEquals(PushService.State.paused, PushHelper.getServiceStateFromSP(host.app));
		assertEquals(Ipush.PUSHSERVICE_STATE_STOPPED, Ipush.getState(host.app));

		// START and RESTART are ignored while paused
		Ipush.initDebug(host.app);
		// A connectivity change restarts the service when not paused, as the last test shows.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.runStartedServices();
		// No processing thread means no connection was opened.
		assertNull(host.push.get().processThread);
		// and no heartbeat goes out
		host.fireAlarm();
		// 500 ms with no packet stands for no heartbeat.
		assertNull(server.next(500));

		Ipush.resumeService(host.app);
		host.runStartedServices();
		next(ReportMsgPacket.class);
		assertEquals(Ipush.PUSHSERVICE_STATE_RUNNING, Ipush.getState(host.app));
	}

	@Test
	public void notifyArrivingWhilePausedIsDroppedWithoutFeedback() throws Exception {
		startDebug(true);
		// The paused state goes straight into SharedPreferences while connected; the notify that
		// follows closes the connection and gets no feedback.
		PushHelper.setServiceStateToSP(host.app, PushService.State.paused);
		server.push(APP, 3, (byte) 1, notification(3));
		awaitClients(0);
		assertNull(server.next(500));
		assertTrue(broadcasts(Ipush.ACTION_NOTIFICATION_RECEIVED).isEmpty());
	}

	@Test
	public void tagsAreStoredAndSentWhilePushServiceRuns() throws Exception {
		// not running: only stored
		Ipush.setTags(host.app, "x");
		// No bind is made, since PushService is not running.
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		// The stored tag goes out, wrapped in commas, in the first report.
		assertEquals(",x,", startDebug(true).getTags());

		Ipush.setTags(host.app, "a", "b");
		// Idling lets the bind to the running PushService connect, which sends a new report with
		// the tags.
		host.idle();
		assertEquals(",a,b,", next(ReportMsgPacket.class).getTags());
		Ipush.addTags(host.app, "c");
		host.idle();
		// Compared as sets: splitting the comma-wrapped string gives an empty first element, and
		// the order after adding is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("", "a", "b", "c")),
				new HashSet<String>(Arrays.asList(next(ReportMsgPacket.class).getTags().split(","))));
		Ipush.removeTags(host.app, "a");
		host.idle();
		next(ReportMsgPacket.class);
		// getTags returns the tags without the empty pieces.
		assertEquals(new HashSet<String>(Arrays.asList("b", "c")), new HashSet<String>(Arrays.asList(Ipush.getTags(host.app))));
	}

	@Test
	public void connectivityChangeRestartsPushServiceOnlyWithANetwork() throws Exception {
		startDebug(true);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.idle();
		// The broadcast is recorded as a RESTART start of PushService.
		assertEquals(Ipush.SERVICE_ORDER_TYPE_RESTART, shadowOf(host.app).peekNextStartedService().getStringExtra("OT"));
		host.runStartedServices();
		next(ReportMsgPacket.class);
		// One client remains, so the restart did not leave a second connection open.
		awaitClients(1);

		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.idle();
		// With no network the broadcast starts nothing.
		assertNull(shadowOf(host.app).peekNextStartedService());
	}
}
