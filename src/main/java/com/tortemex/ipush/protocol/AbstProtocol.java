package com.tortemex.ipush.protocol;

import com.tortemex.ipush.protocol.exception.ProtocolException;
import com.tortemex.ipush.protocol.stream.AbstStream;

/**
 * The top-level abstract class for protocols.
 * A protocol writes basic values to its write stream and reads them back from its read stream.
 */
public abstract class AbstProtocol {
    
    /**
     * Stream the read methods consume from; converters load each incoming packet into it before
     * decoding.
     */
    protected AbstStream readStream;
    
    /**
     * Stream the write methods append to; converters return its buffer as the encoded packet.
     */
    protected AbstStream writeStream;
    
    /**
     * Hidden so every subclass has to pass both streams through the protected constructor.
     */
    @SuppressWarnings("unused")
    private AbstProtocol() {
    }
    
    /**
     * Streams are stored as given, not copied, so the caller and this protocol share the same
     * stream objects and positions.
     */
    protected AbstProtocol(AbstStream read, AbstStream write) {
        readStream = read;
        writeStream = write;
    }
    
    /**
     * Converters cast this to AutoExtendingBufferReadStream to load incoming bytes, so it must be
     * of that type for them.
     */
    public AbstStream getReadStream() {
        return readStream;
    }
    
    /**
     * Every converter returns this stream's buffer as its encoded result.
     */
    public AbstStream getWriteStream() {
        return writeStream;
    }
    
    /**
     * Write a boolean value to the protocol write stream.
     * 
     * @param bool
     *          The boolean value
     * @throws ProtocolException 
     */
    abstract public void writeBool(final boolean bool) throws ProtocolException;
    
    /**
     * Write a byte value to the protocol write stream.
     * 
     * @param b
     *          The byte value
     * @throws ProtocolException 
     */
    abstract public void writeByte(final byte b) throws ProtocolException;
    
    /**
     * Write a short integer value to the protocol write stream.
     * 
     * @param sh
     *          The short integer value
     * @throws ProtocolException 
     */
    abstract public void writeShort(final short sh) throws ProtocolException;
    
    /**
     * Write an integer value to the protocol write stream.
     * 
     * @param i
     *          The integer value
     * @throws ProtocolException 
     */
    abstract public void writeInt(final int i) throws ProtocolException;
    
    /**
     * Write a long integer value to the protocol write stream.
     * 
     * @param l
     *          The long integer value
     * @throws ProtocolException 
     */
    abstract public void writeLong(final long l) throws ProtocolException;
    
    /**
     * Write a String value to the protocol write stream.
     * 
     * @param str
     *          The string value
     * @throws ProtocolException 
     */
    abstract public void writeString(final String str) throws ProtocolException;
    
    /**
     * Write a double value to the protocol write stream.
     * 
     * @param d
     *          The double value
     * @throws ProtocolException 
     */
    abstract public void writeDouble(final double d) throws ProtocolException;
    
    /**
     * Read a boolean value from the protocol read stream.
     * 
     * @return Boolean value
     * @throws ProtocolException
     */
    abstract public boolean readBool() throws ProtocolException;
    
    /**
     * Read a byte value from the protocol read stream.
     * 
     * @return Byte value
     * @throws ProtocolException
     */
    abstract public byte readByte() throws ProtocolException;
    
    /**
     * Read a short integer value from the protocol read stream.
     * 
     * @return Short Integer value
     * @throws ProtocolException
     */
    abstract public short readShort() throws ProtocolException;
    
    /**
     * Read an integer value from the protocol read stream.
     * 
     * @return Integer value
     * @throws ProtocolException
     */
    abstract public int readInt() throws ProtocolException;
    
    /**
     * Read a long integer value from the protocol read stream.
     * 
     * @return Long integer value
     * @throws ProtocolException
     */
    abstract public long readLong() throws ProtocolException;
    
    /**
     * Read a double value from the protocol read stream.
     * 
     * @return double value
     * @throws ProtocolException
     */
    abstract public double readDouble() throws ProtocolException;
    
    /**
     * Read a string value from the protocol read stream.
     * 
     * @param len
     *          This is the length in bytes that the string takes in the stream
     * @return String value
     * @throws ProtocolException
     */
    abstract public String readString(final int len) throws ProtocolException;
    
}
