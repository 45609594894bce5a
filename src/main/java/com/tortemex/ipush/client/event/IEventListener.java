/*
 * Single callback through which events are handed to a listener.
 */
package com.tortemex.ipush.client.event;

public interface IEventListener {
	public void handleEvent(IEvent event);
}
