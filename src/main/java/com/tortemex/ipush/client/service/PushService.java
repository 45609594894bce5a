/*
 * Runs the push client as a sticky Android service that owns one ProcessThread for its connection
 * and passes received packets on to the app. Commands arrive either as the "OT" extra on start
 * intents or as PushBinder calls. Both paths end in pauseService, startOrResumeService or
 * runProcess, which replace the thread and update the in-memory state. Running or paused is also
 * saved through PushHelper, and startOrResumeService reads that saved copy, so a pause outlives
 * the process. processMessage builds a MsgModel from each packet and dispatches it by type.
 */
package com.tortemex.ipush.client.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.tortemex.ipush.client.Ipush;
import com.tortemex.ipush.client.model.MsgModel;
import com.tortemex.ipush.client.util.PushHelper;
import com.tortemex.ipush.protocol.model.NotifyMsgPacket;

import org.json.JSONException;

/**
 * 消息同步后台服务。
 * SERVICE_ORDER_TYPE_START：启动同步线程。
 * SERVICE_ORDER_TYPE_PAUSE：停止后台服务，把状态设置为暂停，并断开socket。
 * SERVICE_ORDER_TYPE_RESUME：服务处于暂停状态时，重新启动同步线程。
 * SERVICE_ORDER_TYPE_RESTART：断开当前同步线程并重新启动。
 */
public class PushService extends Service {
	private final static String TAG="PushService";
	
	/**
	 * 服务状态枚举
	 */
	public static enum State {
		/**
		 * These int values are what setServiceStateToSP stores and getInstance maps back, so
		 * changing them alters how states already saved are read.
		 */
		init(0), running(1), stopped(2), paused(3);
		
		private int value;
		
		private State(int val){
			value = val;
		}
		
		public int intValue(){
			return value;
		}
		
		/**
		 * 根据数值返回枚举实例
		 * @param val
		 * @return
		 */
		public static State getInstance(int val){
			State result = null;
			switch(val){
				case 0:
					result = State.init;
					break;
				case 1:
					result = State.running;
					break;
				case 2:
					result = State.stopped;
					break;
				case 3:
					result = State.paused;
					break;
			}
			return result;
		}
	};
	
	protected final static String RUN_DOMAIN = "gateway.example";
	protected final static String DEBUG_IP = "203.0.113.10";
	
	// socket连接端口列表
	protected final static int[] PORTS = new int[]{80, 8888};

	private PushBinder binder = new PushBinder(this);
	/**
	 * In-memory state, set to init in onCreate; the binder's heartbeat reads it to decide whether
	 * to start, beat or do nothing.
	 */
	protected State state;
	protected ProcessThread processThread;
		
	public void onCreate() {
		super.onCreate();
		state = State.init;
	}
	
	/**
	 * 终止同步线程
	 */
	public void pauseService(){
		Log.d(TAG, "pause PushService");

		// Once paused is saved, START and RESTART orders are ignored, even after the process
		// restarts, until a RESUME arrives.
		state = State.paused;
		PushHelper.setServiceStateToSP(this, state);
		if (processThread!=null) {
			processThread.destoryDataClient();
		}
		processThread = null;
	}
	
	/**
	 * 运行同步线程
	 */
	public void startOrResumeService(String orderType){
		// 服务正在运行。不需要执行任何操作。
		if(state.equals(State.running) && !Ipush.SERVICE_ORDER_TYPE_RESTART.equals(orderType) ){
			return;
		}
		
		// The decision uses the saved state, not the field. A saved paused lets only RESUME
		// through; otherwise START and RESTART run, and any other order does nothing. A null saved
		// value counts as init. Example: field running plus START returns early above, while field
		// running plus RESTART tears the thread down and starts a new one.
		State stateFromSP = PushHelper.getServiceStateFromSP(this);
		if (stateFromSP==null) stateFromSP = State.init;
		// 服务处于暂停状态
		if(stateFromSP.equals(State.paused)){
			if(Ipush.SERVICE_ORDER_TYPE_RESUME.equals(orderType)){
				runProcess();
			}
		}else{
			// 服务刚启动
			if(Ipush.SERVICE_ORDER_TYPE_START.equals(orderType)){
				runProcess();
			}
			// 服务需要重启
			else if(Ipush.SERVICE_ORDER_TYPE_RESTART.equals(orderType)){
				if (processThread!=null) {
					processThread.destoryDataClient();
					processThread = null;
				}
				runProcess();
			}
		}
	}
	
	private void runProcess(){
		// The state is marked running and saved before the thread starts, so a second START
		// arriving meanwhile returns early.
		state = State.running;
		PushHelper.setServiceStateToSP(this, state);
		processThread = new ProcessThread(this);
		processThread.start();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			super.onStartCommand(intent, flags, startId);
			
			// The system passes a null intent when it recreates a START_STICKY service after
			// killing it, so that case is handled as a fresh START.
			if(intent!=null){
				// 获取指令类型
				String orderType = intent.getStringExtra("OT");
				Log.d(TAG, "PushService onStartCommand : "+orderType);
				
				// Any order other than PAUSE, including a missing "OT" extra, goes to
				// startOrResumeService, which ignores orders it does not recognise.
				if(Ipush.SERVICE_ORDER_TYPE_PAUSE.equals(orderType)){
					pauseService();
				}else{				
					startOrResumeService(orderType);
				}
			}else{
				Log.d(TAG, "onStartCommand intent is null. restarting...");
				startOrResumeService(Ipush.SERVICE_ORDER_TYPE_START);
			}
		}catch(Exception e){
			Log.w(TAG, e.getMessage());
		}
		
