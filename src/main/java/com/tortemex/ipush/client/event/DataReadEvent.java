/*
 * Carries one packet read by a DataClient, together with that client, under the READ_EVENT code;
 * listeners cast to this type to reach the packet.
 */
package com.tortemex.ipush.client.event;

import com.tortemex.ipush.client.DataClient;
import com.tortemex.ipush.protocol.model.MsgPacket;

public class DataReadEvent implements IEvent {
	
	private MsgPacket data ;
	private DataClient eventTarget;
	public DataReadEvent(MsgPacket data,DataClient eventTarget){
		this.data=data;
		this.eventTarget=eventTarget;
	}
	@Override
	public int getEventType() {
		return IEvent.READ_EVENT;
	}

	public MsgPacket getData() {
		return data;
	}



	@Override
	public DataClient getEventSource() {
		return eventTarget;
	}
	
	

}
