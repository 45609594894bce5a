package com.tortemex.ipush.protocol.converter;

import com.tortemex.ipush.protocol.AbstProtocol;
import com.tortemex.ipush.protocol.exception.ProtocolException;
import com.tortemex.ipush.protocol.model.MsgPacket;

/**
 * Each subclass encodes and decodes one message type. Its encode and decode methods must keep the
 * same field order.
 */
public abstract class AbstMsgConverter {
    
    protected AbstProtocol protocol;
    
    /**
     * Leaves protocol null, so it has to be set before either conversion method runs.
     */
    protected AbstMsgConverter() {
    }

    protected AbstMsgConverter(AbstProtocol protocol) {
        this.protocol = protocol;
    }
    
     /**
     * Convert messages in packets into bytes before sending to server.
     * 
     * @param packetOfMsg
     * @return Byte array
     * @throws ProtocolException
     */
    public abstract byte[] msgPacket2ByteArray(MsgPacket packetOfMsg) throws ProtocolException;
    
    /**
     * Convert message from bytes received from the server into structured packets.
     * 
     * @param buf
     * @return Packet received from server
     * @throws ProtocolException
     */
    public abstract MsgPacket byteArray2MsgPacket(byte[] buf) throws ProtocolException;

}
