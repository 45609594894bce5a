/*
 * Serializes and parses notify packets, marked by type byte 0, through the shared protocol. The
 * wire order is the type byte, a total length, the message id, a notify-type byte, the
 * length-prefixed app id and the length-prefixed message. Decoding loads the given bytes into the
 * read stream and reads these fields back in that order.
 */
package com.tortemex.ipush.protocol.converter;

import android.util.Log;

import com.tortemex.ipush.protocol.AbstProtocol;
import com.tortemex.ipush.protocol.exception.ProtocolException;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.model.NotifyMsgPacket;
import com.tortemex.ipush.protocol.stream.AutoExtendingBufferReadStream;

import java.io.UnsupportedEncodingException;

public class NotifyMsgConverter extends AbstMsgConverter {
    
    private static final String TAG = "NotifyMsgConverter"; 
     
    
    public NotifyMsgConverter(AbstProtocol protocol) {
        super(protocol);
    }

    /**
     * The cast assumes the protocol was built on an AutoExtendingBufferReadStream, as the
     * no-argument factory method does; any other stream type throws ClassCastException. The total
     * length is read only to skip it.
     */
    @Override
    public MsgPacket byteArray2MsgPacket(byte[] _buf) throws ProtocolException {
        
        ((AutoExtendingBufferReadStream)protocol.getReadStream()).fillinData(_buf, 0, _buf.length);
        
        NotifyMsgPacket p = new NotifyMsgPacket();
        
        // [MsgType]
        p.setMsgType(protocol.readByte());
        // [msgLength]
        protocol.readInt();
        // [msgId]
        p.setMsgId(protocol.readLong());
        // [notifyType]
        p.setNotifyType(protocol.readByte());
        // [appIdLength] + [appId]
        int appIdLength = protocol.readInt();
        p.setAppId(protocol.readString(appIdLength));
        // [msgLength] + [msg]
        int msgLength = protocol.readInt();
        p.setMsg(protocol.readString(msgLength));
        
        return p;
    }

    @Override
    public byte[] msgPacket2ByteArray(MsgPacket packet) throws ProtocolException {
        
        NotifyMsgPacket p = (NotifyMsgPacket)packet;
        
        try {
            // [MsgType] notify
            protocol.writeByte((byte)0);
            
            // A null app id or message is sent as an empty string with length 0, and decodes back
            // as null.
            String appId = p.getAppId() == null ? "" : p.getAppId();
            int appIdLength = appId.getBytes("UTF-8").length;
            String msg = p.getMsg() == null ? "" : p.getMsg();
            int msgLength = msg.getBytes("UTF-8").length;
            
            // [msgLength] = [msgId] + [notifyType] + [appIdLength] + [appId] + [msgLength] + [msg]
            // = 8 + 1 + 4+appIdLength + 4+msgLength
            int packetLength = 8 + 1 + 4+appIdLength + 4+msgLength;
           
            // For appId "app" and msg "hello" this total is 8 + 1 + 4+3 + 4+5 = 25, which excludes
            // the type byte and this int.
            protocol.writeInt(packetLength);
            protocol.writeLong(p.getMsgId());
            protocol.writeByte(p.getNotifyType());
            protocol.writeInt(appIdLength);
            protocol.writeString(appId);
            protocol.writeInt(msgLength);
            protocol.writeString(msg);
        } catch (UnsupportedEncodingException e) {
            // Normally, it will not happen
            Log.e(TAG, e.getMessage());
            throw new ProtocolException("JVM does not support UTF-8. Seems like a joke.");
        }
        
        return protocol.getWriteStream().getBuffer();
    }
    
    

}