		return START_STICKY;
	}
	
	public void onDestroy() {
		try {
			super.onDestroy();
			
			// Only the field changes here; the saved state keeps whatever runProcess or
			// pauseService last wrote.
			state = State.stopped;
			if (processThread!=null) {
				processThread.destoryDataClient();
				processThread = null;
			}
			
			Log.d(TAG, "PushService onDestroy");
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		}
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * 发送透传消息
	 * @param notificationModel
	 */
	public void sendMessage(MsgModel notificationModel){
		try {
			Log.d(TAG, "Receive a message.");
			// Category and package are both the message's appId, so the broadcast only reaches
			// that app; the message id is sent as a string.
			Intent intent = new Intent(Ipush.ACTION_MESSAGE_RECEIVED);
			intent.addCategory(notificationModel.getAppId());
			intent.setPackage(notificationModel.getAppId());
			intent.putExtra(Ipush.NOTIFICATION_INFO_MSGID, notificationModel.getMsgId()+"");
			intent.putExtra(Ipush.NOTIFICATION_INFO_APPID, notificationModel.getAppId());
			intent.putExtra(Ipush.NOTIFICATION_INFO_CONTENT, notificationModel.getJsonStr());
			PushService.this.sendBroadcast(intent);
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		}
	}
	
	/**
	 * 发送配置消息
	 * @param notificationModel
	 */
	public void sendConfigMessage(MsgModel notificationModel){
		Log.i(TAG, "Receive a configure.");
	}
	
	/**
	 * 处理收到的消息包
	 * @param p
	 * @throws JSONException 
	 */
	public void processMessage(NotifyMsgPacket p) throws JSONException{
		MsgModel msgModel = new MsgModel(p);
		if(Ipush.TYPE_NOTIFICATION.equals(msgModel.getType())){
			PushHelper.sendNotification(this, msgModel);
		}else if(Ipush.TYPE_MESSAGE.equals(msgModel.getType())){
			sendMessage(msgModel);
		}else if(Ipush.TYPE_CONFIGURE.equals(msgModel.getType())){
			sendConfigMessage(msgModel);
		}
	}
	
	public class PushBinder extends Binder {
		/**
		 * ctx is the enclosing service, passed in when the binder field is initialised, and is
		 * used only for the heartbeat flag.
		 */
		private Context ctx = null;

		public PushBinder(Context context) {
			ctx = context;
		}

		/**
		 * A service in init or stopped is started. In running, a flag still at 1 means nothing
		 * reset it since the previous beat, so the connection is torn down and restarted and the
		 * flag is cleared. Otherwise the flag is set and tick() sends a new beat. Paused does
		 * nothing.
		 */
		public void sendHeartBeat() {
			try {
				if (state.equals(State.init) || state.equals(State.stopped)) {
					Log.d(TAG,"PushService restarting ... ");
					PushService.this.startOrResumeService(Ipush.SERVICE_ORDER_TYPE_START);
				} else if (state.equals(State.running)) {
					try {
						Log.d(TAG, "Send a heartBeat To Server");
						// 标志位显示上一次心跳未确认发送成功时，重启service
						int hbeatflag = PushHelper.getHeartBeatFlag(ctx);
						if (hbeatflag == 1) {
							processThread.destoryDataClient();
							// Setting stopped first matters, because startOrResumeService returns
							// early while the field is still running.
							state = State.stopped;
							processThread = null; 
							PushService.this.startOrResumeService(Ipush.SERVICE_ORDER_TYPE_START);
							// 重启之后修改flag
							PushHelper.setHeartBeatFlag(ctx, 0);
						} else {
							// 先假设心跳包可以发送成功
							if (processThread!=null) {
								// The flag is set before tick() sends, so a reply that comes back at
								// once still clears it.
								PushHelper.setHeartBeatFlag(ctx, 1);
								processThread.tick();
							}
						}
					} catch (Exception e) {
						// Any failure while running drops the thread and marks the service
						// stopped, so the next heartbeat takes the restart branch.
						if (processThread!=null) {
							Log.e(TAG,"DataClient err sendHeartBeat : "+e.getMessage());
							processThread.destoryDataClient();
							state = State.stopped;
							processThread = null;
						}
					}
				} else if (state.equals(State.paused)) {
					// 服务暂停,不进行处理
				}
			} catch (Exception e) {
				Log.w(TAG, e.getMessage());
			}
		}

		public void stop() {
			try {
				PushService.this.pauseService();
			} catch (Exception e) {
				Log.w(TAG, e.getMessage());
			}
		}
		
		
		/**
		 * Tags are joined into a comma-wrapped string and registered on a new thread, off the
		 * caller's thread; tags "a" and "b" give ",a,b,". Nothing is registered when tags is null
		 * or empty or no thread exists.
		 */
		public void setTags(final String... tags) {
			new Thread() {
				public void run() {
					try {
						Log.d(TAG, "add tags : "+tags);
						if(tags!=null && tags.length > 0){
							String tags_str = ",";
							for(String tag:tags){
								tags_str += tag+",";
							}
							if (processThread!=null) {
								processThread.register(tags_str, null);
							}
						}
						
					} catch (Exception e) {
						Log.w(TAG, e.getMessage());
					}
				}
			}.start();
		}
		
		/**
		 * The feedback is forwarded on its own thread and dropped if no process thread exists at
		 * that moment.
		 */
		public void feedback(final String appId, final long msgId, final String fb, final int msgStatus){
			new Thread() {
				public void run() {
					try {
						if (processThread!=null) {
							processThread.feedback(appId, msgId, fb, msgStatus);
						}
					} catch (Exception e) {
						Log.w(TAG, e.getMessage());
					}
				}
			}.start();
		}
	}
	
}
