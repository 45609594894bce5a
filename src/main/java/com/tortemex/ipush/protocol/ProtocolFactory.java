/*
 * Creates a protocol that works over the caller's given read and write streams.
 */
package com.tortemex.ipush.protocol;

import com.tortemex.ipush.protocol.stream.AbstStream;

public interface ProtocolFactory {
	
    public abstract AbstProtocol getProtocol(AbstStream readStream, AbstStream writeStream);

}
