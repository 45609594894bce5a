/*
 * Turns a notify packet into a serializable message. The packet's ids are copied, its notify type
 * picks the type string, and its JSON body is parsed into title, content, timing fields and an
 * optional extra map. The raw JSON is kept so the full payload can travel with the model as an
 * intent extra. The constructor throws JSONException when the body is not a JSON object.
 */
package com.tortemex.ipush.client.model;

import com.tortemex.ipush.client.Ipush;
import com.tortemex.ipush.protocol.model.NotifyMsgPacket;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgModel implements Serializable {
	private static final long serialVersionUID = 8447090490173576284L;
	private Long msgId = 0L;
	private String appId;
	
	private String title;
	private String content;
	private Map<String, String> extra = null;
	private int styleId;
	private int delayPopup = 0;
	private int expiredTime;	//消息有效时间
	private String type = Ipush.TYPE_NOTIFICATION;

	private String jsonStr;
	
	public MsgModel(NotifyMsgPacket notifyPacket) throws JSONException{
		this.msgId = notifyPacket.getMsgId();
		this.appId = notifyPacket.getAppId();
		// Types 1, 2 and 3 map to notification, message and configure; any other value keeps the
		// default notification type.
		if(notifyPacket.getNotifyType() == 1 	   ) type = Ipush.TYPE_NOTIFICATION;
		else if(notifyPacket.getNotifyType() == 2 ) type = Ipush.TYPE_MESSAGE;
		else if(notifyPacket.getNotifyType() == 3 ) type = Ipush.TYPE_CONFIGURE;
		
		this.jsonStr = notifyPacket.getMsg();

		JSONObject jo = new JSONObject(jsonStr);
		
		// isNull is true for a missing key and for an explicit null alike, so absent fields keep
		// their defaults: null title and content, 0 for expiredTime and delayPopup.
		if(!jo.isNull("title"	 )) this.title 	 = jo.getString("title");
		if(!jo.isNull("content"  )) this.content = jo.getString("content");
		
		if(!jo.isNull("expiredTime"  )) this.expiredTime = jo.getInt("expiredTime");
		if(!jo.isNull("delayPopup"   )) this.delayPopup = jo.getInt("delayPopup");
		
		// 解析额外的数据
		if(!jo.isNull("extra")){
			JSONObject joExtra = jo.getJSONObject("extra");
			// The map is created whenever the key is present, so {"extra":{}} gives an empty map,
			// while a body without extra leaves getExtra() returning null.
			this.extra = new HashMap<String, String>();
			if (null != joExtra) {
				Iterator<String > iter = joExtra.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					extra.put(key, joExtra.getString(key));
				}
			}
		}
	}

	public String getJsonStr() 	{ return jsonStr;	}

	
	public String getTitle() 	{ return title; }
	public String getContent() 	{ return content;}
	public Map<String, String> getExtra() {return extra;}
	public int getStyleId() { return styleId;  }
	public int getDelayPopup() { return delayPopup; }
	public int getExpiredTime() { return expiredTime;}
	
	public Long getMsgId() {
		return msgId;
	}

	public String getAppId() {
		return appId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	
}
