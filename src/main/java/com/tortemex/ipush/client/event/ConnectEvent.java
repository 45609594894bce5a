/*
 * Tells a listener that one DataClient has connected, tagged with the CONNECT_EVENT code from
 * IEvent.
 */
package com.tortemex.ipush.client.event;

import com.tortemex.ipush.client.DataClient;

public class ConnectEvent implements IEvent {
	private DataClient target;
	public ConnectEvent(DataClient eventTarget){
		this.target=eventTarget;
	}
	@Override
	public int getEventType() {
		return IEvent.CONNECT_EVENT;
	}

	@Override
	public DataClient getEventSource() {

		return target;
	}

}
