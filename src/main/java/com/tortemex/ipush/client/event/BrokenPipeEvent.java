/*
 * Tells a listener that the connection of one DataClient was lost, tagged with the BROKEN_PIPE
 * code from IEvent.
 */
package com.tortemex.ipush.client.event;

import com.tortemex.ipush.client.DataClient;

public class BrokenPipeEvent implements IEvent {
	private DataClient target;
	@Override
	public int getEventType() {
		return IEvent.BROKEN_PIPE;
	}
	public BrokenPipeEvent(DataClient eventTarget){
		this.target=eventTarget;
	}
	@Override
	public DataClient getEventSource() {
		return target;
	}

}
