/*
 * Encodes and decodes primitive values and strings as fixed-width big-endian bytes over the pair
 * of streams inherited from AbstProtocol. Each writer fills a per-instance scratch array and hands
 * it to the write stream. Each fixed-width reader first checks the read stream's available space,
 * then reads into a matching scratch array and rebuilds the value with shifts and masks. Strings
 * carry no length of their own, so callers write and read the byte count separately. Instances
 * come only from the nested Factory, built either on new auto-extending buffer streams or on
 * streams the caller supplies.
 */
package com.tortemex.ipush.protocol;

import android.util.Log;

import com.tortemex.ipush.protocol.exception.ProtocolException;
import com.tortemex.ipush.protocol.stream.AbstStream;
import com.tortemex.ipush.protocol.stream.AutoExtendingBufferReadStream;
import com.tortemex.ipush.protocol.stream.AutoExtendingBufferWriteStream;

import java.io.UnsupportedEncodingException;

/**
 * Binary protocol writes and reads basic types as big-endian bytes.
 */
public class BinaryProtocol extends AbstProtocol {
    
    private static final String TAG = "BinaryProtocol";
    
    /**
     * Builds BinaryProtocol instances, which is the only way to get one because the constructor is
     * private.
     */
    public static class Factory implements ProtocolFactory {
        
        /**
         * Gives the new protocol its own freshly created read and write buffers instead of sharing
         * any; this no-argument variant is not declared by ProtocolFactory.
         */
        public AbstProtocol getProtocol() {
        	AutoExtendingBufferReadStream readStream = new AutoExtendingBufferReadStream(1, 1.0d);
        	AutoExtendingBufferWriteStream writeStream = new AutoExtendingBufferWriteStream(1, 1.0d);
            return new BinaryProtocol(readStream, writeStream);
        }

		@Override
		public AbstProtocol getProtocol(AbstStream readStream, AbstStream writeStream) {
			// Wraps the caller's streams as they are, so whoever supplies them also controls their
			// contents and position.
			return new BinaryProtocol(readStream, writeStream);
		}
        
    }
    
    private BinaryProtocol(AbstStream read, AbstStream write) {
        super(read, write);
    }
    
    @Override
    public void writeBool(final boolean bool) throws ProtocolException {
        // True is encoded as byte 0 and false as byte 1; readBool applies the same mapping in
        // reverse, so the two must change together.
        writeByte(bool ? (byte) 0 : (byte) 1);    
    }
    
    /**
     * This scratch buffer, like the others below, is kept per instance and overwritten on every
     * call, so two threads writing through one protocol at once would mix their bytes.
     */
    private byte[] byteArray = new byte[1];
    
    @Override
    public void writeByte(final byte b) throws ProtocolException {
        byteArray[0] = b;
        writeStream.write(byteArray, 0, 1);
    }
    
    private byte[] shortArray = new byte[2];
    
    @Override
    public void writeShort(final short sh) throws ProtocolException {
        // The most significant byte goes first: for sh = 0x1234 the stream gets 0x12 then 0x34,
        // and for sh = -2 it gets 0xFF then 0xFE.
        shortArray[0] = (byte) (0xff & (sh >> 8));
        shortArray[1] = (byte) (0xff & sh);
        writeStream.write(shortArray, 0, 2);
    }
    
    private byte[] intArray = new byte[4];
    
    @Override
    public void writeInt(final int i) throws ProtocolException {
        // For i = 258 (0x00000102) the four bytes written are 0x00, 0x00, 0x01, 0x02.
        intArray[0] = (byte) (0xff & (i >> 24));
        intArray[1] = (byte) (0xff & (i >> 16));
        intArray[2] = (byte) (0xff & (i >> 8));
        intArray[3] = (byte) (0xff & i);
        writeStream.write(intArray, 0, 4);
    }
    
    private byte[] longArray = new byte[8];
    
    @Override
    public void writeLong(final long l) throws ProtocolException {
        // This uses the same big-endian layout over eight bytes; the shifts are arithmetic, but
        // masking with 0xff keeps only the wanted byte, so negative values encode correctly.
        longArray[0] = (byte) (0xff & (l >> 56));
        longArray[1] = (byte) (0xff & (l >> 48));
        longArray[2] = (byte) (0xff & (l >> 40));
        longArray[3] = (byte) (0xff & (l >> 32));
        longArray[4] = (byte) (0xff & (l >> 24));
        longArray[5] = (byte) (0xff & (l >> 16));
        longArray[6] = (byte) (0xff & (l >> 8));
        longArray[7] = (byte) (0xff & l);
        
        writeStream.write(longArray, 0, 8);
    }
    
    @Override
    public void writeString(final String str) throws ProtocolException {
        byte[] strBytes = str.getBytes();   // uses the platform default charset, UTF-8 on Android
        writeStream.write(strBytes, 0, strBytes.length);
    }
    
    @Override
    public void writeDouble(final double d) throws ProtocolException {
        // The double travels as its raw IEEE 754 bit pattern in eight bytes, so readDouble can
        // rebuild it exactly, including signed zero.
        writeLong(Double.doubleToLongBits(d));
    }
    
