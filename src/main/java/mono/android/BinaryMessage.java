/*
 * Builds and serializes named messages for a binary protocol. Each message carries an id, a name,
 * a target and an ordered list of named arguments. Write lays these out little-endian in a memory
 * buffer, then pushes the buffer to the stream in one write. Each argument value is tagged with a
 * one-byte type code and written recursively by writeValue. Counts are 4-byte ints, and strings
 * are UTF-8 bytes behind a 7-bit variable-length length. The static read method rebuilds a message
 * through BinaryReader, which decodes the same type codes.
 */
package mono.android;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BinaryMessage
{
	/**
	 * One-byte tags written before each value by writeValue and matched by BinaryReader.readValue;
	 * both sides must keep these numbers in step.
	 */
	static final byte TYPECODE_ARRAY = 1;
	static final byte TYPECODE_INT32 = 2;
	static final byte TYPECODE_SINGLE = 3;
	static final byte TYPECODE_DOUBLE = 4;
	static final byte TYPECODE_STRING = 5;
	static final byte TYPECODE_BYTEARRAY = 6;
	static final byte TYPECODE_MAP = 7;
	static final byte TYPECODE_NULL = 8;
	static final byte TYPECODE_BOOLEAN = 9;
	static final byte TYPECODE_EXCEPTION = 10;
	static final byte TYPECODE_INT64 = 11;

	/**
	 * Arguments in insertion order; duplicate names are allowed and getArgument returns the first
	 * match.
	 */
	private ArrayList<BinaryMessageArgument> args = new ArrayList<BinaryMessageArgument>();
	private String name = "";
	private String target = "";
	private int id;
	private long processingTime;

	/**
	 * Used by read and the response factories, which set id and name themselves and so do not
	 * consume an id from nextId.
	 */
	private BinaryMessage()
	{
	}
	
	public BinaryMessage(String name)
	{
		// getAndDecrement returns the old value, so locally created messages get ids -1, -2, -3
		// and so on, always negative.
		id = nextId.getAndDecrement();
		this.name = name;
	}

	private static AtomicInteger nextId = new AtomicInteger(-1);
	static Charset charset = Charset.forName("UTF8");

	/**
	 * The argument is the receiver of equals, so a null name throws instead of returning false.
	 */
	public boolean isMessage(String name)
	{
		return name.equals(this.name);
	}

	/**
	 * Reuses this message's id so the peer can pair the reply with its request; e.g. a message
	 * named Render with id -3 yields RenderResponse with id -3. Target stays empty and there are
	 * no arguments.
	 */
	public BinaryMessage createResponse()
	{
		BinaryMessage r = new BinaryMessage();
		r.name = name + "Response";
		r.id = id;
		return r;
	}

	/**
	 * Same id pairing as createResponse, but the name is Error whatever the request was called.
	 */
	public BinaryMessage createErrorResponse()
	{
		BinaryMessage r = new BinaryMessage();
		r.name = "Error";
		r.id = id;
		return r;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public void setTarget(String value)
	{
		target = value;
	}
	
	/**
	 * Returns this for chaining; the value must be a type writeValue accepts, otherwise the
	 * failure appears later in Write, not here.
	 */
	public BinaryMessage addArgument(String name, Object value)
	{
		BinaryMessageArgument a = new BinaryMessageArgument();
		a.setName (name);
		a.setValue(value);
		args.add(a);
		return this;
	}

	/**
	 * Linear scan for the first argument with an equal name; null means either no such argument or
	 * a stored null value.
	 */
	public Object getArgument(String name)
	{
		for (BinaryMessageArgument a: args) {
			if (a.getName().equals(name))
				return a.getValue();
		}
		return null;
	}
	
    /**
     * Layout is a 4-byte id, name, target, a 4-byte argument count, then each argument as its name
     * followed by its tagged value. Building into memory first means an unsupported value throws
     * before any byte reaches stream.
     */
    public void Write(OutputStream stream) throws IOException
    {
    	ByteArrayOutputStream ms = new ByteArrayOutputStream();
        writeInt(ms, id);
        writeString(ms, name);
        writeString(ms, target);

        writeInt(ms,args.size());
		for (BinaryMessageArgument a: args) {
            writeString (ms,a.getName());
            writeValue (ms,a.getValue());
		}
		ms.flush();
    	stream.write(ms.toByteArray());
		stream.flush();
    }
    
    /**
     * Writes one type code and then the payload; a type matching no branch raises IOException.
     */
    void writeValue(OutputStream writer,Object val) throws IOException
    {
        // The order of checks matters: byte[] is tested before the general array case so it gets
        // the compact BYTEARRAY form instead of one tagged value per byte, and String is tested
        // before CharSequence.
        if (val == null)
            writer.write(TYPECODE_NULL);
        else if (val instanceof byte[])
        {
            writer.write(TYPECODE_BYTEARRAY);
            byte[] bval = (byte[])val;
            writeInt(writer,bval.length);
            writer.write(bval);
        }
        else if (val.getClass().isArray())
        {
            writer.write(TYPECODE_ARRAY);
            int len = Array.getLength (val);
            writeInt(writer,len);
            for (int n=0; n<len; n++) {
            	writeValue(writer,Array.get(val, n));
            }
        }
        else if (val instanceof List)
        {
            writer.write(TYPECODE_ARRAY);
            List l = (List)val;
            writeInt(writer,l.size());
            for (Object ob: l) {
            	writeValue(writer,ob);
            }
        }
        else if (val instanceof Integer)
        {
            writer.write(TYPECODE_INT32);
            writeInt(writer,(Integer)val);
        }
        else if (val instanceof Long)
        {
            writer.write(TYPECODE_INT64);
            writeLong(writer,(Long)val);
        }
        else if (val instanceof Float)
        {
            writer.write(TYPECODE_SINGLE);
            Float fval = (Float)val;
            // Floats and doubles travel as their IEEE bit patterns, written little-endian like
            // ints and longs.
            writeInt(writer,Float.floatToRawIntBits(fval));
        }
        else if (val instanceof Double)
        {
            writer.write (TYPECODE_DOUBLE);
            Double dval = (Double)val;
            writeLong(writer,Double.doubleToLongBits(dval));
        }
        else if (val instanceof String)
        {
            writer.write(TYPECODE_STRING);
            writeString(writer,(String)val);
        }
        else if (val instanceof CharSequence)
        {
            writer.write(TYPECODE_STRING);
            writeString(writer,((CharSequence)val).toString());
        }
        else if (val instanceof Boolean)
        {
            writer.write(TYPECODE_BOOLEAN);
            Boolean b = (Boolean)val;
            // One byte, 1 for true and 0 for false.
            writer.write(b?1:0);
        }
        else if (val instanceof Map)
        {
            writer.write(TYPECODE_MAP);
            Map mval = (Map)val;
            writeInt(writer,mval.size());
			// Keys are flattened with toString, so a map keyed by the Integer 5 is read back keyed
			// by the string "5".
			for (Object key: mval.keySet()) {
                writeString(writer,key.toString());
                writeValue(writer,mval.get(key));
			}
        }
        else if (val instanceof Throwable)
        {
        	writeExceptionValue (writer, (Throwable)val);
        }
        else
            throw new IOException("Type not supported: "+val);
    }
    
    /**
     * After the tag come message, exception class name, root-cause message, root-cause class name,
     * stack trace and a 4-byte managed flag. The root cause comes from Guava's
     * Throwables.getRootCause; when ex has no cause, both root-cause strings are empty.
     */
    private void writeExceptionValue(OutputStream writer, Throwable ex) throws IOException
    {
		String exType = ex.getClass ().getName ();
		String message = ex.getMessage ();
		Throwable inner = Throwables.getRootCause (ex);
		String innerType = inner == ex ? "" : inner.getClass ().getName ();
		String innerMessage = inner == ex ? "" : inner.getMessage ();
		boolean isManaged = ExceptionHelper.isManagedException (ex);

		// For managed exceptions the raw message moves into the inner-message slot, and the shown
		// message becomes the parsed text when ExceptionHelper can extract one.
		if (isManaged) {
			innerMessage = message;
			String parsedMessage = ExceptionHelper.getManagedExceptionMessage (ex.getMessage ());
			if (parsedMessage != null)
				message = parsedMessage;
		}

		// Guarantees a non-empty message by falling back to the exception's class name.
		if (Strings.isNullOrEmpty (message))
			message = ex.getClass ().getName ();

		writer.write (TYPECODE_EXCEPTION);
		writeString (writer, message);
		writeString (writer, exType);
		writeString (writer, innerMessage);
		writeString (writer, innerType);
		// The trace comes from the root cause, which is ex itself when there is no cause.
		writeString (writer, ExceptionHelper.getStackTraceAsString (inner));
		writeInt (writer, isManaged ? 1 : 0);
    }

    /**
     * Null is written as an empty string, so a reader cannot tell null from empty.
     */
    void writeString(OutputStream writer,String value) throws IOException
    {
        byte[] bytes = new byte[0];
		try {
			if (value == null) value = "";
			bytes = value.getBytes("utf8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace ();
			throw new IOException();
		}
        // The prefix is the UTF-8 byte count, not the character count; e.g. a two-character string
        // with one accented letter writes 3.
        write7BitEncodedInt(writer,bytes.length);
        writer.write (bytes);
    }

    /**
     * Scratch space shared by writeInt and writeLong; only the first 8 bytes are ever filled.
     */
    byte[] buffer = new byte[10]; 
    //It should be called only by BinaryMessage. And it is not thread safe and reentrant!!!
    void writeInt(OutputStream writer, int value) throws IOException
    {
        // Little-endian: 0x01020304 goes out as 04 03 02 01, matching BinaryReader.readInt.
        buffer[0] = (byte)(value & 0xFF);
        buffer[1] = (byte)((value >> 8) & 0xFF);
        buffer[2] = (byte)((value >> 16) & 0xFF);
        buffer[3] = (byte)((value >> 24) & 0xFF);
        writer.write(buffer, 0, 4);
    }

    //It should be called only by BinaryMessage. And it is not thread safe and reentrant!!!
    void writeLong(OutputStream writer, long value) throws IOException
    {
        buffer[0] = (byte)(value & 0xFF);
        buffer[1] = (byte)((value >> 8) & 0xFF);
        buffer[2] = (byte)((value >> 16) & 0xFF);
        buffer[3] = (byte)((value >> 24) & 0xFF);
        buffer[4] = (byte)((value >> 32) & 0xFF);
        buffer[5] = (byte)((value >> 40) & 0xFF);
        buffer[6] = (byte)((value >> 48) & 0xFF);
        buffer[7] = (byte)((value >> 56) & 0xFF);
        writer.write(buffer, 0, 8);
    }

    
    /**
     * Mirrors Write field for field; the id comes from the stream rather than nextId, so a reply
     * keeps the sender's id.
     */
    public static BinaryMessage read(BinaryReader stream) throws IOException
    {
    	BinaryMessage m = new BinaryMessage ();
    	m.id = stream.readInt();
    	m.name = stream.readString();
    	m.setTarget (stream.readString());
    	// A count of zero or less reads no arguments.
    	int nargs = stream.readInt();
    	while (nargs-- > 0) 
    	{
    		BinaryMessageArgument a = new BinaryMessageArgument();
    		a.setName (stream.readString());
    		a.setValue (stream.readValue());
    		m.args.add (a);
    	}
    	return m;
    }


    void write7BitEncodedInt(OutputStream stream,int value) throws IOException
    {
        // Write out an int 7 bits at a time. The high bit of the byte,
        // when on, tells reader to continue reading more bytes.
        int v = value; // support negative numbers
        do
        {
            // Masking to 25 bits makes the shift logical, so a negative value ends after five
            // bytes instead of looping forever. For example, 300 is written as AC 02, which is
            // 0x2C with the high bit set and then 0x02.
            int rest = (v >> 7) & 0x01ffffff;
            byte theByte = (byte)(v & 0x7F);
            if (rest != 0)
                theByte |= 0x80;
            stream.write (theByte);
            v = rest;
        }
        while (v != 0);
    }



	/**
	 * Debug text such as (-1) [Render Target=view Args=width:100, height:50].
	 */
	@Override
	public String toString()
	{
		String args = "";
		for (int n=0; n<this.args.size(); n++) {
			if (n > 0) args += ", ";
			args += this.args.get(n).getName() + ":" + this.args.get(n).getValue();
		}
		return "(" + id + ") [" + name + " Target=" + target + " Args=" + args + "]";
	}

	/**
	 * Plain holder; apart from these two accessors, nothing in this class reads or sets it.
	 */
	public long getProcessingTime() {
		return processingTime;
	}

	public void setProcessingTime(long processingTime) {
		this.processingTime = processingTime;
	}
}
