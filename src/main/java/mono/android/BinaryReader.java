/*
 * Decodes the little-endian format written by BinaryMessage from an InputStream. It reads
 * fixed-size ints and longs, strings with a 7-bit length prefix and UTF-8 bytes, and values tagged
 * with BinaryMessage type codes, which it reads recursively into Java objects. A 10-byte scratch
 * buffer is reused for numbers and a growing stringBuffer for string bytes, so calls on one
 * instance share state. Each call consumes exactly the bytes of one item.
 */
package mono.android;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BinaryReader
{
    static final int DefaultBufferSize  = 10;

    InputStream stream;
    /**
     * Scratch space for numeric reads; its contents are overwritten by the next read.
     */
    byte[] buffer;
    /**
     * Starts null and is swapped for a larger array whenever a string needs more room, so it grows
     * to the longest string seen.
     */
    byte[] stringBuffer;
    
    
    public BinaryReader (InputStream s)
    {
        stream = s;
        buffer = new byte[DefaultBufferSize];
    }
    
    public String readString() throws IOException
    {
        int bufferLen = read7BitEncodedInt(stream);
        byte[] bytes = readBytes (stream, bufferLen, stringBuffer);
        if (bytes != stringBuffer)
            stringBuffer = bytes;
        // Only the first bufferLen bytes are decoded, because the reused buffer may be longer than
        // this string.
        return new String(bytes,0,bufferLen,StandardCharsets.UTF_8);
    }
    
    public byte readByte() throws IOException
    {
        return readBytes(stream,1,buffer)[0];
    }
    
    public short readShort() throws IOException
    {
        byte[] buf = readBytes(stream,2,buffer);
        return (short)((buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8));
    }
    
    public int readInt() throws IOException
    {
        byte[] buf = readBytes(stream,4,buffer);
        // Joins four bytes little-endian; the 0xFF masks stop sign extension, since byte 0xFF
        // would otherwise become -1 and set every high bit.
        return (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8) | ((buf[2] & 0xFF) << 16) | ((buf[3] & 0xFF) << 24);
    }

    public long readLong() throws IOException
    {
        byte[] buf = readBytes(stream,8,buffer);
        int i1 = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8) | ((buf[2] & 0xFF) << 16) | ((buf[3] & 0xFF) << 24);
        int i2 = (buf[4] & 0xFF) | ((buf[5] & 0xFF) << 8) | ((buf[6] & 0xFF) << 16) | ((buf[7] & 0xFF) << 24);
        // The low half is masked to 32 bits so a negative i1 does not fill the high word with
        // ones.
        return ((long)i2 << 32) | (0x00000000ffffffffL & i1);
    }

    public float readSingle() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    public boolean readBoolean() throws IOException
    {
        // Any non-zero byte reads as true, matching the 1 or 0 written for booleans.
        return stream.read() != 0;
    }
    
    public Object readValue() throws IOException
    {
        return readValue(stream,buffer);
    }
    
    private Object readValue(InputStream reader,byte[] buffer) throws IOException 
    {
        // One tag byte selects the payload layout, as in BinaryMessage.writeValue.
        int typeCode = reader.read();
        switch (typeCode)
        {
            case BinaryMessage.TYPECODE_ARRAY:
            {
                int count = readInt();
                ArrayList<Object> res = new ArrayList<Object>();
                while (count-- > 0)
                    res.add(readValue(reader,buffer));
                // Arrays and lists both come back as Object[], with each element decoded by its
                // own tag.
                return res.toArray();
            }
            case BinaryMessage.TYPECODE_INT32: return readInt();
            case BinaryMessage.TYPECODE_INT64: return readLong();
            case BinaryMessage.TYPECODE_SINGLE: return readSingle();
            case BinaryMessage.TYPECODE_DOUBLE: return readDouble();
            case BinaryMessage.TYPECODE_STRING: return readString();
            case BinaryMessage.TYPECODE_BOOLEAN: return readBoolean();
            case BinaryMessage.TYPECODE_NULL: return null;
            case BinaryMessage.TYPECODE_BYTEARRAY:
                // Passing null forces a fresh array of exactly the given length, so the returned
                // bytes are not shared with later reads.
                return readBytes(reader,readInt(),null);
            case BinaryMessage.TYPECODE_MAP:
            {
                // Keys are strings, as the writer converts every key with toString.
                Map m = new HashMap();
                int count = readInt();
                while (count-- > 0)
                    m.put(readString(),readValue(reader,buffer));
                return m;
            }
            default:
                // Any tag without a case, TYPECODE_EXCEPTION included, ends here.
                throw new IOException("Type not supported: " + typeCode);
        }
    }


    
    /**
     * Reverses BinaryMessage.write7BitEncodedInt: each byte adds its low 7 bits at the next shift,
     * and a set high bit means another byte follows. For example, AC 02 gives 44 + (2 << 7) = 300.
     */
    private static int read7BitEncodedInt(InputStream stream) throws IOException
    {
        // Read out an Int32 7 bits at a time.  The high bit 
        // of the byte when on means to continue reading more bytes.
        int count = 0;
        int shift = 0;
        byte b;
    
        do {
            // Check for a corrupted stream.  Read a max of 5 bytes.
            if (shift == 5*7)  // 5 bytes max per Int32, shift += 7
                throw new IOException("Too many bytes in what should have been a 7 bit encoded Int32.");
        
            b = (byte)stream.read();
            count |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return count;
    }

    private static byte[] readBytes(InputStream stream, int count, byte[] buffer) throws IOException
    {
        // The result may be the caller's buffer, which can be longer than count; callers use only
        // the first count bytes.
        byte[] res;
        // Use a local buffer if we don't have one already, or it is too small
        if (buffer == null || buffer.length < count)
            res = new byte[count];
        else
            res = buffer;
        
        // Read bytes from the stream.
        int totalBytes = 0;
        // One read may return fewer bytes than asked, so the loop continues at offset totalBytes
        // until count is used up; the end of the stream before that throws EOFException.
        while (count > 0) {
            int bytes = stream.read (res, totalBytes, count);
            if (bytes < 0)
                throw new EOFException ();
            totalBytes += bytes;
            count -= bytes;
        }
        return res;
    }
}