    @Override
    public boolean readBool() throws ProtocolException {
        // Only byte 0 decodes as true; any other value, not just 1, decodes as false.
        byte b = readByte();
        if (b == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    private byte[] byteRdArray = new byte[1];
    
    @Override
    public byte readByte() throws ProtocolException {
        
        // Checking the available space first makes a short buffer fail with ProtocolException
        // instead of a partial read, and the same guard repeats in each fixed-width reader.
        if (readStream.getAvailableSpace() >= 1) {
            readStream.read(byteRdArray, 0, 1);
            return byteRdArray[0];
        } else {
            Log.e(TAG, "Not enough byte to read.readByte()");
            throw new ProtocolException("Not enough bytes to read");
        }
    }
    
    private byte[] shortRdArray = new byte[2];
    
    @Override
    public short readShort() throws ProtocolException {
        
        if (readStream.getAvailableSpace() >= 2) {
            readStream.read(shortRdArray, 0, 2);
            
            // Masking with 0xff stops Java from sign-extending each byte: bytes 0xFF, 0xFE give
            // (0xFF << 8) | 0xFE = 0xFFFE, which the short cast turns into -2.
            return (short)(((shortRdArray[0] & 0xff) << 8) | (shortRdArray[1] & 0xff));
        } else {
            Log.e(TAG, "Not enough byte to read.readShort()");
            throw new ProtocolException("Not enough bytes to read");
        }
    }
    
    private byte[] intRdArray = new byte[4];
    
    @Override
    public int readInt() throws ProtocolException {
        
        if (readStream.getAvailableSpace() >= 4) {
            readStream.read(intRdArray, 0, 4);
            
            // Bytes 0x00, 0x00, 0x01, 0x02 rebuild to 258, and a set top bit in the first byte
            // lands back in bit 31 to restore the sign.
            return ((intRdArray[0] & 0xff) << 24) | ((intRdArray[1] & 0xff) << 16) 
                    | ((intRdArray[2] & 0xff) << 8) | (intRdArray[3] & 0xff);
        } else {
            Log.e(TAG, "Not enough byte to read.readInt()");
            throw new ProtocolException("Not enough bytes to read");
        }
    }
    
    private byte[] longRdArray = new byte[8];
    
    @Override
    public long readLong() throws ProtocolException {
        
        if (readStream.getAvailableSpace() >= 8) {
            readStream.read(longRdArray, 0, 8);
            
            // Each byte is widened to long before shifting, because an int shift by 56 would use
            // only the low five bits of the distance and shift by 24 instead.
            return ((long)(longRdArray[0] & 0xff) << 56) | ((long)(longRdArray[1] & 0xff) << 48) 
                    | ((long)(longRdArray[2] & 0xff) << 40) | ((long)(longRdArray[3] & 0xff) << 32)
                    | ((long)(longRdArray[4] & 0xff) << 24) | ((long)(longRdArray[5] & 0xff) << 16)
                    | ((long)(longRdArray[6] & 0xff) << 8) | (long)(longRdArray[7] & 0xff);
        }else {
            Log.e(TAG, "Not enough byte to read.readLong()");
            throw new ProtocolException("Not enough bytes to read");
        }
    }
    
    @Override
    public double readDouble() throws ProtocolException {
        
        // Reverses writeDouble by reinterpreting the eight big-endian bytes as IEEE 754 bits.
        return Double.longBitsToDouble(readLong());
    }
    
    /**
     * {@inheritDoc}
     * <p>About the availability,<br />
     * If len == 0, we consume no char from the buffer, and return null.<br />
     * If len &lt; 0, the packet is treated as corrupted and a ProtocolException is thrown.<br />
     * 
     * @param len
     *          This is the length in bytes that the string takes in the stream
     */
    @Override
    public String readString(final int len) throws ProtocolException {
        if (len == 0) {
            return null;
        } else if (len > 0) {
            // The whole string must already be buffered; a length larger than what is available
            // throws rather than returning a truncated string.
            if (readStream.getAvailableSpace() >= len) {
                String s = null;
                try {
                    // Decodes straight out of the stream's backing array from its current
                    // position, and only afterwards advances that position by len, so these two
                    // steps must stay in this order.
                    s = new String(readStream.getBuffer(), readStream.getPosition(), len, "UTF-8");
                    readStream.consumeBuffer(len);
                } catch (final UnsupportedEncodingException e) {
                	Log.e(TAG, e.getMessage());
                    throw new ProtocolException("JVM does not support UTF-8. Seems like a joke");
                }

                return s;
            } else {
                Log.e(TAG, "Not enough byte to read.readString().len=" + len);
                throw new ProtocolException("Not enough bytes to read");
            }
        } else {
            // A negative value can only come from the length prefix the caller read, so the packet
            // is rejected outright.
            throw new ProtocolException("Packaet corrupted! readString length is negative");
        }
    }
    
}
