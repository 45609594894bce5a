/*
 * Event contract: a type code, one of the three constants here, plus the DataClient the event came
 * from.
 */
package com.tortemex.ipush.client.event;

import com.tortemex.ipush.client.DataClient;

public interface IEvent {
	public final static int READ_EVENT=0x00;
	public final static int CONNECT_EVENT=0x01;
	public final static int BROKEN_PIPE=0x02;
	public int getEventType();
	public DataClient getEventSource();
}
