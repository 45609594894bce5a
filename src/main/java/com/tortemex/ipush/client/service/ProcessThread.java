/*
 * Owns one connection to the push server and reacts to its events. run() picks the server address,
 * creates a DataClient with this thread as listener, connects and reads. handleEvent registers the
 * device on connect, passes notify packets to the service with duplicate filtering, and on a
 * broken pipe detaches client and service. register(), feedback() and tick() act on whatever
 * client the shared field holds, only logging when it is null.
 */
package com.tortemex.ipush.client.service;

import android.util.Log;

import com.tortemex.ipush.client.DataClient;
import com.tortemex.ipush.client.event.DataReadEvent;
import com.tortemex.ipush.client.event.IEvent;
import com.tortemex.ipush.client.event.IEventListener;
import com.tortemex.ipush.client.util.AndroidHelper;
import com.tortemex.ipush.client.util.PushHelper;
import com.tortemex.ipush.client.util.ServerIpResolveHelper;
import com.tortemex.ipush.protocol.model.AppInfo;
import com.tortemex.ipush.protocol.model.FeedbackMsgPacket;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.model.NotifyMsgPacket;
import com.tortemex.ipush.protocol.model.ReportMsgPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessThread extends Thread implements IEventListener {
	private static final String TAG = "PushService";
	/**
	 * Set by run(), cleared by destoryDataClient() or a broken pipe; null means there is no
	 * connection to write to.
	 */
	private DataClient dataClient;
	private PushService service;

	public ProcessThread(PushService service) {
		this.service = service;
	}

	/**
	 * With no client this only clears the field, so a second call does nothing more.
	 */
	public void destoryDataClient() {
		if (dataClient != null)
			dataClient.destroy();
		dataClient = null;
	}

	public void tick() {
		// Read once: the reader thread may set the field to null on a broken pipe meanwhile.
		DataClient client = dataClient;
		if (client != null) {
			client.tick(); // 建立心跳	
		} else {
			Log.w(TAG, "dataClient is null in heartbeat.");
		}
	}

	@Override
	public void run() {
		String ip ="";
		// Debug mode uses DEBUG_IP, or the address the ipush.debugIp property gives. Otherwise an
		// address for the relay host is picked at random.
		if(PushHelper.isDebugMode(service)){
			ip = System.getProperty("ipush.debugIp", PushService.DEBUG_IP);
		}else{
			ip = ServerIpResolveHelper.getRandomIp(
					this.service, 
					"relay.example"
					);
		}
		
		// This thread is handed to the client as its IEventListener, so its events come back
		// through handleEvent.
		dataClient = new DataClient(this, 
									ip, 
									PushService.PORTS);
		dataClient.connect();
		// The broken-pipe branch of handleEvent may have cleared the field by now, hence the check
		// before reading.
		if(dataClient!=null){
			dataClient.read();
		}else{
			Log.w(TAG, "dataclient is null....");
		}

	}

	public void register(String tags, String msg) {
		ReportMsgPacket rp = new ReportMsgPacket();
		rp.setDeviceId(AndroidHelper.getDeviceID(this.service)); 	// 设置设备ID
		rp.setSysVersion(AndroidHelper.getSystemVersionInfo(this.service)); // 系统版本

		// A null or unparsable msg falls back to an empty object, so brand, model and net are
		// still added; msg {"a":1} is sent as {"a":1,"brand":…,"model":…,"net":…}.
		JSONObject jobj = null;
		try {
			if (msg == null) {
				jobj = new JSONObject();
			} else {
				jobj = new JSONObject(msg);
			}
		} catch (JSONException e) {
		}
		if (jobj == null) {
			jobj = new JSONObject();
		}
		
		try {
			jobj.put("brand", AndroidHelper.getBrand(this.service));
			jobj.put("model", AndroidHelper.getModel(this.service));
			jobj.put("net", 
					AndroidHelper.getActiveNetworkType(this.service));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(PushHelper.checkFirstRun(this.service)){
			Log.d(TAG, "first run.");
			try {
				jobj.put("FirstRun", "1");
			} catch (JSONException e) {}
		}
		msg = jobj.toString();

		// The report lists exactly one AppInfo, the current app, flagged as changed.
		List<AppInfo> list = new ArrayList<AppInfo>();
		AppInfo info = new AppInfo();
		info.setAppId(AndroidHelper.getCurrentAppID(this.service)); // 设置app对
																	// 应的id
		info.setAppVersion(AndroidHelper.getCurrentVersion(this.service)); // 设置
																			// app
																			// 的版本号
		info.setChangeFlag(true);

		list.add(info);

		rp.setAppInfos(list);
		if (tags != null) {
			rp.setTags(tags);
		}

		if (msg != null) {
			rp.setMsg(msg);
		}
		// Message type 1 marks a report; feedback packets use 2.
		rp.setMsgType((byte) 1);

		DataClient client = dataClient; // read once, as in tick()
		if (client != null) {
			Log.d(TAG, "Send a report to server.");
			client.writePacket(rp); // 发送注册请求到服务器
		} else {
			Log.w(TAG, "dataClient is null.(Send report)");
		}
	}

	public void feedback(String appId, long msgId, String fb, int msgStatus) {
		FeedbackMsgPacket pp = new FeedbackMsgPacket();
		pp.setAppId(appId);
		pp.setMsgId(msgId);
		pp.setMsgStatus((byte) msgStatus); // 0: 抵达 1: 已打开
		pp.setMsgType((byte) 2);

		// The body stays empty unless fb has text, in which case it becomes {"feedback":fb}.
		String msg = "";
		if (fb != null && !"".equals(fb)) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("feedback", fb);
			} catch (JSONException e) {
				Log.e(TAG,e.getMessage());
			}
			msg = jobj.toString();
		}
		pp.setMsg(msg);

		DataClient client = dataClient; // read once, as in tick()
		if (client != null) {
			Log.d(TAG, "Send a feedback to server.");
			client.writePacket(pp);
		} else {
			Log.w(TAG, "dataClient is null.(Send feedback)");
		}
	}

	@Override
	public void handleEvent(IEvent event) {
		if (event.getEventType() == IEvent.READ_EVENT) //读事件
		{
			
			DataReadEvent dataEvt = (DataReadEvent) event;
			MsgPacket mp = dataEvt.getData();
			if (mp instanceof NotifyMsgPacket) {
				NotifyMsgPacket p = (NotifyMsgPacket) dataEvt.getData();
				
				// While the stored state is paused, the packet is dropped without feedback and the
				// service is asked to pause.
				PushService.State state = PushHelper.getServiceStateFromSP(service);
				
				if(state != null && state.equals(PushService.State.paused) && this.service != null){
					Log.d(TAG, "ignore msg : " + p.getMsgId() 
							+ " | PushService.State.pausing");
					this.service.pauseService(); // 暂停
					return;
				}
				
				Log.d(TAG, p.getMsgId() + "->" + p.getMsg());

				String feedback = null;
				String notifyType = null;
				// Both keys are read in one try, so a body without feedback also leaves notifyType
				// null and the packet skips the id check below.
				try {
					JSONObject jobj = new JSONObject(p.getMsg());
					feedback = jobj.getString("feedback");
					notifyType = jobj.getString("notifyType");
				} catch (JSONException e1) {
					Log.e(TAG, e1.getMessage());
				}

				// 保证不会收到重复信息
				Long msgId = p.getMsgId();
				// Only type-1 notifies with a non-zero id are filtered: with lastMsgId 41, id 42
				// gets arrival feedback (status 0), is stored and processed, and a repeated 42 is
				// then logged and dropped.
				if (msgId != null && msgId != 0
						&& notifyType != null && "1".equals(notifyType)) {
					long lastMsgId = PushHelper.getLastMsgId(service);
					if (msgId > lastMsgId) {
						feedback(p.getAppId(), p.getMsgId(), feedback, 0); // 发送消息抵达反馈
						PushHelper.setLastMsgId(service, msgId); // 记录msgId, 不再接收不大于当前的数据!
						try {
							this.service.processMessage(p); // 处理返回的Notify数据!
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
						}
					} else {
						Log.w(TAG, "msgId(" + msgId + ") is smaller than lastMsgId(" + lastMsgId + ").");
					}
				} else {
					try {
						this.service.processMessage(p);
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					} // 处理返回的Notify数据!
				}
			} else {
				// Any non-notify packet clears the heartbeat flag kept through PushHelper.
				PushHelper.setHeartBeatFlag(service, 0);
			}
		} else if (event.getEventType() == IEvent.CONNECT_EVENT) //连接事件
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			Set<String> set = PushHelper.getTags(this.service); // 读取标签
			StringBuffer tag_str = null;
			// Tags get a leading and trailing comma, so {a, b} becomes ",a,b," in set iteration
			// order; no stored tags sends none.
			if (set != null && set.size() > 0) {
				tag_str = new StringBuffer(",");
				for (String tag : set) {
					tag_str.append(tag + ",");
				}
			}
			register(tag_str == null ? null : tag_str.toString(), null);
		} else if (event.getEventType() == IEvent.BROKEN_PIPE)	//链接断开事件
		{
			Log.e(TAG, "IEvent.BROKEN_PIPE");
			// Clears the client, marks the service stopped and unlinks both sides, so later calls
			// on this object only log.
			dataClient = null;

			if (this.service != null) {
				this.service.state = PushService.State.stopped;
				this.service.processThread = null;
				service = null;
			}
		}
	}
}
